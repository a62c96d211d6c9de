/*
 * Unit tests that wrap small XML fragments in a System root and check what four parsers read from
 * the parsed elements. The tests cover implementation classes and dependencies, property and host
 * lookups, user-interface attributes and scenario allocation order, including missing attributes
 * and null elements.
 */
package soltara;

import static org.junit.jupiter.api.Assertions.*;

import impl.ImplementationParser;
import java.util.List;
import org.junit.jupiter.api.Test;
import prop.PropertiesParser;
import scnr.ScenarioParser;
import ui.UserInterfaceParser;

class ParsersTest {

	/**
	 * Each test supplies only the child elements it needs, and a malformed fragment throws, which
	 * fails the test.
	 */
	private static SystemType parse(String body) throws Exception {
		return SystemDocument.Factory.parse("<System name='S'>" + body + "</System>").getSystem();
	}

	@Test
	void implementationParserReadsClassAndDistinctDependencies() throws Exception {
		SystemType system = parse("<Interface name='I1'><Implementation impl.java='example.Interface1'>"
				+ "<Impl.Dependencies><Dependency>lib</Dependency><Dependency>a.jar</Dependency><Dependency>lib</Dependency>"
				+ "</Impl.Dependencies></Implementation></Interface><Interface name='I2'><Implementation/></Interface>");
		ImplementationParser parser = new ImplementationParser();
		ImplementationType full = system.getInterfaceArray(0).getImplementation();
		ImplementationType empty = system.getInterfaceArray(1).getImplementation();

		assertEquals("example.Interface1", parser.getImplementationClass(full));
		// The repeated "lib" appears once, in first-seen order, so the expected list is ["lib",
		// "a.jar"].
		assertEquals(List.of("lib", "a.jar"), parser.getImplementationDependencies(full));
		// A bare Implementation element gives a null class but an empty list rather than null for
		// its dependencies.
		assertNull(parser.getImplementationClass(empty));
		assertEquals(List.of(), parser.getImplementationDependencies(empty));
		assertNull(parser.getImplementationClass(null));
		assertEquals(List.of(), parser.getImplementationDependencies(null));
	}

	@Test
	void propertiesParserReadsPropertiesAndHost() throws Exception {
		PropertiesType properties = parse("<DeviceContainer name='DC1'><Properties host='127.0.0.1' httpPort='8090'/>"
				+ "</DeviceContainer>").getDeviceContainerArray(0).getProperties();
		PropertiesParser parser = new PropertiesParser();

		assertEquals("8090", parser.getProperty(properties, "httpPort"));
		assertEquals("127.0.0.1", parser.getHost(properties));
		// An attribute absent from the element, such as sshPort, reads as null, as does any lookup
		// on a null element.
		assertNull(parser.getProperty(properties, "sshPort"));
		assertNull(parser.getProperty(null, "httpPort"));
		assertNull(parser.getHost(null));
	}

	@Test
	void userInterfaceParserReadsProperty() throws Exception {
		UserInterfaceType userInterface = parse("<SystemLevelProvidedRole name='P'><UserInterface ui.type='webservice'/>"
				+ "</SystemLevelProvidedRole>").getSystemLevelProvidedRoleArray(0).getUserInterface();
		UserInterfaceParser parser = new UserInterfaceParser();

		assertEquals("webservice", parser.getProperty(userInterface, "ui.type"));
		assertNull(parser.getProperty(userInterface, "ui.other"));
		assertNull(parser.getProperty(null, "ui.type"));
	}

	@Test
	void scenarioParserKeepsTheGivenOrder() throws Exception {
		List<String> names = List.of("A2", "A1", "A3");
		ScenarioParser parser = new ScenarioParser();

		// With or without a dag attribute, the exact list instance passed in is returned, so the
		// expected result is neither copied nor reordered.
		assertSame(names, parser.getSortedAllocationNames(parse("<Scenario scnr.dag='A1-A2'/>").getScenario(), names));
		assertSame(names, parser.getSortedAllocationNames(parse("<Scenario/>").getScenario(), names));
	}
}
