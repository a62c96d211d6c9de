package soltara.interfaces;

import soltara.PropertiesType;

import java.util.List;

/**
 * Deploys a system instance file and its dependencies to a device, and starts and stops its container there.
 */
public interface IDeployer {

	void setConfigurationSettings(String baseFolderName);

	void setPlugins(IPropertiesParser propertiesParserPlugin);

	void deploySoltaRaInstanceFile(PropertiesType properties, String soltaRaInstanceFilename);

	void deployDependencyFiles(PropertiesType properties, List<String> dependencyFilenames);

	/**
	 * commandArgs is appended to the start command; with debugging on, a suspended JDWP agent on
	 * debuggingPort goes between them.
	 */
	String getStartJava(PropertiesType properties, String commandArgs, boolean isDebuggingEnable);

	/**
	 * commandArgs may be null, as Launcher.stop passes it.
	 */
	void stopJava(PropertiesType properties, String commandArgs);
}
