// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IProject;

/**
 * The managed-build view of a project description: its configurations and the default one.
 */
public class ManagedProject implements IManagedProject, IManagedBuildInfo {
	final ProjectDescription description;

	public ManagedProject(ICProjectDescription des) {
		description = (ProjectDescription) des;
		description.managedProject = this;
	}

	public IProject getOwner() {
		return description.project;
	}

	public IConfiguration[] getConfigurations() {
		return description.configurations.toArray(new IConfiguration[0]);
	}

	public IConfiguration createConfigurationClone(IConfiguration parent, String id) {
		Configuration config = new Configuration(this, (Configuration) parent, id, true, false);
		description.configurations.add(config);
		return config;
	}

	public IManagedProject getManagedProject() {
		return this;
	}

	/**
	 * The configuration named as default, else the first one.
	 */
	public IConfiguration getDefaultConfiguration() {
		for (Configuration c : description.configurations)
			if (c.getName().equals(description.defaultName))
				return c;
		return description.configurations.isEmpty() ? null : description.configurations.get(0);
	}

	/**
	 * This stub always returns true and keeps the name even when no configuration has it, unlike
	 * CDT's ManagedBuildInfo, which returns false for a name it cannot find.
	 */
	public boolean setDefaultConfiguration(String name) {
		description.defaultName = name;
		return true;
	}

	public String getBuildArtifactExtension() {
		IConfiguration config = getDefaultConfiguration();
		return config == null ? null : config.getArtifactExtension();
	}
}
