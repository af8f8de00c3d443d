// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

/**
 * An entry of a language setting (include path, macro...).
 */
public interface ICLanguageSettingEntry extends ICSettingEntry {
}
