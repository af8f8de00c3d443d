package fr.ac6.mcu.ide.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The nature of the MCU projects; it only marks them
 */
public class MCUProjectNature implements IProjectNature {

	private IProject project;

	/**
	 * Adding or removing this nature touches no builders or project files.
	 */
	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
