package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.build.BuildSetupUtilities;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.utils.files.FileUtils;
import fr.ac6.mcu.utils.files.IFolderCopyMonitorAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Utilities for creating and setting up workspace projects.
 */
@SuppressWarnings("restriction")
public class ProjectUtilities {

	/**
	 * Enumeration of supported programming languages
	 */
	public enum ProjectLanguage {
		/**
		 * GNU C
		 */
		C,
		/**
		 * GNU C++
		 */
		CPP
	}

	/**
	 * Enumeration of supported project types
	 */
	public enum ProjectType {
		/**
		 * Executable project
		 */
		Executable,
		/**
		 * Library project
		 */
		Library
	}

	/**
	 * Sets the language of a user project
	 * @param currentProject the current project
	 * @param projectLanguage the {@link ProjectLanguage} to apply
	 * @throws CoreException
	 */
	public static void setProjectLanguage(IProject currentProject, ProjectLanguage projectLanguage) throws CoreException {

		// Only C and CPP are handled; any other value, including null, reaches the final branch
		// and is reported as an unsupported language. C is expressed by removing the C++ nature
		// rather than by adding a C nature, so the project's other natures are left as they are.
		if (ProjectLanguage.C.equals(projectLanguage)) {
			ProjectUtilities.setProjectNature(currentProject,
					BuildSetupUtilities.CPP_NATURE_ID,
					false);
		} else if (ProjectLanguage.CPP.equals(projectLanguage)) {
			ProjectUtilities.setProjectNature(currentProject,
					BuildSetupUtilities.CPP_NATURE_ID,
					true);
		} else {
			// String.format renders a null language as "null" in the message, so a null argument
			// still yields a readable error instead of a NullPointerException.
			throw new CoreException(new Status(IStatus.ERROR,
					MCUIdePlugin.getUniqueIdentifier(),
					String.format(UiMessages.BuildSetup_NonSupportedLanguage_Error_Text, projectLanguage)));
		}
	}

	/**
	 * Adds a Nature to a project
	 * @param project the project
	 * @param projectNatureId the nature id to add to the project
	 * @throws CoreException
	 */
	public static void setProjectNature(IProject project,
			String projectNatureId) throws CoreException {
		// The public overload can only add a nature; removal stays private and is reached through
		// setProjectLanguage.
		setProjectNature(project, projectNatureId, true);
	}

	/**
	 * Adds or remove a Nature to a project
	 * @param project the project
	 * @param projectNature the nature id to add to or remove from the project
	 * @param addMode true to add the project nature, false to remove it
	 * @throws CoreException
	 */
	private static void setProjectNature(IProject project,
			String projectNature,
			boolean addMode) throws CoreException {

		// Both checks run before the description is read, so a null project or a null or empty
		// nature id fails with a CoreException and nothing in the project changes.
		if (project == null) {
			throw new CoreException(new Status(IStatus.ERROR,
					MCUIdePlugin.getUniqueIdentifier(),
					UiMessages.BuildSetup_NullProject_Error_Text));
		}

		if ((projectNature == null) || projectNature.isEmpty()) {
			throw new CoreException(new Status(IStatus.ERROR,
					MCUIdePlugin.getUniqueIdentifier(),
					UiMessages.BuildSetup_InvalidProjectNature_Error_Text));
		}

		try {
			// get project nature descriptions and project nature identifiers of these
			IProjectDescription description = project.getDescription();
			String[] natures = description.getNatureIds();

			// add or remove the requested nature identifier
			String[] newNatures;
			if (addMode) {
				// Adding does not check for duplicates: a nature that is already present is
				// appended again. The workspace nature-set validation below then decides whether
				// the result is applied.
				newNatures = new String[natures.length + 1];
				System.arraycopy(natures, 0, newNatures, 0, natures.length);
				newNatures[natures.length] = projectNature;
			} else {
				// Removing a nature that is absent gives a copy with the same entries, which is
				// then validated and written back unchanged.
				newNatures = removeElement(natures, projectNature);
			}

			// if correct set of natures, then update them in the project description
			final IStatus status = ResourcesPlugin.getWorkspace().validateNatureSet(newNatures);
			// When the new set fails validation, for example because of a missing prerequisite or
			// a conflict, the method returns without applying it and without reporting anything,
			// so callers cannot tell an applied change from a skipped one.
			if (status.getCode() == IStatus.OK) {
				// update the description
				description.setNatureIds(newNatures);

				// apply the updated description to the project
				project.setDescription(description, null);

			}
		} catch (final CoreException e) {
			// Rethrowing unchanged makes this try block behave exactly as if it were absent.
			throw e;
		}
	}

	/**
	 * Removes every occurrence of an element from an array of string
	 * @param input the initial array of string
	 * @param toRemove the string to find then remove in the array
	 * @return a new array of string without the requested element
	 */
	private static String[] removeElement(String[] input, String toRemove) {
		ArrayList<String> result = new ArrayList<String>();
		for (String item : input) {
			// Comparing with toRemove.equals(item) keeps null entries in the input without
			// throwing; toRemove itself is non-null because the caller has already rejected null.
			if (!toRemove.equals(item)) {
				result.add(item);
			}
		}
		String[] output = new String[result.size()];
		return result.toArray(output);
	}

	/**
	 * Returns a project for project id as string. If the parameter 'create' has 'true', the
	 * project will be created in the workspace (actually project path maybe set to default
	 * location)
	 *
	 * @param sProjectName the project name
	 * @param pm the progress monitor
	 * @param create true to create the project if it doesn't exist
	 * @return corresponding IProject instance, or null if it doesn't exist and isn't created
	 * @throws CoreException
	 */
	public static IProject getProject(String sProjectName,
			IProgressMonitor pm,
			boolean create) throws CoreException {
		IProject res = null;

		// getProject returns a handle whether or not the project exists, so exists() must be
		// checked before the handle is used.
		res = ResourcesPlugin.getWorkspace().getRoot().getProject(sProjectName);

		if (!res.exists()) {
			// if the project doesn't exist, create it
			if (!create) {
				// With create false, a missing project gives null, but an existing closed project
				// is still opened below.
				return null;
			}

			res.create(pm);
		}

		if (!res.isOpen()) {
			// Opening is needed because description and resource operations fail on a closed
			// project.
			res.open(pm);
		}

		return res;
	}

	/**
	 * Converts the project into a CDT project and creates its managed build
	 * configurations from the cross library project type
	 *
	 * @param project the project to convert
	 * @param pm the progress monitor
	 * @return the CDT project
	 * @throws CoreException
	 */
	public static IProject convertToCDTProject(IProject project,
			IProgressMonitor pm) throws CoreException {

		// The returned handle is the one the rest of this method configures; the project
		// description is read from the input project.
		IProject cproject = CCorePlugin.getDefault().createCDTProject(project.getDescription(),
				project,
				pm);

		ICProjectDescriptionManager mngr = CoreModel.getDefault().getProjectDescriptionManager();
		ICProjectDescription des = mngr.createProjectDescription(cproject, false);
		ManagedProject mProj = new ManagedProject(des);

		IToolChain tc = ManagedBuildManager
				.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base");

		IConfiguration[] cfs = ManagedBuildManager.getExtensionConfigurations(
				tc,
				ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.lib"));
		// Keying a TreeMap by name makes configurations be created in alphabetical order. Two
		// extension configurations with the same name keep only the last one put into the map.
		TreeMap<String, IConfiguration> treeCfs = new TreeMap<String, IConfiguration>();
		for (IConfiguration icf : cfs) {
			treeCfs.put(icf.getName(), icf);
		}

		// This counter is never read.
		int i = 0;

		for (String name : treeCfs.keySet()) {
			IConfiguration icf = treeCfs.get(name);
			// Only concrete Configuration instances can be cloned through the internal
			// constructor; any other IConfiguration is skipped silently.
			if (icf instanceof Configuration) {
				Configuration cf = (Configuration) icf;
				// Deriving a child id from the extension id gives each project configuration its
				// own id while still pointing back to its parent.
				String id = ManagedBuildManager.calculateChildId(cf.getId(), null);
				Configuration config = new Configuration(mProj,
						cf,
						id,
						false,
						true);
				ICConfigurationDescription cfgDes;
				cfgDes = des.createConfiguration("org.eclipse.cdt.managedbuilder.core.configurationDataProvider",
						config.getConfigurationData());
				// The CDT description has to be linked before exportArtifactInfo, which publishes
				// build data through that description.
				config.setConfigurationDescription(cfgDes);
				config.exportArtifactInfo();

				IBuilder bld = config.getEditableBuilder();
				if (bld != null) {
					bld.setManagedBuildOn(true);
				}

				// The name and artifact are set after cloning so that the configuration shows the
				// extension's name and builds an artifact named after the project.
				config.setName(icf.getName());
				config.setArtifactName(cproject.getName());
			}
		}

		// Nothing is persisted until this call; an exception earlier in the method leaves the
		// project without these configurations.
		mngr.setProjectDescription(cproject, des);

		return cproject;

	}

	/**
	 * Imports a firmware folder as a project into the current workspace.
	 * An already existing project with the folder's name is returned as is.
	 *
	 * @param firmwareLocation path of the firmware folder
	 * @param monitor the progress monitor
	 * @return corresponding IProject instance, or null on failure
	 */
	public static IProject createExternalFirmwareProject(String firmwareLocation,
			IProgressMonitor monitor) {

		File firmwareFile = null;

		// A null or empty location leaves firmwareFile null and is handled by the check below.
		if (!((firmwareLocation == null) || firmwareLocation.isEmpty())) {
			firmwareFile = new File(firmwareLocation);
		}

		if ((firmwareFile == null) || !firmwareFile.exists() || !firmwareFile.isDirectory()) {
			return null;
		}

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		// The project name is the folder's last path segment, so two firmware folders with the
		// same name map to the same project.
		IProject project = root.getProject(firmwareFile.getName());

		// Only a new project is populated; an existing one is returned without copying, even if
		// its content differs from the folder.
		if (!project.exists()) {
			try {
				monitor.beginTask("Importing firmware into workspace (please wait...)",
						IProgressMonitor.UNKNOWN);

				// create empty project so it can be opened
				project.create(new SubProgressMonitor(monitor,
						IProgressMonitor.UNKNOWN));

				// open project
				project.open(new SubProgressMonitor(monitor,
						IProgressMonitor.UNKNOWN));

				// push firmware into project
				final IProgressMonitor pm = monitor;
				// The nature is added while the project is open, since changing the description of
				// a closed project fails.
				ProjectUtilities.setProjectNature(project,
						"fr.ac6.mcu.ide.core.MCUFirmwareProjectNature");
				FileUtils.copyContentFolderInto(firmwareFile,
						new File(project.getLocation().toOSString()),
						new IFolderCopyMonitorAdapter() {
							@Override
							public void worked() {
								pm.worked(1);
							}

							@Override
							public void startTask(File sourceDirectory,
									long sourceFileCount) {
								// A file count above Integer.MAX_VALUE wraps when converted with
								// intValue.
								pm.beginTask(String.format(UiMessages.TargetLibrariesManager_FirmwareCopyTask_StartMonitor_Text,
										sourceDirectory.getName()),
										new Long(sourceFileCount).intValue());
							}

							@Override
							public boolean isCanceled() {
								// The copy can never be cancelled from the monitor.
								return false;
							}

							@Override
							public void endTask() {
								pm.done();
							}
						});
				// IResource.DEPTH_INFINITE makes the whole copied tree visible to the workspace.
				project.refreshLocal(IResource.DEPTH_INFINITE,
						new SubProgressMonitor(monitor,
								IProgressMonitor.UNKNOWN));

				// close project
				project.close(new SubProgressMonitor(monitor,
						IProgressMonitor.UNKNOWN));

				monitor.done();

			} catch (CoreException | IOException e) {
				// Failures are logged and the caller sees null. A project created before the
				// failure is removed from the workspace (its files stay on disk), so a later call
				// imports the folder again.
				MCUIdePlugin.log(e);
				try {
					project.delete(false, true, null);
				} catch (CoreException e1) {
					MCUIdePlugin.log(e1);
				}
				return null;
			}

		}

		return project;
	}

}
