// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.model;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionWorkspacePreferences;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The descriptions of the C projects: read from their .cproject file on first use, kept until
 * the project is closed or deleted, written when set.
 */
public class CoreModel implements ICProjectDescriptionManager {
	private static final CoreModel INSTANCE = new CoreModel();
	private static final String RELATIONS = "configurationRelations";
	private final Map<IProject, ProjectDescription> descriptions = new HashMap<>();

	private CoreModel() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> {
			synchronized (this) {
				descriptions.remove(event.getResource());
			}
		}, IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
	}

	public static CoreModel getDefault() {
		return INSTANCE;
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return this;
	}

	/**
	 * The description of the project, or null if it is no C project.
	 */
	public ICProjectDescription getProjectDescription(IProject project) {
		return getProjectDescription(project, true);
	}

	/**
	 * The description of the project, or null if it is no C project. Changes made to it are kept;
	 * setProjectDescription writes them.
	 */
	public synchronized ICProjectDescription getProjectDescription(IProject project, boolean write) {
		// write is ignored here: the same cached description comes back either way, and changes
		// show at once. CDT gives a read-only one for false and a writable copy for true.
		ProjectDescription des = descriptions.get(project);
		if (des == null && (des = ProjectDescription.load(project)) != null)
			descriptions.put(project, des);
		return des;
	}

	public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) {
		ICProjectDescription des = loadIfExists ? getProjectDescription(project) : null;
		return des != null ? des : new ProjectDescription(project);
	}

	public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
		setProjectDescription(project, des, false, null);
	}

	/**
	 * Makes the description the project's one and writes it.
	 */
	public synchronized void setProjectDescription(IProject project, ICProjectDescription des, boolean force,
			IProgressMonitor monitor) throws CoreException {
		descriptions.put(project, (ProjectDescription) des);
		((ProjectDescription) des).save();
	}

	public ICProjectDescriptionWorkspacePreferences getProjectDescriptionWorkspacePreferences(boolean write) {
		return new WorkspacePreferences(InstanceScope.INSTANCE.getNode("org.eclipse.cdt.core").getInt(RELATIONS, 1));
	}

	public void setProjectDescriptionWorkspacePreferences(ICProjectDescriptionWorkspacePreferences prefs,
			boolean updateProjects, IProgressMonitor monitor) {
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode("org.eclipse.cdt.core");
		node.putInt(RELATIONS, ((WorkspacePreferences) prefs).relations);
		try {
			node.flush();
		} catch (BackingStoreException e) {
			// kept in memory for this session
		}
	}

	private static class WorkspacePreferences implements ICProjectDescriptionWorkspacePreferences {
		int relations;

		WorkspacePreferences(int relations) {
			this.relations = relations;
		}

		public void setConfigurationRelations(int status) {
			relations = status;
		}
	}
}
