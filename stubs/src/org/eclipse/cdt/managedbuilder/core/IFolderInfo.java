// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

/**
 * The build settings of a folder in a configuration.
 */
public interface IFolderInfo extends IBuildObject {
	IConfiguration getParent();
}
