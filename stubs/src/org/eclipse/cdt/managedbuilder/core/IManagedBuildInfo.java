// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

/**
 * The managed-build information of a project.
 */
public interface IManagedBuildInfo {
	IManagedProject getManagedProject();

	IConfiguration getDefaultConfiguration();

	boolean setDefaultConfiguration(String name);

	String getBuildArtifactExtension();
}
