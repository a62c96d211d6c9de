/*
 * Dynamic-proxy handler that passes each call made on the proxy to every registered sink,
 * optionally gated by a per-sink filter object. Sinks are kept as two parallel lists of container
 * name and deployable entity name, and filters are looked up by entity name. Each delivery goes
 * through the local container's sendMethodInvocationMessage, and every call returns null to the
 * caller.
 */
package cntr.proxies;

import cntr.JGbContainer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventChannelProxy implements InvocationHandler {

	private JGbContainer m_oLocalContainer;
	/**
	 * Parallel to m_oSinkDeployableEntityNames: index i of both lists names one sink, and the add
	 * method appends to both together.
	 */
	private List<String> m_oSinkContainerNames;
	private List<String> m_oSinkDeployableEntityNames;
	/**
	 * Keyed by entity name, so two sinks with the same entity name share whichever filter was
	 * added last.
	 */
	private Map<String, Object> m_oFilters;

	public EventChannelProxy(JGbContainer localContainer)
	{
		m_oSinkContainerNames = new ArrayList<String>();
		m_oSinkDeployableEntityNames = new ArrayList<String>();
		m_oFilters = new HashMap<String, Object>();
		m_oLocalContainer = localContainer;
	}
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		for(int i=0; i<m_oSinkContainerNames.size(); i++)
		{
			String strSinkDeployableEntityName = m_oSinkDeployableEntityNames.get(i);
			// A null filter, whether stored as null or never registered, sends unconditionally.
			Object oFilter = m_oFilters.get(strSinkDeployableEntityName);
			if(oFilter==null)
				m_oLocalContainer.sendMethodInvocationMessage(m_oSinkContainerNames.get(i), strSinkDeployableEntityName, method, args);
			else
			{
				try
				{
					// The filter must have a public method with the called method's name and exact
					// parameter types; for example, a filter with onEvent(String) gates calls to
					// onEvent(String).
					Method oFilterMethod = oFilter.getClass().getMethod(method.getName(), method.getParameterTypes());
					// A filter method that does not return primitive boolean (one returning
					// Boolean included) lets the call through; otherwise it gets the same
					// arguments and a false result skips this sink.
					if(!oFilterMethod.getReturnType().equals(boolean.class) || (Boolean) oFilterMethod.invoke(oFilter, args))
					{
						m_oLocalContainer.sendMethodInvocationMessage(m_oSinkContainerNames.get(i), strSinkDeployableEntityName, method, args);
					}
				} 
				// no filter method
				catch (NoSuchMethodException oNoSuchMethodException)
				{
					// A filter without a matching public method lets the call through.
					m_oLocalContainer.sendMethodInvocationMessage(m_oSinkContainerNames.get(i),strSinkDeployableEntityName, method, args);
				}
			}
		}	
		return null;
	}

	public void addSinkContainerNameSinkDeployableEntityNameAndFilter(String sinkContainerName, String sinkDeployableEntityName, Object filter)
	{
		m_oSinkContainerNames.add(sinkContainerName);
		m_oSinkDeployableEntityNames.add(sinkDeployableEntityName);
		m_oFilters.put(sinkDeployableEntityName, filter);
	}
}
