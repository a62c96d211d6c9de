/*
 * A symbol that binds a name to an EventGroupType object given at construction.
 */
package cntr.symboltable;

import soltara.EventGroupType;

public class EventGroupSymbol extends Symbol
{
	private EventGroupType m_oEventGroupType;
	
	public EventGroupSymbol(String name, EventGroupType eventGroupType)
	{
		super(name);
		this.m_oEventGroupType=eventGroupType;
	}
	
	public EventGroupType getEventGroupType()
	{
		return m_oEventGroupType;
	}
}
