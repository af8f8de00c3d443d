package fr.ac6.mcu.ide.registry;

import java.util.Collection;

import org.eclipse.core.resources.IProject;

/**
 * Interface for provider of MCU IDE Eclipse add-on's
 * <fr.ac6.mcu.ide.projectstructure> extension point.
 */
public interface IMCUIdeProjectStructureProvider {

	/**
	 * Returns the folder paths that make up the structure of the given project.
	 *
	 * @param project the {@link IProject} to apply the project structure to
	 *
	 * @return a collection of folder paths
	 */
	public Collection<String> getProjectDirectories(IProject project);

}
