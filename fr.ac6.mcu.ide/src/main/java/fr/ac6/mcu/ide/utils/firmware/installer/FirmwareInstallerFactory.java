package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.ide.core.Firmware;

/**
 * Gives the installer of a library type.
 */
public class FirmwareInstallerFactory {

	public FirmwareInstaller getFirmwareInstaller(Firmware.Type libType) {
		// A new installer on each call, since an installer keeps its target, paths and file list
		// between calls.
		return new FirmwareInstaller(libType);
	}
}
