/*
 * A notification that carries a JGroups MethodCall together with the name of the deployable entity
 * it is aimed at and the sender's address. All three values are final and are set in the
 * constructor.
 */
package cntr.notifications;

import org.jgroups.Address;
import org.jgroups.blocks.MethodCall;

public class MethodInvocationNotification extends AbstractNotification
{
	private final String m_strDeployableEntityName;
	private final MethodCall m_oMethodCall;

	public MethodInvocationNotification(Address sourceAddress, String deployableEntityName, MethodCall methodCall)
	{
		super(sourceAddress);
		this.m_strDeployableEntityName=deployableEntityName;
		this.m_oMethodCall=methodCall;
	}

	public String getDeployableEntityName()
	{
		return m_strDeployableEntityName;
	}

	public MethodCall getMethodCall()
	{
		return m_oMethodCall;
	}
}
