/*
 * Callback for a change in an int value, carrying the new value and the sender's name.
 */
package example;

public interface EventGroup1 {	
	void intValueChanged(int newIntValue, String sender);		
}
