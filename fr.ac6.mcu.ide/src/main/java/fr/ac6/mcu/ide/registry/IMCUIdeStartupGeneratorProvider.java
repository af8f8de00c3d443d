package fr.ac6.mcu.ide.registry;

import fr.ac6.mcu.ide.engine.IStartupGenerator;

import org.eclipse.core.resources.IProject;

/**
 * Interface for provider of MCU IDE Eclipse add-on's
 * <fr.ac6.mcu.ide.startupgenerator> extension point.
 */
public interface IMCUIdeStartupGeneratorProvider {

	/**
	 * Returns the startup file generator to use for the given project
	 * @param project the project being generated
	 * @return the generator
	 */
	public IStartupGenerator getStartupGenerator(IProject project);

}
