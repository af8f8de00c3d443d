// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model.extension;

/**
 * The data a configuration description is created from.
 */
public interface CConfigurationData {
}
