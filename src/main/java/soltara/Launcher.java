/*
 * Runs, deploys or stops a distributed system described by an XML instance file, choosing the
 * action from the command-line arguments. For run, the instance file is parsed and a JGbContainer
 * is set up in a fixed order: settings, plugins, dependencies and type registration come first.
 * Next come the deployable entities allocated to the named device container, in scenario order,
 * then the connectors and user interfaces whose owning end is local, and last the completion call.
 * For deploy, the file and its dependencies are copied over SSH to each device container's device,
 * and one thread per device runs that device's container remotely. All threads are joined before
 * returning. For stop, each device is asked over SSH to stop its Java process.
 */
package soltara;

import soltara.interfaces.IContainer;
import soltara.interfaces.IImplementationParser;
import soltara.interfaces.IPropertiesParser;

import cntr.JGbContainer;
import dplr.SSHDeployer;
import impl.ImplementationParser;
import prop.PropertiesParser;
import scnr.ScenarioParser;
import ui.UserInterfaceParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.taskdefs.optional.ssh.SSHExec;
import org.apache.xmlbeans.XmlObject;

/**
 * The start of the runtime:
 *   run <instance file> <device container name>   runs that device container's part of the system
 *   deploy <instance file> [debug]                 copies the system to each device over SSH and runs its container there
 *   stop <instance file>                           stops the container of each device
 */
public class Launcher {

    /**
     * Only three argument shapes are accepted, with exact lengths; anything else prints usage and
     * exits.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("run")) {
            run(new File(args[1]), args[2]);
        } else if ((args.length == 2 || args.length == 3 && args[2].equals("debug")) && args[0].equals("deploy")) {
            // Only the debug form has three arguments, so the length alone gives the debugging
            // flag.
            deploy(new File(args[1]), args.length == 3);
        } else if (args.length == 2 && args[0].equals("stop")) {
            stop(new File(args[1]));
        } else {
            System.err.println("Usage: soltara.Launcher run <instance file> <device container name>\n"
                    + "       soltara.Launcher deploy <instance file> [debug]\n"
                    + "       soltara.Launcher stop <instance file>");
            // Exit status 1 marks a wrong command line.
            System.exit(1);
        }
    }

    /**
     * Deploys the part of the system in the instance file that is allocated to the named device container.
     */
    public static IContainer run(File oInstanceFile, String strDeviceContainerName) throws Exception {
        // The whole system description is parsed once, and every lookup below reads from it.
        SystemType oSystem = SystemDocument.Factory.parse(oInstanceFile).getSystem();
        IImplementationParser oImplementationParser = new ImplementationParser();
        IPropertiesParser oPropertiesParser = new PropertiesParser();

        DeviceContainerType oDeviceContainer = null;
        // Holds every device container's host, not only the one being run, keyed by name in file
        // order. If a name repeats, the later host overwrites the earlier one, and the later
        // candidate is the one chosen.
        Map<String, String> oAllDeviceContainersIPAddresses = new LinkedHashMap<String, String>();
        for (DeviceContainerType oCandidate : oSystem.getDeviceContainerArray()) {
            oAllDeviceContainersIPAddresses.put(oCandidate.getName(), oPropertiesParser.getHost(oCandidate.getProperties()));
            if (oCandidate.getName().equals(strDeviceContainerName)) {
                oDeviceContainer = oCandidate;
            }
        }
        // An unknown name fails here, before any container object is created.
        if (oDeviceContainer == null) {
            throw new IllegalArgumentException("No device container '" + strDeviceContainerName + "' in " + oInstanceFile);
        }

        IContainer oContainer = new JGbContainer();
        oContainer.setConfigurationSettings(oSystem.getName(), oDeviceContainer, oAllDeviceContainersIPAddresses,
                oInstanceFile.getAbsoluteFile().getParent());
        oContainer.setPlugins(oImplementationParser, new UserInterfaceParser(), oPropertiesParser);
        // getDependencies returns each dependency path once, in first-seen order.
        oContainer.loadDependencies(getDependencies(oSystem, oImplementationParser));
        oContainer.registerInterfaces(Arrays.asList(oSystem.getInterfaceArray()));
        oContainer.registerEventGroups(Arrays.asList(oSystem.getEventGroupArray()));
        oContainer.registerComponents(Arrays.asList(oSystem.getPrimitiveComponentArray()));

        // Deployable entity name -> name of the device container that it is allocated to
        Map<String, String> oDeviceContainerOf = new HashMap<String, String>();
        // Allocation name to deployable entity. A deployable entity allocated twice keeps only its
        // last device container in the map above.
        Map<String, String> oDeployableEntityOf = new HashMap<String, String>();
        List<String> oAllocationNames = new ArrayList<String>();
        for (AllocationType oAllocation : oSystem.getAllocationArray()) {
            oDeviceContainerOf.put(oAllocation.getDeployableEntity(), oAllocation.getDeviceContainer());
            oDeployableEntityOf.put(oAllocation.getName(), oAllocation.getDeployableEntity());
            oAllocationNames.add(oAllocation.getName());
        }

        // Instances and channels are created in the order the scenario parser returns the
        // allocation names, not in file order.
        for (String strAllocationName : new ScenarioParser().getSortedAllocationNames(oSystem.getScenario(), oAllocationNames)) {
            String strDeployableEntity = oDeployableEntityOf.get(strAllocationName);
            // Comparing from the known name means an unmapped entity (null) is simply skipped.
            if (!strDeviceContainerName.equals(oDeviceContainerOf.get(strDeployableEntity))) {
                continue;
            }
            // A deployable entity may be a component instance or an event channel, so both arrays
            // are searched by name. A name found in both creates both.
            for (ComponentInstanceType oComponentInstance : oSystem.getComponentInstanceArray()) {
                if (oComponentInstance.getName().equals(strDeployableEntity)) {
                    oContainer.createComponentInstance(oComponentInstance);
                }
            }
            for (EventChannelType oEventChannel : oSystem.getEventChannelArray()) {
                if (oEventChannel.getName().equals(strDeployableEntity)) {
                    oContainer.createEventChannel(oEventChannel);
                }
            }
        }

        // A request-response connector is created on the device container of the required side. It
        // receives the provided side's device container name, which is null if that instance has
        // no allocation.
        for (ConnectorType oConnector : oSystem.getConnectorArray()) {
            if (strDeviceContainerName.equals(oDeviceContainerOf.get(oConnector.getRequiredComponentInstance()))) {
                oContainer.createConnector(oConnector.getRequiredComponentInstance(), oConnector.getRequiredRole(),
                        oConnector.getRefInterface(), oConnector.getProvidedComponentInstance(),
                        oDeviceContainerOf.get(oConnector.getProvidedComponentInstance()));
            }
        }
        // Event connectors are created where the source instance lives.
        for (EventConnectorType oConnector : oSystem.getEventConnectorArray()) {
            if (strDeviceContainerName.equals(oDeviceContainerOf.get(oConnector.getSourceComponentInstance()))) {
                oContainer.createEventConnector(oConnector.getSourceComponentInstance(), oConnector.getSourceRole(),
                        oConnector.getRefEventGroup(), oConnector.getSinkComponentInstance(),
                        oDeviceContainerOf.get(oConnector.getSinkComponentInstance()));
            }
        }
        // Channel source connectors are likewise created at the source, and are told which device
        // container holds the channel.
        for (ChannelSourceConnectorType oConnector : oSystem.getChannelSourceConnectorArray()) {
            if (strDeviceContainerName.equals(oDeviceContainerOf.get(oConnector.getSourceComponentInstance()))) {
                oContainer.createChannelSourceConnector(oConnector.getSourceComponentInstance(), oConnector.getSourceRole(),
                        oConnector.getRefEventGroup(), oConnector.getEventChannel(),
                        oDeviceContainerOf.get(oConnector.getEventChannel()));
            }
        }
        // Unlike the others, sink connectors are created where the event channel lives, not where
        // the sink instance lives.
        for (ChannelSinkConnectorType oConnector : oSystem.getChannelSinkConnectorArray()) {
            if (strDeviceContainerName.equals(oDeviceContainerOf.get(oConnector.getEventChannel()))) {
                oContainer.createChannelSinkConnector(oConnector.getEventChannel(), oConnector.getSinkComponentInstance(),
                        oDeviceContainerOf.get(oConnector.getSinkComponentInstance()), oConnector.getFilterRule());
            }
        }

        // A system-level role's user interface is created only on the device container of the
        // component instance that serves it.
        for (SystemLevelProvidedRoleType oRole : oSystem.getSystemLevelProvidedRoleArray()) {
            if (strDeviceContainerName.equals(oDeviceContainerOf.get(oRole.getComponentInstance()))) {
                oContainer.createUserInterfaceForSystemLevelProvidedRole(oRole.getName(), oRole.getRefInterface(),
                        oRole.getComponentInstance(), oRole.getComponentInstanceRole(), oRole.getUserInterface());
            }
        }
        for (SystemLevelSinkRoleType oRole : oSystem.getSystemLevelSinkRoleArray()) {
            if (strDeviceContainerName.equals(oDeviceContainerOf.get(oRole.getComponentInstance()))) {
                oContainer.createUserInterfaceForSystemLevelSinkRole(oRole.getName(), oRole.getRefEventGroup(),
                        oRole.getComponentInstance(), oRole.getComponentInstanceRole(), oRole.getUserInterface());
            }
        }

        // Called once, after all local instances, channels, connectors and user interfaces exist.
        oContainer.informLocalDeploymentCompletion();
        // The container is returned so that callers can inspect or drive it.
        return oContainer;
    }

    /**
     * Deploys the instance file and the dependency folders to each device container's device over SSH, then
     * starts the device container there and shows its output until it stops.
     */
    public static void deploy(File oInstanceFile, boolean isDebuggingEnabled) throws Exception {
        // deploy needs only properties, not the implementation or user interface plugins.
        SystemType oSystem = SystemDocument.Factory.parse(oInstanceFile).getSystem();
        IPropertiesParser oPropertiesParser = new PropertiesParser();
        SSHDeployer oDeployer = new SSHDeployer();
        // Uses the same base folder as run, so the relative dependency paths resolve the same way
        // on both sides.
        oDeployer.setConfigurationSettings(oInstanceFile.getAbsoluteFile().getParent());
        oDeployer.setPlugins(oPropertiesParser);
        // The dependency list is computed once and sent to every device.
        List<String> oDependencies = getDependencies(oSystem, new ImplementationParser());

        List<Thread> oContainerThreads = new ArrayList<Thread>();
        for (DeviceContainerType oDeviceContainer : oSystem.getDeviceContainerArray()) {
            PropertiesType oProperties = oDeviceContainer.getProperties();
            // Copying happens sequentially, device by device, before that device's container is
            // started.
            oDeployer.deploySoltaRaInstanceFile(oProperties, oInstanceFile.getName());
            oDeployer.deployDependencyFiles(oProperties, oDependencies);

            // For example, deploymentDir "/opt/s", file solo.xml and container Solo give
            // "soltara.Launcher run /opt/s/solo.xml Solo". Only the file name is kept, since the
            // copy lands directly in deploymentDir.
            String strRunArguments = "soltara.Launcher run " + oPropertiesParser.getProperty(oProperties, "deploymentDir")
                    + "/" + oInstanceFile.getName() + " " + oDeviceContainer.getName();
            SSHExec oSSHExec = oDeployer.initializeSSHExec(oProperties);
            oSSHExec.setCommand(oDeployer.getStartJava(oProperties, strRunArguments, isDebuggingEnabled));
            // The remote command lasts as long as its container runs, so each device gets its own
            // thread, letting all containers run at once.
            Thread oContainerThread = new Thread(oSSHExec::execute);
            oContainerThread.start();
            oContainerThreads.add(oContainerThread);
        }
        // deploy returns only after every remote container has ended, for instance after stop.
        for (Thread oContainerThread : oContainerThreads) {
            oContainerThread.join();
        }
    }

    /**
     * Stops every device container listed in the file. It needs only the properties plugin,
     * without a base folder, because nothing is copied.
     */
    public static void stop(File oInstanceFile) throws Exception {
        SSHDeployer oDeployer = new SSHDeployer();
        oDeployer.setPlugins(new PropertiesParser());
        for (DeviceContainerType oDeviceContainer : SystemDocument.Factory.parse(oInstanceFile).getSystem().getDeviceContainerArray()) {
            // Passes null as the command arguments.
            oDeployer.stopJava(oDeviceContainer.getProperties(), null);
        }
    }

    /**
     * The distinct dependencies of all implementations in the system.
     */
    private static List<String> getDependencies(SystemType oSystem, IImplementationParser oImplementationParser) {
        // The contains check drops repeats while keeping first-seen order. For example, [deps]
        // then [deps, deps/plain.jar] give [deps, deps/plain.jar].
        List<String> oDependencies = new ArrayList<String>();
        // The path matches Implementation elements at any depth under the system, so those inside
        // interfaces, event groups, components and filter rules are all included.
        for (XmlObject oImplementation : oSystem.selectPath("$this//Implementation")) {
            for (String strDependency : oImplementationParser.getImplementationDependencies((ImplementationType) oImplementation)) {
                if (!oDependencies.contains(strDependency)) {
                    oDependencies.add(strDependency);
                }
            }
        }
        return oDependencies;
    }
}
