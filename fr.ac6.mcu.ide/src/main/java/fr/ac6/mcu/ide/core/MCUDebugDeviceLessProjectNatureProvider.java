/*
 * Returns the no-debug-device project nature id only for a non-generic board without a debug
 * device; any other target gets an empty array.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.registry.IMCUIdeProjectNatureProvider;

public class MCUDebugDeviceLessProjectNatureProvider implements IMCUIdeProjectNatureProvider {

    @Override
    public String[] getProjectNature(ITargetPart target) {
        if ((target instanceof Board) && (((Board) target).getDbgDEV() == null)
                && !((Board) target).isGeneric()) {
            return new String[] { "fr.ac6.mcu.ide.core.MCUNoDebugDeviceProjectNature" };
        }
        return new String[0];
    }
}
