// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

/**
 * The managed-build side of a project: its configurations.
 */
public interface IManagedProject {
	IConfiguration[] getConfigurations();

	/** Creates a configuration of the project copied from the given one, with its settings. */
	IConfiguration createConfigurationClone(IConfiguration parent, String id);

	IResource getOwner();
}
