/*
 * A symbol that binds a name to an InterfaceType object supplied at construction.
 */
package cntr.symboltable;

import soltara.InterfaceType;

public class InterfaceSymbol extends Symbol
{
	private InterfaceType m_oInterfaceType;
	
	public InterfaceSymbol(String name, InterfaceType interfaceType)
	{
		super(name);
		this.m_oInterfaceType=interfaceType;
	}
	
	public InterfaceType getInterfaceType()
	{
		return m_oInterfaceType;
	}
}
