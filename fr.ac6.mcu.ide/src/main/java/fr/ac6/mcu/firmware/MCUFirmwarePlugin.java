package fr.ac6.mcu.firmware;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;

/**
 * Looks up the firmware scripts: small XML files named &lt;target&gt;_&lt;library type&gt;.xml, shipped
 * in the plug-in's resources/firmwares folder. Only statics: this is no bundle activator.
 */
public class MCUFirmwarePlugin {

	private static final String FIRMWARE_SCRIPTS_DIRECTORY = "firmwares"; //$NON-NLS-1$

	private MCUFirmwarePlugin() {
	}

	/**
	 * Returns the shipped script of this name for the firmware version, or null when there is none.
	 *
	 * @param name the script name, e.g. "stm32f4_hal"
	 * @param version the script tag of the firmware, e.g. "v1270", or null
	 */
	public static FirmwareScript getFirmwareScript(String name, String version) {
		try {
			// Any failure, including a plug-in that is not started, is logged and gives null.
			return getFirmwareScriptFrom(new File(MCUIdePlugin.getResourceLocation(), FIRMWARE_SCRIPTS_DIRECTORY), name, version);
		} catch (Exception e) {
			MCUIdePlugin.log(e);
			return null;
		}
	}

	/**
	 * Returns the script &lt;name&gt;_&lt;version&gt;.xml of the folder, else &lt;name&gt;.xml, or null when
	 * neither exists or can be read.
	 */
	public static FirmwareScript getFirmwareScriptFrom(File directory, String name, String version) {
		// For example, "stm32f4_hal" and "v1270" give stm32f4_hal_v1270.xml. With a null version
		// the "_null" name is built, but the null check goes straight to the plain name.
		File script = new File(directory, name + "_" + version + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		if (version == null || !script.isFile()) {
			script = new File(directory, name + ".xml"); //$NON-NLS-1$
		}
		if (!script.isFile()) {
			return null;
		}
		try {
			// A file that exists but fails to parse is logged and treated like a missing one.
			return new FirmwareScript(script);
		} catch (Exception e) {
			MCUIdePlugin.log(e);
			return null;
		}
	}
}
