/*
 * Contract for a scope that defines and resolves symbols by name and can report its enclosing
 * scope.
 */
package cntr.symboltable;

public interface Scope
{
	public String getScopeName();

	public Scope getEnclosingScope();

	public void define(Symbol symbol);

	public Symbol resolve(String name);
}
