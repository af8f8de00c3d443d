// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core;

import java.util.Arrays;

import org.eclipse.cdt.managedbuilder.internal.core.CommonBuilder;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;

/**
 * The C and C++ natures (declared in plugin.xml): they mark a project and give it the C builder.
 */
public class CProjectNature implements IProjectNature {
	private IProject project;

	/**
	 * Adds the C builder (not run on auto-builds) to the build spec.
	 */
	public void configure() throws CoreException {
		IProjectDescription des = project.getDescription();
		for (ICommand c : des.getBuildSpec())
			if (c.getBuilderName().equals(CommonBuilder.ID))
				return;
		ICommand command = des.newCommand();
		command.setBuilderName(CommonBuilder.ID);
		command.setBuilding(IncrementalProjectBuilder.AUTO_BUILD, false);
		ICommand[] spec = Arrays.copyOf(des.getBuildSpec(), des.getBuildSpec().length + 1);
		spec[spec.length - 1] = command;
		des.setBuildSpec(spec);
		project.setDescription(des, null);
	}

	public void deconfigure() {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
