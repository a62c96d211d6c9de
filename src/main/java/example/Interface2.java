/*
 * Read-only access to one boolean value and one double value.
 */
package example;

public interface Interface2 {	
	boolean getBooleanValue();
	
	double getDoubleValue();	
}
