package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.registry.IMCUIdeLinkScriptGeneratorProvider;
import fr.ac6.mcu.ide.registry.MCUIdeRegistry;

import org.eclipse.core.resources.IProject;

/**
 * Gives the linker script generator of a project
 */
public class MCULinkerScriptGeneratorFactory {

	/**
	 * @return the generator of the first fr.ac6.mcu.ide.linkscriptgenerator provider that gives
	 *         one for the project, else the {@link MCULinkScriptGenerator} of the project
	 */
	public static ILinkScriptGenerator createLinkerScriptGenerator(IProject project) {
		// Providers are asked in the registry set's iteration order. The first non-null generator
		// is returned, so providers after it are never asked.
		for (IMCUIdeLinkScriptGeneratorProvider provider : MCUIdeRegistry.getInstance().getLinkScriptProviderProviderSet()) {
			ILinkScriptGenerator generator = provider.getLinkScriptGenerator(project);
			if (generator != null) {
				return generator;
			}
		}
		return new MCULinkScriptGenerator(project);
	}
}
