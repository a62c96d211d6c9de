/*
 * Defines the operations that Launcher.run calls, in declaration order: settings, plugins,
 * dependencies, type registration, creation of local instances and channels, connectors, user
 * interfaces, and finally completion.
 */
package soltara.interfaces;

import soltara.ComponentInstanceType;
import soltara.DeviceContainerType;
import soltara.EventChannelType;
import soltara.EventGroupType;
import soltara.FilterRuleType;
import soltara.InterfaceType;
import soltara.PrimitiveComponentType;
import soltara.UserInterfaceType;

import java.util.List;
import java.util.Map;

/**
 * A container that runs the part of a system allocated to one device container.
 */
public interface IContainer {

	/**
	 * Receives the system name, this container's own element, the name-to-host map of all device
	 * containers, and the folder holding the instance file.
	 */
	void setConfigurationSettings(String systemName, DeviceContainerType deviceContainerType,
			Map<String, String> allDeviceContainersIPAddresses, String baseFolderName) throws Exception;

	void setPlugins(IImplementationParser implementationParserPlugin, IUserInterfaceParser userInterfaceParserPlugin,
			IPropertiesParser propertiesParserPlugin) throws Exception;

	/**
	 * Receives each dependency path once, relative to the base folder set above.
	 */
	void loadDependencies(List<String> dependencies) throws Exception;

	void registerInterfaces(List<InterfaceType> interfaceTypes);

	void registerEventGroups(List<EventGroupType> eventGroupTypes);

	void registerComponents(List<PrimitiveComponentType> primitiveComponentTypes);

	/**
	 * Called once per allocated entity, in scenario order, after the types are registered.
	 */
	void createComponentInstance(ComponentInstanceType componentInstanceType) throws Exception;

	void createEventChannel(EventChannelType eventChannelType) throws Exception;

	/**
	 * The last argument names the provided side's device container, or is null when that instance
	 * has no allocation. LauncherTest expects NoSuchMethodException from JGbContainer when the
	 * required role has no setter.
	 */
	void createConnector(String requiredComponentInstanceName, String requiredRoleName, String interfaceName,
			String providedComponentInstanceName, String deviceContainerNameOfProvidedComponentInstance) throws Exception;

	void createEventConnector(String sourceComponentInstanceName, String sourceRoleName, String eventGroupName,
			String sinkComponentInstanceName, String deviceContainerNameOfSinkComponentInstance) throws Exception;

	void createChannelSourceConnector(String sourceComponentInstanceName, String sourceRoleName, String eventGroupName,
			String eventChannelName, String deviceContainerNameOfEventChannel) throws Exception;

	/**
	 * Called on the channel's device container, with the connector's filter rule element.
	 */
	void createChannelSinkConnector(String eventChannelName, String sinkComponentInstanceName,
			String deviceContainerNameOfSinkComponentInstance, FilterRuleType filterRule) throws Exception;

	void createUserInterfaceForSystemLevelProvidedRole(String systemLevelProvidedRoleName, String interfaceName,
			String providedComponentInstanceName, String providedRoleNameOfComponentInstance,
			UserInterfaceType userInterfaceType) throws Exception;

	void createUserInterfaceForSystemLevelSinkRole(String systemLevelSinkRoleName, String eventGroupName,
			String sinkComponentInstanceName, String nameOfComponentInstanceSinkRole,
			UserInterfaceType userInterfaceType) throws Exception;

	/**
	 * Comes last, once everything local has been created.
	 */
	void informLocalDeploymentCompletion();
}
