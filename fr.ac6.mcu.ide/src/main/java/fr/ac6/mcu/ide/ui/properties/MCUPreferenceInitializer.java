/*
 * Registers default preference values by handing the plugin's preference store to the initDefaults
 * of three preference pages. The port page's initDefaults sets 49982 as the monitor socket port
 * default.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.MCUIdePlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * 
 * Class used to initialize default preference values.
 */
public class MCUPreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = MCUIdePlugin.getDefault().getPreferenceStore();

		MCUFirmwareInstallPreferencePage.initDefaults(store);
		MCUPortPowerMonitorPreferencePage.initDefaults(store);
		MCUCompilerOptionsPreferencePage.initDefaults(store);
	}

}
