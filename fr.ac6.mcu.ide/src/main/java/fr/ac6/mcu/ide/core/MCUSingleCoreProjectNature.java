package fr.ac6.mcu.ide.core;

/**
 * The nature of the MCU projects on a single-core MCU
 */
public class MCUSingleCoreProjectNature extends MCUProjectNature {
}
