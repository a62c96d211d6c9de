/*
 * A symbol that binds a name to an EventChannelType object, which is set once in the constructor.
 */
package cntr.symboltable;

import soltara.EventChannelType;

public class EventChannelSymbol extends Symbol
{
	private EventChannelType m_oEventChannelType;
	
	public EventChannelSymbol(String name, EventChannelType eventChannelType)
	{
		super(name);
		this.m_oEventChannelType=eventChannelType;
	}
	
	public EventChannelType getEventChannelType()
	{
		return m_oEventChannelType;
	}
}
