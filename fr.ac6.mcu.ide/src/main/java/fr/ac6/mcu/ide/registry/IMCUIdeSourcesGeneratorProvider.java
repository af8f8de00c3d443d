package fr.ac6.mcu.ide.registry;

import fr.ac6.mcu.ide.engine.ISourcesGenerator;

import org.eclipse.core.resources.IProject;

/**
 * Interface for provider of MCU IDE Eclipse add-on's
 * <fr.ac6.mcu.ide.sourcesgenerator> extension point.
 */
public interface IMCUIdeSourcesGeneratorProvider {

	/**
	 * Returns the source files generator to use for the given project
	 * @param project the project being generated
	 * @return the generator
	 */
	public ISourcesGenerator getSourcesGenerator(IProject project);

}
