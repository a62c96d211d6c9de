package soltara.interfaces;

import soltara.ScenarioType;

import java.util.List;

/**
 * Orders the allocations of a system by its scenario.
 */
public interface IScenarioParser {

	/**
	 * Launcher creates entities in the returned order and skips names it cannot map.
	 */
	List<String> getSortedAllocationNames(ScenarioType scnr, List<String> allAllocationNames);
}
