package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.core.Firmware;

/**
 * Gives the finder of a library type.
 */
public class FirmwareFinderFactory {

	public static FirmwareFinder createFirmwareFinder(Firmware.Type libType) {
		if (Firmware.Type.HAL_LIB.equals(libType))
			return new FirmwareHalFinder();
		// Every type other than HAL_LIB, null included, gets the standard peripheral finder.
		return new FirmwareStdPeriphFinder();
	}
}
