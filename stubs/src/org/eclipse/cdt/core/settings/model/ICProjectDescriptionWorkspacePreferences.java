// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

/**
 * Workspace preferences of the project descriptions.
 */
public interface ICProjectDescriptionWorkspacePreferences {
	/** How the active and the settings configurations relate (2: the same one). */
	void setConfigurationRelations(int status);
}
