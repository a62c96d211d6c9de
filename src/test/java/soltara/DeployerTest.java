/*
 * Tests SSHDeployer, Launcher.deploy and Launcher.stop against an embedded Apache SSHD server
 * started once for the class on a loopback address of its own. The server handles scp itself and
 * runs every other command through /bin/sh, recording it in COMMANDS, which is emptied before each
 * test. user.home points to a temporary home whose known_hosts lists the server's key, and it is
 * restored afterwards. All tests share this static state.
 */
package soltara;

import static org.junit.jupiter.api.Assertions.*;

import dplr.SSHDeployer;
import prop.PropertiesParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deploys to an SSH server on 127.0.0.6 that runs its commands, other than scp, through /bin/sh, and whose
 * host key stands in the known_hosts file of a user.home of its own.
 */
class DeployerTest {

	/**
	 * A loopback address not used by LauncherTest, so the two classes' servers and containers do
	 * not collide.
	 */
	static final String HOST = "127.0.0.6";
	/**
	 * Commands arrive on server threads while tests read them, hence a concurrent list.
	 */
	static final List<String> COMMANDS = new CopyOnWriteArrayList<>();
	static SshServer server;
	static String userHome;
	static Path knownHosts;
	static String knownHostLine;

	@BeforeAll
	static void startSshServer(@TempDir Path dir) throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost(HOST);
		// The host key is generated into the temporary folder, and the same key is read back for
		// known_hosts.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
		server.setPasswordAuthenticator((username, password, session) -> username.equals("deployer") && password.equals("secret"));
		// Only non-scp commands reach this delegate. Running them through sh -c lets chained
		// commands such as "cd x;mkdir -p y;" work.
		server.setCommandFactory(new ScpCommandFactory.Builder().withDelegate((channel, command) -> {
			COMMANDS.add(command);
			return new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel);
		}).build());
		server.start();
		// Because the port is not the default, known_hosts needs the bracketed host:port form.
		knownHostLine = "[" + HOST + "]:" + server.getPort() + " "
				+ PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n";
		knownHosts = Files.createDirectories(dir.resolve("home/.ssh")).resolve("known_hosts");
		Files.writeString(knownHosts, knownHostLine);
		// setProperty returns the previous value, which is kept for restoring at the end.
		userHome = System.setProperty("user.home", dir.resolve("home").toString());
	}

	@AfterAll
	static void stopSshServer() throws Exception {
		// Puts user.home back so that later test classes see the real home.
		System.setProperty("user.home", userHome);
		server.stop();
	}

	@BeforeEach
	void forgetCommands() {
		COMMANDS.clear();
	}

	/**
	 * Builds the attributes inserted into the Properties element. startJavaCommand is in double
	 * quotes because it may contain the single-quoted classpath.
	 */
	static String sshProperties(Path deploymentDir, String startJavaCommand) {
		return "sshPort='" + server.getPort() + "' username='deployer' password='secret' deploymentDir='" + deploymentDir
				+ "' changeDirCommand='cd' makeDirCommand='mkdir -p' commandSeparator=';' startJavaCommand=\"" + startJavaCommand + "\"";
	}

	/** The Solo container's properties, its instance file written to base. */
	static PropertiesType soloProperties(Path base, Path device) throws Exception {
		// The HTTP port is 0 because no container is started from these properties.
		File instanceFile = LauncherTest.writeSolo(base, HOST, 0, sshProperties(device, "java"));
		return SystemDocument.Factory.parse(instanceFile).getSystem().getDeviceContainerArray(0).getProperties();
	}

	static SSHDeployer deployerFrom(Path base) {
		SSHDeployer deployer = new SSHDeployer();
		// The base folder is where writeSolo left solo.xml and deps, so relative dependency paths
		// resolve against it.
		deployer.setConfigurationSettings(base.toString());
		deployer.setPlugins(new PropertiesParser());
		return deployer;
	}

	@Test
	void deployCopiesTheSystemAndStartsItsContainerOverSshAndStopEndsIt(@TempDir Path base, @TempDir Path device) throws Exception {
		// The remote run uses this JVM's java binary, flags and classpath, so the started Launcher
		// finds the test classes.
		String startJavaCommand = String.join(" ", LauncherTest.javaCommand()) + " -cp '" + System.getProperty("java.class.path") + "'";
		File instanceFile = LauncherTest.writeSolo(base, HOST, 18096, sshProperties(device, startJavaCommand));
		// Solo alone: without the container that never comes
		Files.writeString(instanceFile.toPath(), Files.readString(instanceFile.toPath()).replaceAll("<DeviceContainer name=\"Absent\".*", ""));
		// deploy blocks until the remote container ends, so it runs on another thread while the
		// test checks the copy.
		FutureTask<Void> deployment = new FutureTask<>(() -> {
			Launcher.deploy(instanceFile, false);
			return null;
		});
		new Thread(deployment).start();

		LauncherTest.awaitRunning("http://" + HOST + ":18096/jgbcontainer", "Solo");
		assertTrue(Files.isRegularFile(device.resolve("solo.xml")));
		assertTrue(Files.isRegularFile(device.resolve("deps/plain.jar")));
		// The recorded command has the start command, then run, the device folder plus /solo.xml,
		// and the container name.
		assertTrue(COMMANDS.contains(startJavaCommand + " soltara.Launcher run " + device + "/solo.xml Solo"));

		// Stopping ends the remote command, so deploy's join returns. get waits at most 30 seconds
		// and rethrows anything deploy threw.
		Launcher.stop(instanceFile);
		deployment.get(30, TimeUnit.SECONDS);
	}

	@Test
	void dependencyFoldersAreCopiedOnceAndJarsNot(@TempDir Path base, @TempDir Path device) throws Exception {
		PropertiesType properties = soloProperties(base, device);
		SSHDeployer deployer = deployerFrom(base);

		deployer.deploySoltaRaInstanceFile(properties, "solo.xml");
		// Lists deps twice plus a jar inside it, then deps again in a second call.
		deployer.deployDependencyFiles(properties, List.of("deps", "deps/plain.jar", "deps"));
		deployer.deployDependencyFiles(properties, List.of("deps"));

		// scp is not recorded, so this shows one mkdir for deps over both calls, and none for the
		// jar or the instance file.
		assertEquals(List.of("cd " + device + ";mkdir -p deps;"), COMMANDS);
		assertTrue(Files.isRegularFile(device.resolve("solo.xml")));
		assertTrue(Files.isRegularFile(device.resolve("deps/plain.jar")));
	}

	@Test
	void hostWhoseKeyIsNotKnownIsRefused(@TempDir Path base, @TempDir Path device) throws Exception {
		PropertiesType properties = soloProperties(base, device);
		SSHDeployer deployer = deployerFrom(base);

		// An empty known_hosts makes the server's key unknown. The finally block restores it so
		// that later tests can connect.
		Files.writeString(knownHosts, "");
		try {
			assertThrows(BuildException.class, () -> deployer.deploySoltaRaInstanceFile(properties, "solo.xml"));
		} finally {
			Files.writeString(knownHosts, knownHostLine);
		}
		// The refusal happens before anything is copied.
		assertFalse(Files.exists(device.resolve("solo.xml")));
	}

	@Test
	void startCommandHasTheDebuggingAgentOnlyWhenDebugging() throws Exception {
		// Properties are parsed from a string, so no server is involved.
		PropertiesType properties = SystemDocument.Factory.parse("<System><DeviceContainer>"
				+ "<Properties startJavaCommand='java -cp lib' debuggingPort='8000'/></DeviceContainer></System>")
				.getSystem().getDeviceContainerArray(0).getProperties();
		SSHDeployer deployer = new SSHDeployer();
		deployer.setPlugins(new PropertiesParser());

		// Without debugging, the arguments follow the start command. With debugging, a suspending
		// JDWP agent on debuggingPort 8000 goes between them.
		assertEquals("java -cp lib soltara.Launcher run s.xml DC1", deployer.getStartJava(properties, "soltara.Launcher run s.xml DC1", false));
		assertEquals("java -cp lib -agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=8000 soltara.Launcher run s.xml DC1",
				deployer.getStartJava(properties, "soltara.Launcher run s.xml DC1", true));
	}
}
