/*
 * Copies files to a remote host over SSH and SCP using Ant's ssh tasks, and asks a running
 * container to stop by sending an HTTP request. Host, credentials, ports, directories and shell
 * command parts all come from the parser set by setPlugins, read through the PropertiesType passed
 * to each call. deploySoltaRaInstanceFile must run first for a given properties key, because it
 * creates the list that deployDependencyFiles uses to skip names already sent. Local paths are
 * resolved against the folder set by setConfigurationSettings.
 */
package dplr;

import soltara.PropertiesType;
import soltara.interfaces.IDeployer;
import soltara.interfaces.IPropertiesParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.ssh.SSHExec;
import org.apache.tools.ant.taskdefs.optional.ssh.Scp;
import org.apache.tools.ant.types.FileSet;

public class SSHDeployer implements IDeployer {

	private String m_strBaseFolderName;
	private IPropertiesParser m_oPropertiesParserPlugin;
	/**
	 * Names of dependency folders already sent, kept per properties key; each
	 * deploySoltaRaInstanceFile call for a key resets its list to empty.
	 */
	private Map<PropertiesType, List<String>> m_oDeployedElements = new HashMap<PropertiesType, List<String>>();
		
	public void setConfigurationSettings(String baseFolderName) {
		m_strBaseFolderName = baseFolderName;		
	}

	public void setPlugins(
			IPropertiesParser propertiesParserPlugin) {
		m_oPropertiesParserPlugin = propertiesParserPlugin;
	}
  
    public void stopJava(PropertiesType properties, String commandArgs) {
		String strHost = m_oPropertiesParserPlugin.getHost(properties);
		int iHTTPPort = Integer.parseInt(m_oPropertiesParserPlugin.getProperty(properties, "httpPort"));		
		
		StringBuilder oURI = new StringBuilder();
		oURI.append("http://"); //$NON-NLS-1$
		oURI.append(strHost);
		oURI.append(":"); //$NON-NLS-1$
		oURI.append(iHTTPPort);
		oURI.append("/"); //$NON-NLS-1$
		oURI.append("jgbcontainer?stop"); //$NON-NLS-1$		
				
		if (commandArgs != null) {
			oURI.append(commandArgs);
		}
		
		HttpClient oHttpClient = new HttpClient();
		GetMethod oGetMethod = new GetMethod(oURI.toString());
		
		// Any IOException, such as an unreachable host, is ignored, so the caller is not told when
		// the stop request fails.
		try {
			oHttpClient.executeMethod(oGetMethod);

		} catch (IOException oIgnoredIOException) {
			//ignore
		} finally {
			oGetMethod.releaseConnection();
		}
        
    }

	public void deploySoltaRaInstanceFile(PropertiesType properties, String soltaRaInstanceFilename) {
		// Starts an empty list for this key, so dependency names sent before this call are sent
		// again.
		m_oDeployedElements.put(properties, new ArrayList<String>());		
		Scp oScp = initializeScp(properties, ""); //$NON-NLS-1$
		
		FileSet oFileSet = new FileSet();
		oFileSet.setFile(new File(m_strBaseFolderName + File.separator + soltaRaInstanceFilename));
		oScp.addFileset(oFileSet);
		
		oScp.execute();
	}
	
	/**
	 * Example: startJavaCommand "java", debuggingPort "8000" and commandArgs "-jar app.jar" give
	 * "java -agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=8000 -jar app.jar";
	 * suspend=y makes the JVM wait for a debugger before it runs.
	 */
	public String getStartJava(PropertiesType properties, String commandArgs, boolean isDebuggingEnable) {
		StringBuilder oCommands = new StringBuilder();
		oCommands.append(m_oPropertiesParserPlugin.getProperty(properties, "startJavaCommand")).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (isDebuggingEnable) {
            oCommands.append("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address="); //$NON-NLS-1$					
            oCommands.append(m_oPropertiesParserPlugin.getProperty(properties, "debuggingPort")).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
        }

		oCommands.append(commandArgs);
		return oCommands.toString();
	}
		
	/**
	 * Returns a configured task that has not been run; the caller sets the command and calls
	 * execute. Integer.parseInt throws NumberFormatException when sshPort is missing or not
	 * numeric.
	 */
	public SSHExec initializeSSHExec(PropertiesType properties) {
		String strHost = m_oPropertiesParserPlugin.getHost(properties);
		String strPassword = m_oPropertiesParserPlugin.getProperty(properties, "password"); //$NON-NLS-1$
		String strUsername = m_oPropertiesParserPlugin.getProperty(properties, "username"); //$NON-NLS-1$
		int iSSHPort = Integer.parseInt(m_oPropertiesParserPlugin.getProperty(properties, "sshPort")); //$NON-NLS-1$
		
		SSHExec oReturnSSHExec = new SSHExec();
		oReturnSSHExec.init();
		oReturnSSHExec.setTrust(false);
		oReturnSSHExec.setHost(strHost);
		oReturnSSHExec.setPort(iSSHPort);
		oReturnSSHExec.setUsername(strUsername);
		oReturnSSHExec.setPassword(strPassword);
		
		return oReturnSSHExec;
	}
	
	private Scp initializeScp(PropertiesType properties, String toDir) {
		String strHost = m_oPropertiesParserPlugin.getHost(properties);
		String strPassword = m_oPropertiesParserPlugin.getProperty(properties, "password"); //$NON-NLS-1$
		String strUsername = m_oPropertiesParserPlugin.getProperty(properties, "username"); //$NON-NLS-1$
		int iSSHPort = Integer.parseInt(m_oPropertiesParserPlugin.getProperty(properties, "sshPort")); //$NON-NLS-1$
		String strDeploymentDir = m_oPropertiesParserPlugin.getProperty(properties, "deploymentDir"); //$NON-NLS-1$		
		
		Scp oReturnScp = new Scp();
		oReturnScp.init();
		oReturnScp.setTrust(false);
		// Ant tasks need a Project to run outside a build file, so each Scp gets its own empty
		// one.
		oReturnScp.setProject(new Project());
		oReturnScp.setPort(iSSHPort);
		// Uses Ant's remote form user:password@host:path; e.g. deploymentDir "/opt/app" with toDir
		// "conf" targets /opt/app/conf.
		oReturnScp.setTodir(strUsername + ":" + strPassword + "@" + strHost + ":" + strDeploymentDir + "/" + toDir); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$		
		
		return oReturnScp;		
	}

	public void deployDependencyFiles(PropertiesType properties,
			List<String> dependencyFilenames) {		
		// Is null unless deploySoltaRaInstanceFile has already run for the same key.
		List<String> oDeployedDependencies = m_oDeployedElements.get(properties);
		
		for (String strFilename : dependencyFilenames) {
			// Names ending in .class or .jar are skipped entirely; every other name is treated as
			// a folder under the base folder and deployed at most once per list.
			if (strFilename.endsWith(".class") || strFilename.endsWith(".jar")) { //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			} else if (oDeployedDependencies.contains(strFilename)) {
				continue;			
			} else {
				// The name is recorded before the remote steps run, so a name repeated within
				// dependencyFilenames is sent only once.
				oDeployedDependencies.add(strFilename);
			}
			
			//1. Ensure that the directory exists.			
			SSHExec oSSHExec = initializeSSHExec(properties);

			// With changeDirCommand "cd", deploymentDir "/opt/app", commandSeparator ";" and
			// makeDirCommand "mkdir -p", the name "conf" gives "cd /opt/app;mkdir -p conf;", so
			// the remote folder exists before the copy below.
			StringBuilder oCommands = new StringBuilder();
			oCommands.append(m_oPropertiesParserPlugin.getProperty(properties, "changeDirCommand")).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			oCommands.append(m_oPropertiesParserPlugin.getProperty(properties, "deploymentDir")); //$NON-NLS-1$
			oCommands.append(m_oPropertiesParserPlugin.getProperty(properties, "commandSeparator")); //$NON-NLS-1$
					
			oCommands.append(m_oPropertiesParserPlugin.getProperty(properties, "makeDirCommand")).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			oCommands.append(strFilename);
			oCommands.append(m_oPropertiesParserPlugin.getProperty(properties, "commandSeparator")); //$NON-NLS-1$
			
			oSSHExec.setCommand(oCommands.toString());			
			oSSHExec.execute();

			//2. Actually deploy the component.
			Scp oScp = initializeScp(properties, strFilename);
			
			FileSet oFileSet = new FileSet();
			// Copies the files under the local folder baseFolder/name into deploymentDir/name.
			oFileSet.setDir(new File(m_strBaseFolderName + File.separator + strFilename));
			oScp.addFileset(oFileSet);
			
			oScp.execute();
		}
		
	}
}
