package fr.ac6.mcu.ide.core;

/**
 * The nature of the firmware library projects
 */
public class MCUFirmwareProjectNature extends MCUProjectNature {
}
