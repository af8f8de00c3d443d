package fr.ac6.mcu.ide.registry;

import fr.ac6.mcu.ide.engine.ILinkScriptGenerator;

import org.eclipse.core.resources.IProject;

/**
 * Interface for provider of MCU IDE Eclipse add-on's
 * <fr.ac6.mcu.ide.linkscriptgenerator> extension point.
 */
public interface IMCUIdeLinkScriptGeneratorProvider {

	/**
	 * Returns the linker script generator to use for the given project
	 * @param project the project being generated
	 * @return the generator
	 */
	public ILinkScriptGenerator getLinkScriptGenerator(IProject project);

}
