/*
 * A named container of memory objects indexed by string id, backed by a hash map, so iteration
 * order is not defined.
 */
package cntr.memoryspace;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MemorySpace
{
	private String m_strName;
	Map<String, MemoryObject> m_oMembers=new HashMap<String, MemoryObject>();
	
	public MemorySpace(String name)
	{
		m_strName=name;
	}
	
	public MemoryObject get(String id)
	{
		// Returns null for an id that was never put.
		return m_oMembers.get(id);
	}
	
	public void put(String id, MemoryObject value)
	{
		// Putting under an existing id replaces the earlier object.
		m_oMembers.put(id, value);
	}
	
	public String toString()
	{
		return m_strName+":"+m_oMembers;
	}
	
	public Collection<MemoryObject> getAllMemoryObjects()
	{
		// Returns the map's live values view, so later puts show through it.
		return m_oMembers.values();
	}
}
