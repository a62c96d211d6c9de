/*
 * Dynamic-proxy handler for a source role. Each call on the proxy is passed, together with the
 * full lists of sink container names and entity names, to the local container's
 * sendMethodInvocationMessages. The caller always gets null.
 */
package cntr.proxies;

import cntr.JGbContainer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SourceRoleProxy implements InvocationHandler
{
	private JGbContainer m_oLocalContainer;
	/**
	 * Parallel to m_oSinkDeployableEntityNames; the add method appends to both lists together so
	 * that index i in each names the same sink.
	 */
	private List<String> m_oSinkContainerNames;
	private List<String> m_oSinkDeployableEntityNames;
	
	public SourceRoleProxy(JGbContainer localContainer)
	{
		m_oSinkContainerNames = new ArrayList<String>();
		m_oSinkDeployableEntityNames = new ArrayList<String>();
		m_oLocalContainer=localContainer;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		// Both lists themselves are passed on each call, so sinks added later are included in
		// later sends.
		m_oLocalContainer.sendMethodInvocationMessages(m_oSinkContainerNames, m_oSinkDeployableEntityNames, method, args);
		return null;
	}

	public void addSinkContainerNameAndSinkDeployableEntityName(String sinkContainerName, String sinkDeployableEntityName)
	{
		m_oSinkContainerNames.add(sinkContainerName);
		m_oSinkDeployableEntityNames.add(sinkDeployableEntityName);
	}
}
