/*
 * earlyStartup hands straight to useActiveBuildConfiguration, which loads the marker file through
 * getDialogSettings and writes it back through storeSettings only after the preferences are
 * changed. Load and save failures are logged, not thrown.
 */
package fr.ac6.mcu.ide.startup;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionWorkspacePreferences;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.ui.IStartup;

/**
 * MCU IDE build configuration manager.
 * On the first startup (no stored setting yet), this manager changes the workspace
 * configuration relations of the project description preferences, then records
 * that it was done so that the change is applied only once.
 */
public class MCUBuildConfiguration implements IStartup {

	/**
	 * Only whether this key is present is tested; the stored value "true" is never read back.
	 */
	public static final String KEY = "activeBuildConf";

	@Override
	public void earlyStartup() {
		useActiveBuildConfiguration();
	}

	private void useActiveBuildConfiguration() {
		ICProjectDescriptionManager prjDescMgr = CCorePlugin.getDefault().getProjectDescriptionManager();
		// A null manager or null preferences skips the whole step without logging, and no marker
		// is written.
		if (prjDescMgr != null) {
			ICProjectDescriptionWorkspacePreferences prefs = prjDescMgr
					.getProjectDescriptionWorkspacePreferences(true);
			if (prefs != null) {
				DialogSettings dialogSettings = getDialogSettings();
				String stringValue = dialogSettings.get(KEY);
				// Null on first startup, and also whenever the file is missing or failed to load,
				// so the change is applied again next time.
				if (stringValue == null) {
					// configuration relations mode 2
					prefs.setConfigurationRelations(2);
					prjDescMgr.setProjectDescriptionWorkspacePreferences(prefs, false, new NullProgressMonitor());
					// The marker is put only after the preferences have been set.
					dialogSettings.put(KEY, "true");
					storeSettings(dialogSettings);
				}
			}
		}
	}

	private File getDialogSettingsFile() {
		File plugConfLoc = MCUIdePlugin.getPluginConfigurationLocation();
		// The file name comes from the class's simple name, giving MCUBuildConfiguration.xml.
		File settingsFile = new File(plugConfLoc, MCUBuildConfiguration.class.getSimpleName() + ".xml"); //$NON-NLS-1$

		return settingsFile;
	}

	private DialogSettings getDialogSettings() {
		DialogSettings settings = null;
		File settingsFile = getDialogSettingsFile();
		settings = new DialogSettings(MCUBuildConfiguration.class.getName());
		// If the file does not exist, the empty settings object is returned unchanged.
		if (settingsFile.exists()) {
			try {
				settings.load(settingsFile.getAbsolutePath());
				MCUIdePlugin.debugLog("fr.ac6.mcu.ide/build_configuration",
						String.format("Loaded build configuration for the indexer from '%s'",
								settingsFile.getAbsolutePath()));
			} catch (IOException e) {
				MCUIdePlugin.log(e);
			}
		}
		return settings;
	}

	@SuppressWarnings("all")
	private void storeSettings(DialogSettings dialogSettings) {

		if (dialogSettings != null) {

			File settingsFile = getDialogSettingsFile();

			try {
				dialogSettings.save(settingsFile.getAbsolutePath());
				MCUIdePlugin.debugLog("fr.ac6.mcu.ide/build_configuration",
						String.format("Saved build configuration for the indexer into '%s'",
								settingsFile.getAbsolutePath()));
			} catch (IOException e) {
				MCUIdePlugin.log(e);
			}
		}
	}
}
