package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.core.Firmware;

/**
 * A class which allows to obtain the local directory of the HAL library for a target object.
 * The HAL release is a zip unpacking to one root directory as the standard peripheral library
 * is, so it is found the same way.
 */
public class FirmwareHalFinder extends FirmwareStdPeriphFinder {

	public FirmwareHalFinder() {
		// Replaces the STD_PERIPH_LIB type the superclass constructor set.
		libType = Firmware.Type.HAL_LIB;
	}
}
