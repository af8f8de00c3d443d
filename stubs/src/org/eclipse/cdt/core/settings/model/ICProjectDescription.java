// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;

/**
 * The settings of a C project: its configurations.
 */
public interface ICProjectDescription {
	ICConfigurationDescription[] getConfigurations();

	/** Adds the configuration of the given data to the description. */
	ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data);
}
