/*
 * A memory object for an event channel whose constructor only passes the name and value to the
 * base class.
 */
package cntr.memoryspace;

import cntr.proxies.EventChannelProxy;

public class EventChannelMemoryObject extends MemoryObject
{
	private EventChannelProxy m_oEventChannelProxy;

	public EventChannelMemoryObject(String name, Object object)
	{
		super(name, object);
	}
}
