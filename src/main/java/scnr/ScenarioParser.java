package scnr;

import soltara.ScenarioType;
import soltara.interfaces.IScenarioParser;

import java.util.List;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.values.XmlAnyTypeImpl;

public class ScenarioParser implements IScenarioParser {

	/**
	 * Returns allAllocationNames unchanged, as the same list object, so callers get the order they
	 * passed in.
	 */
	public List<String> getSortedAllocationNames(ScenarioType scnr,
			List<String> allAllocationNames) {
		// parse scnr for topologically sorted allocation Names
		String DAGstring = null;
		// Looks up the scnr.dag attribute on the scenario element; a missing attribute leaves
		// DAGstring null.
		XmlObject[] objects = scnr.selectPath("$this/@scnr.dag");
		if (objects != null && objects.length != 0) {
			XmlAnyTypeImpl anyTypeImpl = ((XmlAnyTypeImpl) objects[0]);
			DAGstring = anyTypeImpl.getStringValue();
		}

		// the DAG string is read but not yet used;
		// for now, just return allAllocationNames as List
		return allAllocationNames;
	}

}
