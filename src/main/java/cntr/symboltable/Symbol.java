/*
 * Base for named symbol-table entries, with a fixed name and an owning scope that a scope's define
 * sets later.
 */
package cntr.symboltable;

public abstract class Symbol
{
	private String m_strName;
	/**
	 * Stays null until some scope defines this symbol.
	 */
	private Scope m_oScope;

	public Symbol(String name)
	{
		m_strName = name;
	}


	public String getName()
	{
		return m_strName;
	}

	public void setScope(Scope scope)
	{
		m_oScope=scope;
	}
	
	public Scope getScope()
	{
		return m_oScope;
	}
}
