package fr.ac6.mcu.ide.core;

/**
 * The nature of the MCU projects on a multi-core MCU: one configuration per core
 */
public class MCUMultiCoreProjectNature extends MCUProjectNature {
}
