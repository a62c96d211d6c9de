/*
 * A serializable notification that pairs the sender's JGroups address with a node name, both fixed
 * at construction.
 */
package cntr.notifications;

import org.jgroups.Address;

public class DeploymentCompletionNotification extends AbstractNotification
{
	private String m_strNodeName;
	
	public DeploymentCompletionNotification(Address sourceAddress, String nodeName)
	{
		super(sourceAddress);
		m_strNodeName=nodeName;
	}
	
	public String getNodeName()
	{
		return m_strNodeName;
	}
}
