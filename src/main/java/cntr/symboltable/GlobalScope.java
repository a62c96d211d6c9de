/*
 * The outermost scope: a flat map from name to symbol, with no enclosing scope.
 */
package cntr.symboltable;

import java.util.HashMap;
import java.util.Map;

public class GlobalScope implements Scope
{

	private Map<String, Symbol> m_oSymbols = new HashMap<String, Symbol>();

	@Override
	public String getScopeName()
	{
		return "Global";
	}

	@Override
	public Scope getEnclosingScope()
	{
		return null;
	}

	@Override
	public void define(Symbol symbol)
	{
		// Defining a name that is already present replaces the old symbol, and the new symbol
		// records this scope as its owner.
		m_oSymbols.put(symbol.getName(), symbol);
		symbol.setScope(this);
	}

	@Override
	public Symbol resolve(String name)
	{
		// Looks only in this map and returns null for unknown names.
		return m_oSymbols.get(name);
	}
}
