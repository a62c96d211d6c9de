/*
 * Serializable base for notifications that records the sender's JGroups address, set once in the
 * constructor.
 */
package cntr.notifications;

import java.io.Serializable;

import org.jgroups.Address;

public abstract class AbstractNotification implements Serializable
{
	protected Address m_oSourceAddress;
	
	public AbstractNotification(Address sourceAddress)
	{
		m_oSourceAddress=sourceAddress;
	}
	
	public Address getSourceAddress()
	{
		return m_oSourceAddress;
	}
}
