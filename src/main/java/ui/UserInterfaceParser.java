/*
 * Does the same attribute lookup as PropertiesParser, but on a UserInterfaceType element.
 */
package ui;

import soltara.UserInterfaceType;
import soltara.interfaces.IUserInterfaceParser;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.values.XmlAnyTypeImpl;

public class UserInterfaceParser implements IUserInterfaceParser {

	@Override
	public String getProperty(UserInterfaceType ui, String property) {
		if (ui == null) {
			return null;
		} else {
			// The name is appended to the path as given, so "$this/@foo" selects attribute foo;
			// null is returned when nothing matches.
			XmlObject[] objects = ui.selectPath("$this/@" + property);
			if (objects == null || objects.length == 0) {
				return null;
			} else {
				XmlAnyTypeImpl anyTypeImpl = ((XmlAnyTypeImpl) objects[0]);
				return anyTypeImpl.getStringValue();
			}
		}

	}

}
