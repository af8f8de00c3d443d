package fr.ac6.mcu.ide.registry;

import fr.ac6.mcu.ide.core.ITargetPart;

/**
 * Interface for provider of MCU IDE Eclipse add-on's
 * <fr.ac6.mcu.ide.projectnature> extension point.
 */
public interface IMCUIdeProjectNatureProvider {

	/**
	 * Returns the natures to add to a new project for the given target
	 * @param target the target of the project
	 * @return nature ids, empty when none applies
	 */
	public String[] getProjectNature(ITargetPart target);

}
