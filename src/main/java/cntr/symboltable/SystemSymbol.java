/*
 * A symbol that is also a scope: it keeps its own map from name to symbol, and it reports as its
 * enclosing scope the scope that defined it.
 */
package cntr.symboltable;

import java.util.HashMap;
import java.util.Map;

public class SystemSymbol extends Symbol implements Scope
{
	private Map<String, Symbol> m_oSymbols = new HashMap<String, Symbol>();

	public SystemSymbol(String name)
	{
		super(name);
	}

	@Override
	public String getScopeName()
	{
		return "System";
	}

	@Override
	public Scope getEnclosingScope()
	{
		// Returns null until this symbol has been defined in some scope.
		return getScope();
	}

	@Override
	public void define(Symbol symbol)
	{
		// Defining a name that is already present replaces the old symbol.
		m_oSymbols.put(symbol.getName(), symbol);
		symbol.setScope(this);
	}

	@Override
	public Symbol resolve(String name)
	{
		// Searches only this system's own symbols, not the enclosing scope.
		return m_oSymbols.get(name);
	}
}
