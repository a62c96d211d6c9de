/*
 * A symbol-table entry that names a component instance and holds its ComponentInstanceType object,
 * which is fixed at construction and read through a getter.
 */
package cntr.symboltable;

import soltara.ComponentInstanceType;

public class ComponentInstanceSymbol extends Symbol
{
	private ComponentInstanceType m_oComponentInstanceType;
	
	public ComponentInstanceSymbol(String name, ComponentInstanceType componentInstanceType)
	{
		super(name);
		this.m_oComponentInstanceType=componentInstanceType;
	}
	
	public ComponentInstanceType getComponentInstanceType()
	{
		return m_oComponentInstanceType;
	}
}
