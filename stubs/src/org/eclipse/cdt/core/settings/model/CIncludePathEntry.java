// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

/**
 * An include path entry.
 */
public final class CIncludePathEntry extends ACSettingEntry implements ICIncludePathEntry {
	public CIncludePathEntry(String value, int flags) {
		super(INCLUDE_PATH, value, value, flags);
	}
}
