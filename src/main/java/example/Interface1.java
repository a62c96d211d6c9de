/*
 * Service contract published as a JAX-WS web service through the WebService annotation.
 */
package example;

import javax.jws.WebService;

@WebService
public interface Interface1 {	
	String sayHelloWorld();
	
	Object handleRequest(int requestType);
	
	void submitIntValue(int intValue);	
}
