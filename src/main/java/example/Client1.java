/*
 * Example client for a JAX-WS endpoint on the local machine: it fetches the WSDL and builds an
 * Interface1 proxy for the service named by the QName. It then prints a greeting and the results
 * of two requests, and submits three int values.
 */
package example;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class Client1 {
	
	public static void main(String[] args) throws Exception {
			
		URL oUrl = new URL("http://127.0.0.1:8090/ws/jgbcontainer/PrInterface1?wsdl"); //$NON-NLS-1$
	    //qname is equal to: {targetNamespace}serviceName
	    QName oQName = new QName("http://example/", "Component1Service"); //$NON-NLS-1$ //$NON-NLS-2$
	    Service oService = Service.create(oUrl, oQName);
	    Interface1 oInterface1 = oService.getPort(Interface1.class);
	    System.out.println(oInterface1.sayHelloWorld());
	    
	    System.out.println("Boolean value: " + oInterface1.handleRequest(0)); //$NON-NLS-1$
	    System.out.println("Double value: " + oInterface1.handleRequest(1)); //$NON-NLS-1$
	    
	    oInterface1.submitIntValue(10);
	    oInterface1.submitIntValue(-10);
	    oInterface1.submitIntValue(12);
	    
	}
}
