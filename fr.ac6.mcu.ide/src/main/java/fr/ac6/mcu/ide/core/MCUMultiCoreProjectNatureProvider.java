package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.registry.IMCUIdeProjectNatureProvider;

/**
 * A single-core target gets an empty array rather than null, so no nature is added.
 */
public class MCUMultiCoreProjectNatureProvider implements IMCUIdeProjectNatureProvider {

	@Override
	public String[] getProjectNature(ITargetPart target) {
		// A target on a multi-core MCU gets the multi-core nature, which sets one configuration
		// per core up.
		if (target.isMultiCore()) {
			return new String[] { "fr.ac6.mcu.ide.core.MCUMultiCoreProjectNature" }; //$NON-NLS-1$
		}
		return new String[0];
	}
}
