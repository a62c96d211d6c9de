/*
 * Enumerates the six kinds of symbol, matching the symbol classes in this package.
 */
package cntr.symboltable;

public enum SymbolType
{
	INTERFACE, EVENT_GROUP, PRIMITIVE_COMPONENT, COMPONENT_INSTANCE, EVENT_CHANNEL, SYSTEM
}
