/*
 * Reads attribute values from a PropertiesType XML element by selecting the path "$this/@name" and
 * returning the first match's string value, or null when the element or the attribute is absent;
 * getHost reads the "host" attribute this way.
 */
package prop;

import soltara.PropertiesType;
import soltara.interfaces.IPropertiesParser;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.values.XmlAnyTypeImpl;

public class PropertiesParser implements IPropertiesParser {

	@Override
	public String getProperty(PropertiesType props, String property) {
		if (props == null) {
			return null;
		} else {
			XmlObject[] objects = props.selectPath("$this/@" + property);
			if (objects == null || objects.length == 0) {
				return null;
			} else {
				// Only the first selected node is read, and it is cast to XmlAnyTypeImpl to get
				// its text.
				XmlAnyTypeImpl anyTypeImpl = ((XmlAnyTypeImpl) objects[0]);
				return anyTypeImpl.getStringValue();
			}
		}
	}
	
	/***********************
	 * Important Properties.
	 ***********************/

	@Override
	public String getHost(PropertiesType props) {
		return getProperty(props, "host");
	}

}
