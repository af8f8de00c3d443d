// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

import java.util.List;

/**
 * The settings entries of one language in a folder, by kind.
 */
public interface ICLanguageSetting {
	/** A copy of the entries of this kind. */
	List<ICLanguageSettingEntry> getSettingEntriesList(int kind);

	void setSettingEntries(int kind, List<ICLanguageSettingEntry> entries);
}
