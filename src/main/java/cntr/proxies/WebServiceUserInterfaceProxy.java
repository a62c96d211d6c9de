/*
 * An empty class marked as a JAX-WS web service, declaring no methods of its own.
 */
package cntr.proxies;

import javax.jws.WebService;

@WebService
public class WebServiceUserInterfaceProxy
{
}
