/*
 * Launcher uses only the dependency paths, gathering them across all implementations.
 */
package soltara.interfaces;

import soltara.ImplementationType;

import java.util.List;

/**
 * Reads an implementation's class and dependencies.
 */
public interface IImplementationParser {

	String getImplementationClass(ImplementationType implementation);

	List<String> getImplementationDependencies(ImplementationType implementation);
}
