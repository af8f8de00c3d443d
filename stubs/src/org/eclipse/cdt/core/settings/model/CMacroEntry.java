// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

/**
 * A macro (symbol) entry.
 */
public final class CMacroEntry extends ACSettingEntry implements ICLanguageSettingEntry {
	public CMacroEntry(String name, String value, int flags) {
		super(MACRO, name, value, flags);
	}
}
