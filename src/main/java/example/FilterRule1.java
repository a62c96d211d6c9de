/*
 * Accepts an int change only when the value is not negative: 0 passes, -10 fails.
 */
package example;

public class FilterRule1 {
	public boolean intValueChanged(int newIntValue, String sender) {
		if (newIntValue >= 0) {
			return true;
		} else {
			return false;
		}
				
	}
}
