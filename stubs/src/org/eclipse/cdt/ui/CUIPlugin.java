// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.ui;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The C user interface: its preferences.
 */
public class CUIPlugin {
	private static final CUIPlugin INSTANCE = new CUIPlugin();
	private final IPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.cdt.ui");

	public static CUIPlugin getDefault() {
		return INSTANCE;
	}

	public IPreferenceStore getPreferenceStore() {
		return store;
	}
}
