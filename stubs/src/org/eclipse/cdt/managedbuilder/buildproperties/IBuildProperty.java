// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.buildproperties;

/**
 * A build property of a configuration, e.g. org.eclipse.cdt.build.core.buildType.
 */
public interface IBuildProperty {
	IBuildPropertyValue getValue();
}
