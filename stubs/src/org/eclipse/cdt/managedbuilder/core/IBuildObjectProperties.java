// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.buildproperties.IBuildProperty;

/**
 * The build properties of a configuration (build type, artefact type).
 */
public interface IBuildObjectProperties {
	/** The property of this id, or null. */
	IBuildProperty getProperty(String id);
}
