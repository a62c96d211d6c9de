/*
 * Runs the example system's two device containers and a one-container Solo system inside this JVM,
 * started once in @BeforeAll. System.out is copied into OUT, and the tests poll it for expected
 * lines. Solo is built from the SOLO template, with a dyn.Plain class compiled on the fly into
 * deps/plain.jar. Its allocations all point at Solo, but a second device container, Absent, is
 * listed and never runs. A last test starts Solo in a child JVM and stops it through its status
 * URL.
 */
package soltara;

import static org.junit.jupiter.api.Assertions.*;

import cntr.JGbContainer;
import example.Client1;
import example.Component1;
import example.Component2;
import example.EventGroup1;
import example.Interface1;
import soltara.interfaces.IContainer;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.jws.WebService;
import javax.tools.ToolProvider;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs device containers as the start does: the example system's two on 127.0.0.1 and 127.0.0.2, and a
 * one-container system (with a second container that never comes) on 127.0.0.3, all in this JVM.
 */
class LauncherTest {

	/**
	 * The path is relative, so the tests expect to run from the project root.
	 */
	static final File EXAMPLE = new File("src/main/resources/example/example.xml");
	/**
	 * StringBuffer is synchronized, and many container threads print into it.
	 */
	static final StringBuffer OUT = new StringBuffer();
	/**
	 * Kept so that tests can inspect the DC1 and Solo containers and call them directly.
	 */
	static IContainer dc1, solo;

	/** Two Recorders R1 and R2 and a dyn.Plain, whose class is in a jar under deps/. */
	static final String SOLO = """
			<System name="Solo">
				<Interface name="Probe"><Implementation impl.java="soltara.LauncherTest$Probe"/></Interface>
				<EventGroup name="ProbeEvents"><Implementation impl.java="soltara.LauncherTest$Probe"/></EventGroup>
				<PrimitiveComponent name="Recorder"><Implementation impl.java="soltara.LauncherTest$Recorder">
					<Impl.Dependencies><Dependency>deps</Dependency></Impl.Dependencies></Implementation>
					<ComponentParameter name="Name" type="string"/><ComponentParameter name="Count" type="int"/>
					<ComponentParameter name="Ratio" type="double"/></PrimitiveComponent>
				<PrimitiveComponent name="Plain"><Implementation impl.java="dyn.Plain">
					<Impl.Dependencies><Dependency>deps</Dependency><Dependency>deps/plain.jar</Dependency></Impl.Dependencies>
				</Implementation></PrimitiveComponent>
				<ComponentInstance name="R1" refComponent="Recorder"><ComponentConfiguration refComponentParameter="Name" value="R1"/>
					<ComponentConfiguration refComponentParameter="Count" value="7"/>
					<ComponentConfiguration refComponentParameter="Ratio" value="0.5"/></ComponentInstance>
				<ComponentInstance name="R2" refComponent="Recorder"><ComponentConfiguration refComponentParameter="Name" value="R2"/>
					<ComponentConfiguration refComponentParameter="Ratio" value="0.25"/></ComponentInstance>
				<ComponentInstance name="P" refComponent="Plain"/>
				<EventChannel name="C" refEventGroup="ProbeEvents"/>
				<Connector requiredComponentInstance="R1" requiredRole="RrProbe" refInterface="Probe" providedComponentInstance="R2"/>
				<EventConnector sourceComponentInstance="R2" sourceRole="SrProbe" refEventGroup="ProbeEvents" sinkComponentInstance="R1"/>
				<ChannelSourceConnector sourceComponentInstance="R2" sourceRole="SrProbe" refEventGroup="ProbeEvents" eventChannel="C"/>
				<ChannelSinkConnector eventChannel="C" sinkComponentInstance="R1">
					<FilterRule><Implementation impl.java="dyn.Plain"/></FilterRule></ChannelSinkConnector>
				<ChannelSinkConnector eventChannel="C" sinkComponentInstance="R2">
					<FilterRule><Implementation impl.java="soltara.LauncherTest$VoidFilter"/></FilterRule></ChannelSinkConnector>
				<SystemLevelProvidedRole name="PrProbe" refInterface="Probe" componentInstance="R1" componentInstanceRole="PrProbe">
					<UserInterface ui.type="console"/></SystemLevelProvidedRole>
				<DeviceContainer name="Solo"><Properties host="%s" httpPort="%d" %s/></DeviceContainer>
				<DeviceContainer name="Absent"><Properties host="127.0.0.4" httpPort="0"/></DeviceContainer>
				<Allocation name="A1" deployableEntity="R1" deviceContainer="Solo"/>
				<Allocation name="A2" deployableEntity="R2" deviceContainer="Solo"/>
				<Allocation name="A3" deployableEntity="P" deviceContainer="Solo"/>
				<Allocation name="A4" deployableEntity="C" deviceContainer="Solo"/>
				<Scenario/>
			</System>""";

	/**
	 * Serves as both the interface and the event group implementation in SOLO.
	 */
	public interface Probe {
		void event(int value);
	}

	/** Records what the container does to it. */
	public static class Recorder implements Probe {
		/**
		 * Every Recorder the container creates registers itself here, so tests can find it by the
		 * Name it was configured with.
		 */
		static final List<Recorder> INSTANCES = new CopyOnWriteArrayList<>();
		final List<Integer> events = new CopyOnWriteArrayList<>();
		String name;
		int count;
		double ratio;
		Probe required, source;
		/**
		 * volatile because the test thread reads a flag that another thread sets.
		 */
		volatile boolean started;

		/**
		 * The setters are named set plus a parameter or role name, as in setCount for Count and
		 * setRrProbe for RrProbe.
		 */
		public Recorder() { INSTANCES.add(this); }
		public void setName(String value) { name = value; }
		public void setCount(int value) { count = value; }
		public void setRatio(double value) { ratio = value; }
		public void setRrProbe(Probe probe) { required = probe; }
		public void setSrProbe(Probe probe) { source = probe; }
		public void event(int value) { events.add(value); }
		public void start() { started = true; }
		/**
		 * The printed line is what the child-process test looks for after stopping.
		 */
		public void stop() { System.out.println(name + " stopped"); }

		static Recorder named(String name) {
			// get() throws if no instance has that name yet.
			return INSTANCES.stream().filter(r -> name.equals(r.name)).findFirst().get();
		}
	}

	/** A filter whose event method returns no boolean, so it does not apply. */
	public static class VoidFilter {
		/**
		 * void rather than boolean, matching the case SOLO sets up for R2's sink.
		 */
		public void event(int value) {}
	}

	/** The port of the sink role's web service, as a JAX-WS client sees it. */
	@WebService(name = "EventGroup1", targetNamespace = "http://example/")
	public interface EventGroup1Port {
		/**
		 * Matches the example's sink web service, so JAX-WS can build a client proxy from the
		 * WSDL.
		 */
		void intValueChanged(int newIntValue, String sender);
	}

	@BeforeAll
	static void startSystems(@TempDir Path dir) throws Exception {
		PrintStream original = System.out;
		// Each byte goes both to OUT and to the real output. Autoflush is on.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) { OUT.append((char) b); original.write(b); }
		}, true));
		// Only DC1 and Solo are kept. DC2 runs too, so the example's two containers can find each
		// other.
		dc1 = Launcher.run(EXAMPLE, "DC1");
		Launcher.run(EXAMPLE, "DC2");
		// Solo uses HTTP port 0 and no extra properties.
		solo = Launcher.run(writeSolo(dir, "127.0.0.3", 0, ""), "Solo");
	}

	static File writeSolo(Path dir, String host, int httpPort, String moreProperties) throws Exception {
		Path source = Files.createDirectories(dir.resolve("dyn")).resolve("Plain.java");
		Files.writeString(source, "package dyn; public class Plain { public void start() {} public void stop() {} }");
		ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString());
		// The class goes into deps/plain.jar as dyn/Plain.class, outside this JVM's classpath, so
		// loading it proves that dependency loading works.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(Files.createDirectories(dir.resolve("deps")).resolve("plain.jar")))) {
			jar.putNextEntry(new JarEntry("dyn/Plain.class"));
			jar.write(Files.readAllBytes(dir.resolve("dyn/Plain.class")));
		}
		// The placeholders take the host, the HTTP port and any extra Properties attributes.
		Files.writeString(dir.resolve("solo.xml"), SOLO.formatted(host, httpPort, moreProperties));
		return dir.resolve("solo.xml").toFile();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 checks 100 ms apart, about 30 seconds. The assert re-checks once more, so the
		// test fails if the condition never held.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void awaitOutput(String text) throws InterruptedException {
		await(() -> OUT.indexOf(text) >= 0);
	}

	static void awaitRunning(String statusUrl, String containerName) throws InterruptedException {
		await(() -> {
			try {
				// Connection errors while the container is not yet listening count as not yet
				// running.
				return get(statusUrl).equals("The JGbContainer '" + containerName + "' is running.");
			} catch (Exception notYet) {
				return false;
			}
		});
	}

	/** The java command of this JVM, with its JVM flags. */
	static List<String> javaCommand() {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
		// Adds this JVM's flags, such as -D options and agents, so that child JVMs behave alike.
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		return command;
	}

	static String get(String url) throws Exception {
		try (var in = new URL(url).openStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	void exampleDeploysOnTwoContainersAndStartsOnceBothHaveDeployed() throws Exception {
		// The example's output lines are awaited, then the values 10 to 12 in turn.
		awaitOutput("Parameter1 of 'Component1' has been set to true");
		for (int i = 10; i <= 12; i++) {
			awaitOutput("Int value of 'Component2' has changed to " + i);
		}
		// DC1 knows the addresses of both containers.
		assertEquals(Set.of("DC1", "DC2"), ((JGbContainer) dc1).getContainerJGbAddresses().keySet());
		assertEquals("The JGbContainer 'DC2' is running.", get("http://127.0.0.1:8091/jgbcontainer"));
	}

	@Test
	void exampleClientCallsTheProvidedRoleWebServiceThroughRpcAndTheFilteredChannel() throws Exception {
		Client1.main(new String[0]);

		// Waits for each line the example client should cause.
		awaitOutput("Hello World");
		awaitOutput("Boolean value: true");
		awaitOutput("Double value: 0.19");
		awaitOutput("Int value of 'Component1' has changed to 10");
		awaitOutput("Int value of 'Component1' has changed to 12");
		// Gives any event that should have been filtered out a second to arrive, then checks that
		// no change to -10 was printed.
		Thread.sleep(1000);
		assertEquals(-1, OUT.indexOf("changed to -10"));
		assertNull(Component1.class.getAnnotation(WebService.class));
		// Component1 carries no @WebService, while Interface1 carries one.
		assertTrue(Proxy.isProxyClass(Interface1.class.getAnnotation(WebService.class).getClass()));
	}

	@Test
	void sinkRoleWebServiceReachesItsInstance() throws Exception {
		// Calls the sink role SkEventGroup1 of the container serving status on port 8091 through
		// SOAP.
		Service.create(new URL("http://127.0.0.1:8091/ws/jgbcontainer/SkEventGroup1?wsdl"),
				new QName("http://example/", "Component2Service")).getPort(EventGroup1Port.class).intValueChanged(77, "soap");

		// The change is printed with the sender passed in, soap.
		awaitOutput("Int value of 'soap' has changed to 77");
		assertNull(EventGroup1.class.getAnnotation(WebService.class));
		assertNull(Component2.class.getAnnotation(WebService.class));
	}

	@Test
	void localConnectorsConfigurationAndDependenciesWithoutGlobalStart() throws Exception {
		Recorder r1 = Recorder.named("R1"), r2 = Recorder.named("R2");
		// Set from the configuration, with the string values converted to int and double.
		assertEquals(7, r1.count);
		assertEquals(0.5, r1.ratio);
		// Given after Name, skipping Count
		assertEquals(0.25, r2.ratio);
		// The Connector hands R2 to R1's RrProbe role.
		assertSame(r2, r1.required);
		// Loadable only from deps/plain.jar, which the container loaded as a dependency.
		assertEquals("dyn.Plain", ClassLoader.getSystemClassLoader().loadClass("dyn.Plain").getName());

		// Once directly, once through the channel, whose filter has no such method; R2 through the channel
		r2.source.event(5);
		// Polls until both lists reach their sizes before the exact checks.
		await(() -> r1.events.size() == 2 && r2.events.size() == 1);
		assertEquals(List.of(5, 5), r1.events);
		assertEquals(List.of(5), r2.events);
		// The container Absent never announces its deployment
		assertFalse(r1.started);

		URL url = ((JGbContainer) solo).getURL();
		HttpURLConnection connection = (HttpURLConnection) new URL(url, "/ws/jgbcontainer/PrProbe?wsdl").openConnection();
		// The test expects the system-level role's WSDL on Solo to answer 404.
		assertEquals(404, connection.getResponseCode());
	}

	@Test
	void unknownContainerAndMissingRoleSetterAreRefused() {
		// DC9 is not a device container in the example.
		assertThrows(IllegalArgumentException.class, () -> Launcher.run(EXAMPLE, "DC9"));
		// R1 has no setRrMissing, so connecting that role fails.
		assertThrows(NoSuchMethodException.class, () -> solo.createConnector("R1", "RrMissing", "Probe", "R2", "Solo"));
	}

	@Test
	void stopRequestStopsTheInstancesAndEndsTheProcess(@TempDir Path dir) throws Exception {
		List<String> command = javaCommand();
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), "soltara.Launcher", "run",
				writeSolo(dir, "127.0.0.5", 18095, "").toString(), "Solo"));
		// Solo runs in a separate JVM on port 18095, with its output sent to a file.
		Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();

		String status = "http://127.0.0.1:18095/jgbcontainer";
		awaitRunning(status, "Solo");
		// The ?stop query asks the container to stop and is answered at once.
		assertEquals("The JGbContainer 'Solo' is about to stop.", get(status + "?stop"));
		assertTrue(child.waitFor(30, TimeUnit.SECONDS));
		// The process ends on its own with exit status 0, and Recorder.stop has printed for R1.
		assertEquals(0, child.exitValue());
		assertTrue(Files.readString(dir.resolve("out")).contains("R1 stopped"));
	}
}
