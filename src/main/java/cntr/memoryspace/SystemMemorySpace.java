/*
 * A memory space for a system that adds nothing beyond the base constructor.
 */
package cntr.memoryspace;

public class SystemMemorySpace extends MemorySpace
{
	public SystemMemorySpace(String name)
	{
		super(name);
	}
}
