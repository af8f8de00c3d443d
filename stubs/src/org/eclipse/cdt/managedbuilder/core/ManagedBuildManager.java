// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectDescription;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The managed build: the tool chains and project types of the buildDefinitions extensions, and
 * the build information of the projects.
 */
public class ManagedBuildManager {
	private static Map<String, ToolChain> toolChains;
	private static Map<String, ProjectType> projectTypes;

	/**
	 * A project type and its extension configurations.
	 */
	private record ProjectType(String getId, String getName, List<Configuration> configurations) implements IProjectType {
	}

	private static synchronized void loadExtensions() {
		if (toolChains != null)
			return;
		toolChains = new HashMap<>();
		projectTypes = new HashMap<>();
		IConfigurationElement[] elements = Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.cdt.managedbuilder.core.buildDefinitions");
		for (IConfigurationElement e : elements)
			if (e.getName().equals("toolChain"))
				toolChains.put(e.getAttribute("id"), new ToolChain(e));
		for (IConfigurationElement e : elements)
			if (e.getName().equals("projectType")) {
				List<Configuration> configs = new ArrayList<>();
				for (IConfigurationElement c : e.getChildren("configuration"))
					configs.add(new Configuration(c, toolChains.get(c.getAttribute("toolChain"))));
				projectTypes.put(e.getAttribute("id"), new ProjectType(e.getAttribute("id"), e.getAttribute("name"), configs));
			}
	}

	public static IToolChain getExtensionToolChain(String id) {
		loadExtensions();
		return toolChains.get(id);
	}

	public static IProjectType getProjectType(String id) {
		loadExtensions();
		return projectTypes.get(id);
	}

	/**
	 * The configurations of the project type that use the tool chain.
	 */
	public static IConfiguration[] getExtensionConfigurations(IToolChain toolChain, IProjectType type) {
		List<IConfiguration> list = new ArrayList<>();
		if (type != null)
			for (Configuration c : ((ProjectType) type).configurations())
				if (toolChain != null && c.getToolChain().getId().equals(toolChain.getId()))
					list.add(c);
		return list.toArray(new IConfiguration[0]);
	}

	/**
	 * The extension configuration of this id, or null.
	 */
	public static IConfiguration getExtensionConfiguration(String id) {
		loadExtensions();
		for (ProjectType type : projectTypes.values())
			for (Configuration c : type.configurations())
				if (c.getId().equals(id))
					return c;
		return null;
	}

	/**
	 * An id for an object derived from the one of the given id: the id, a dot and the suffix (a
	 * random number when null).
	 */
	public static String calculateChildId(String superId, String suffix) {
		if (suffix == null)
			suffix = Integer.toString(new SecureRandom().nextInt(Integer.MAX_VALUE));
		return superId + "." + suffix;
	}

	/**
	 * The build information of the resource's project, or null if it is no managed C project.
	 */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		ProjectDescription des = (ProjectDescription) CoreModel.getDefault().getProjectDescription(resource.getProject());
		return des == null ? null : des.getManagedProject();
	}

	/**
	 * Writes the build information of the project.
	 *
	 * @return false if the project has none or it cannot be written
	 */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		ProjectDescription des = (ProjectDescription) CoreModel.getDefault().getProjectDescription(project);
		try {
			if (des == null)
				return false;
			des.save();
			return true;
		} catch (CoreException e) {
			Platform.getLog(ManagedBuildManager.class).log(e.getStatus());
			return false;
		}
	}

	/**
	 * Sets the value of the option (string or enumerated id) in the configuration.
	 *
	 * @return the option, or null if it takes no such value
	 */
	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String value) {
		// This sets the given option itself and ignores config and holder. CDT may create a child
		// option in the configuration's holder, return that, and notify listeners.
		try {
			option.setValue(value);
			return option;
		} catch (BuildException e) {
			return null;
		}
	}

	/**
	 * Sets the value of the string list option in the configuration.
	 */
	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String[] value) {
		((Option) option).setValue(value);
		return option;
	}

	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
		// A description that is not a Configuration throws ClassCastException here, where CDT
		// returns null.
		return (IConfiguration) cfgDes;
	}

	public static ICConfigurationDescription getDescriptionForConfiguration(IConfiguration cfg) {
		return (ICConfigurationDescription) cfg;
	}
}
