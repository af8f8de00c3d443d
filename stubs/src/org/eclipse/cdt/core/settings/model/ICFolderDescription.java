// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

/**
 * The settings of a folder of a configuration.
 */
public interface ICFolderDescription {
	ICLanguageSetting[] getLanguageSettings();
}
