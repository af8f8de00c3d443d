// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

/**
 * The build settings of a file in a configuration.
 */
public interface IResourceConfiguration extends IBuildObject {
	IConfiguration getParent();
}
