// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

/**
 * A managed-build object: tool chain, tool, option, configuration, project type.
 */
public interface IBuildObject {
	String getId();

	String getName();
}
