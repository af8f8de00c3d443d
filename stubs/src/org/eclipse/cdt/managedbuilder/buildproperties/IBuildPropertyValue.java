// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.buildproperties;

/**
 * The value of a build property, e.g. org.eclipse.cdt.build.core.buildType.debug.
 */
public interface IBuildPropertyValue {
	String getId();

	String getName();
}
