/*
 * Base holder pairing a name with a value of any type; both are fixed at construction and read
 * through getters.
 */
package cntr.memoryspace;

public abstract class MemoryObject {

	private String m_strName;
	private Object m_oValue;
	
	public MemoryObject(String name, Object value)
	{
		m_strName = name;
		m_oValue = value;
	}
	
	public Object getValue()
	{
		return m_oValue;
	}
	
	public String getName()
	{
		return m_strName;
	}
	
	public String toString()
	{
		// Renders as "name: value", using the value's own toString, or the text null when the
		// value is null.
		return m_strName+": "+m_oValue;
	}
}
