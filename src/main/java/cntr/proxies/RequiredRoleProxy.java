/*
 * Dynamic-proxy handler for a required role that forwards every call to one fixed provider, named
 * by its container and component instance. The forwarding goes through the local container's
 * invokeRPCMethod, and the handler returns whatever that call yields.
 */
package cntr.proxies;

import cntr.JGbContainer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class RequiredRoleProxy implements InvocationHandler
{
	private String m_strProvidedComponentInstanceName;
	private String m_strProvidedContainerName;
	private JGbContainer m_oJGbContainer;
	
	public RequiredRoleProxy(JGbContainer requiredContainer, String providedContainerName, String providedComponentInstanceName)
	{
		this.m_oJGbContainer=requiredContainer;
		this.m_strProvidedContainerName=providedContainerName;
		this.m_strProvidedComponentInstanceName=providedComponentInstanceName;
	}
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		// The result is handed back unchanged, so its type must fit the proxied method's return
		// type for the proxy call to succeed.
		return m_oJGbContainer.invokeRPCMethod(m_strProvidedContainerName, m_strProvidedComponentInstanceName, method, args);
	}
}
