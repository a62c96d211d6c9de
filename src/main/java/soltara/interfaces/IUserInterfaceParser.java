package soltara.interfaces;

import soltara.UserInterfaceType;

/**
 * Reads the properties of a user interface.
 */
public interface IUserInterfaceParser {

	/**
	 * Reads one named setting of a UserInterface element, such as ui.type.
	 */
	String getProperty(UserInterfaceType ui, String property);
}
