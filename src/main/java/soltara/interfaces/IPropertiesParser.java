package soltara.interfaces;

import soltara.PropertiesType;

/**
 * Reads the properties of a device container.
 */
public interface IPropertiesParser {

	String getProperty(PropertiesType props, String property);

	/**
	 * The device container's host, which Launcher records as its address.
	 */
	String getHost(PropertiesType props);
}
