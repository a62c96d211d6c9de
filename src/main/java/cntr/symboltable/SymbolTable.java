/*
 * Holds a single global scope, created together with the table and returned by its getter.
 */
package cntr.symboltable;

public class SymbolTable
{
	private GlobalScope m_oGlobalScope=new GlobalScope();
	
	public GlobalScope getGlobalScope()
	{
		return m_oGlobalScope;
	}
}
