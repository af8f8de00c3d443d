// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * The C core: C projects, their descriptions and the build variables.
 */
public class CCorePlugin implements ICdtVariableManager {
	/** The C nature, declared in plugin.xml. */
	private static final String C_NATURE_ID = "org.eclipse.cdt.core.cnature";
	private static final CCorePlugin INSTANCE = new CCorePlugin();
	/** An innermost ${name} or ${name:argument} */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^${}:]*)(?::([^${}]*))?\\}");

	public static CCorePlugin getDefault() {
		return INSTANCE;
	}

	/**
	 * Creates (if needed) and opens the project, and gives it the C nature.
	 */
	public IProject createCDTProject(IProjectDescription description, IProject project, IProgressMonitor monitor)
			throws CoreException {
		if (!project.exists())
			project.create(description, monitor);
		if (!project.isOpen())
			project.open(monitor);
		if (!project.hasNature(C_NATURE_ID)) {
			IProjectDescription des = project.getDescription();
			String[] natures = des.getNatureIds();
			String[] newNatures = new String[natures.length + 1];
			System.arraycopy(natures, 0, newNatures, 1, natures.length);
			newNatures[0] = C_NATURE_ID;
			des.setNatureIds(newNatures);
			project.setDescription(des, monitor);
		}
		return project;
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		return CoreModel.getDefault().getProjectDescription(project);
	}

	public void setProjectDescription(IProject project, ICProjectDescription des, boolean force, IProgressMonitor monitor)
			throws CoreException {
		CoreModel.getDefault().setProjectDescription(project, des, force, monitor);
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return CoreModel.getDefault();
	}

	public ICdtVariableManager getCdtVariableManager() {
		return this;
	}

	/**
	 * Resolves the ${...} variables, innermost first: ProjName and ConfigName of the configuration,
	 * then the workspace string variables; any other becomes nonexistentMacrosValue.
	 */
	public String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter,
			ICConfigurationDescription cfg) throws CdtVariableException {
		// Unlike CDT, this stub ignores listDelimiter, which CDT uses to join list-valued
		// variables. It also takes only ProjName and ConfigName from the configuration, whereas
		// CDT resolves its other build macros as well, such as ProjDirPath.
		IConfiguration config = ManagedBuildManager.getConfigurationForDescription(cfg);
		IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
		Matcher m;
		while ((m = VARIABLE.matcher(value)).find()) {
			String name = m.group(1);
			String result = nonexistentMacrosValue;
			IValueVariable valueVariable = manager.getValueVariable(name);
			IDynamicVariable dynamicVariable = manager.getDynamicVariable(name);
			try {
				if (name.equals("ProjName"))
					result = config.getManagedProject().getOwner().getName();
				else if (name.equals("ConfigName"))
					result = config.getName();
				else if (valueVariable != null)
					result = valueVariable.getValue();
				else if (dynamicVariable != null)
					result = dynamicVariable.getValue(m.group(2));
			} catch (CoreException e) {
				throw new CdtVariableException(e.getStatus());
			}
			value = value.substring(0, m.start()) + result + value.substring(m.end());
		}
		return value;
	}
}
