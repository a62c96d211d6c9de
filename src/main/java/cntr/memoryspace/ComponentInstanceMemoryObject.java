/*
 * A memory object that, besides its name and value, keeps its own map from source role name to the
 * SourceRoleProxy registered for that role.
 */
package cntr.memoryspace;

import cntr.proxies.SourceRoleProxy;

import java.util.HashMap;
import java.util.Map;

public class ComponentInstanceMemoryObject extends MemoryObject 
{
	/**
	 * Keyed by source role name, so each name holds at most one proxy and a later put replaces the
	 * earlier one.
	 */
	private Map<String, SourceRoleProxy> m_oSourceRoleProxies = new HashMap<String, SourceRoleProxy>();

	public ComponentInstanceMemoryObject(String name, Object object)
	{
		super(name, object);
	}
	
	public SourceRoleProxy getSourceRoleProxy(String sourceRoleName)
	{
		// Returns null when no proxy was put under this name.
		return m_oSourceRoleProxies.get(sourceRoleName);
	}
	
	public void putSourceRoleProxy(String sourceRoleName, SourceRoleProxy sourceRoleProxy)
	{
		m_oSourceRoleProxies.put(sourceRoleName, sourceRoleProxy);
	}
}
