package fr.ac6.mcu.ide.core;

/**
 * The nature of the MCU projects on a board without debug device
 */
public class MCUNoDebugDeviceProjectNature extends MCUProjectNature {
}
