// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

/**
 * An include path entry.
 */
public interface ICIncludePathEntry extends ICLanguageSettingEntry {
}
