/*
 * A symbol that pairs a primitive component's name with its PrimitiveComponentType object; the
 * pairing is fixed at construction and read through a getter.
 */
package cntr.symboltable;

import soltara.PrimitiveComponentType;

public class PrimitiveComponentSymbol extends Symbol
{
	private PrimitiveComponentType m_oPrimitiveComponentType;
	
	public PrimitiveComponentSymbol(String name, PrimitiveComponentType primitiveComponentType)
	{
		super(name);
		this.m_oPrimitiveComponentType=primitiveComponentType;
	}
	
	public PrimitiveComponentType getPrimitiveComponentType()
	{
		return m_oPrimitiveComponentType;
	}
}
