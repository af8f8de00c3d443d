// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

/**
 * The settings side of a configuration of a project.
 */
public interface ICConfigurationDescription {
	String getId();

	String getName();

	ICSourceEntry[] getSourceEntries();

	void setSourceEntries(ICSourceEntry[] entries);

	ICFolderDescription getRootFolderDescription();
}
