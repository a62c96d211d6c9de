/*
 * Reads an implementation element with XMLBeans path queries: the impl.java attribute gives the
 * implementation class, and each Impl.Dependencies/Dependency child gives a dependency. A null
 * element yields null for the class and an empty list for the dependencies.
 */
package impl;

import soltara.ImplementationType;
import soltara.interfaces.IImplementationParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.values.XmlAnyTypeImpl;

public class ImplementationParser implements IImplementationParser {

	@Override
	public String getImplementationClass(
			ImplementationType implementation) {
		if (implementation == null) {
			return null;
		}
			
		// Get the implementation class
		XmlObject[] oImplementationJavas = implementation.selectPath("$this/@impl.java");

		if (oImplementationJavas != null && oImplementationJavas.length != 0) {			
			
			// Only the first match is used, and its string value is returned as the class name.
			return ((XmlAnyTypeImpl)oImplementationJavas[0]).getStringValue();
		} else {
			return null;
		}	
	}

	/*
	 * Returns a list containing the dependencies required by the given implementation.
	 */
	public List<String> getImplementationDependencies(
			ImplementationType implementation) {
		List<String> oReturnDependencies = new ArrayList<String>();
		
		if (implementation == null) {
			return oReturnDependencies;
		}
			
		// Get the dependencies
		XmlObject[] oDependencies = implementation.selectPath("$this/Impl.Dependencies/Dependency");

		if (oDependencies != null && oDependencies.length != 0) {	
			
			for (XmlObject oDependency : oDependencies) {
				String strDependency = ((XmlAnyTypeImpl)oDependency).getStringValue();
				
				// Drops repeated names but keeps the order in which they first appear, e.g. a, b,
				// a gives a, b.
				if (!oReturnDependencies.contains(strDependency)) {
					oReturnDependencies.add(strDependency);
				}
			}

			return oReturnDependencies;
		} else {
			return oReturnDependencies;
		}
	}
}
