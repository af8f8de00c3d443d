package fr.ac6.mcu.ide.process;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.build.BuildSetupUtilities;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Core;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.process.internal.ProjectUtilities;
import fr.ac6.mcu.ide.registry.IMCUIdeProjectNatureProvider;
import fr.ac6.mcu.ide.registry.MCUIdeRegistry;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.lang.reflect.InvocationTargetException;
import java.security.SecureRandom;
import java.util.Iterator;

import org.eclipse.cdt.core.templateengine.SharedDefaults;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * The operation that sets the build configuration settings accordingly to the user inputs
 */
public class SetConfigOperation implements IRunnableWithProgress {
	/**
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {

		// Get the managed build information (cross compiler prefix, path, etc.)
		String projectName = 
				(String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossProjectName"); //$NON-NLS-1$ //$NON-NLS-2$
		// All of the settings are read from properties stored by the SetConfigWizardPage page
		// under these keys.
		String prefix =  (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossCommandPrefix"); //$NON-NLS-1$ //$NON-NLS-2$
		String path =  (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossCommandPath"); //$NON-NLS-1$ //$NON-NLS-2$
		// Retrieve user selected MCU and Board
		String mcuName = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetMcu"); //$NON-NLS-1$ //$NON-NLS-2$
		String boardName = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetBoard"); //$NON-NLS-1$ //$NON-NLS-2$
		// Core and build exceptions reach the wizard as the cause of an InvocationTargetException.
		try {
			doRun(monitor, projectName, prefix, path, mcuName, boardName);
		} catch (CoreException e) {
			throw new InvocationTargetException(e);
		} catch (BuildException e) {
			throw new InvocationTargetException(e);
		}
		
	}

	public void doRun (IProgressMonitor monitor, String projectName, String prefix, String path, String mcuName, String boardName) throws InvocationTargetException, InterruptedException, CoreException, BuildException{
		// Add the build prefix locally by setting the CBS shared default
		// This will allow the CBS build definitions to use this additional property
		org.eclipse.cdt.core.templateengine.SharedDefaults.getInstance()
		.getSharedDefaultsMap().put("prefix", prefix); //$NON-NLS-1$
		org.eclipse.cdt.core.templateengine.SharedDefaults.getInstance()
		.updateShareDefaultsMap(SharedDefaults.getInstance().getSharedDefaultsMap());

		// Get the new project handle
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject (projectName);
		// Nothing is configured if the named project does not exist in the workspace.
		if (!project.exists()) {
			return;
		}
			
		// Check board & model exists, fall back to a dummy board for the MCU
		Board board = MCUIdeResources.getInstance().getBoardFromDb(boardName);
		Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);
		// An unknown board name with a known MCU gets an empty board tied to that MCU's id, so the
		// nature providers and symbols below still have a board to work with. With neither, the
		// operation stops with an error before anything is configured.
		if(board == null && mcu != null) {
			board = new Board();
			board.setMcuId(mcu.getId());
		}
		if (board == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBoard_Error_Text));

		// Get the managed build info
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		// Nothing is configured if the project has no managed build info.
		if (info == null) {
			return;
		}

		// Project type specific configuration settings (nature & build settings)
		monitor.subTask("Create new Ac6 MCU project ..."); //$NON-NLS-1$

		// Set the MCU project nature
		ProjectUtilities.setProjectNature(project, "fr.ac6.mcu.ide.core.MCUProjectNature"); //$NON-NLS-1$

		// Apply the natures of every registered provider
		Iterator<IMCUIdeProjectNatureProvider> it = MCUIdeRegistry.getInstance().getProjectNatureProviderSet().iterator();
		boolean isAddonProjectNature = false, isMulticoreProjectNature = false;
		while(it.hasNext()) {
			IMCUIdeProjectNatureProvider projectNatureProvider = it.next();
			// Any nature returned by any provider counts as an add-on and suppresses the default
			// single-core nature. Only the multi-core nature name switches the toolchain setup to
			// one configuration per core.
			for(String projectNatureName:projectNatureProvider.getProjectNature(board)) {
				ProjectUtilities.setProjectNature(project, projectNatureName);
				isAddonProjectNature = true; //one add-on has been found
				// specific cases - we need a specific toolchain setup
				if(projectNatureName.equals("fr.ac6.mcu.ide.core.MCUMultiCoreProjectNature")) { //$NON-NLS-1$
					isMulticoreProjectNature = true;
				}
			}
		}
		// set default Single Core Project Nature if no specific add-ons are available for target MCU
		if(!isAddonProjectNature) {
			ProjectUtilities.setProjectNature(project, "fr.ac6.mcu.ide.core.MCUSingleCoreProjectNature"); //$NON-NLS-1$
		}


		//Project toolchain setting (prefix, path, cflags, etc.)
		monitor.subTask("Setting up project toolchain ..."); //$NON-NLS-1$
		// The multi-core setup iterates over mcu.getListCores(), so it relies on the MCU having
		// been found.
		if(isMulticoreProjectNature) {
			doMulticoreSettings(info,prefix,path,mcu,board);
		}else {
			doSingleCoreSettings(info,prefix,path,mcu,board);
		}

		// Save the build info
		ManagedBuildManager.saveBuildInfo(project, true);

		// Add project "symbols" (i.e. Cortex-M target macros)
		monitor.subTask("Add the target symbols ..."); //$NON-NLS-1$
		BuildSetupUtilities.setSymbols(project, board.getSymbols());
		// Update projects view
		try {
			// The refresh makes the workspace pick up changes made on disk. A failure here is
			// printed and the rest of the setup is kept.
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e) {
			e.printStackTrace();
		}

	}	

	private void doMulticoreSettings(IManagedBuildInfo info, String prefix, String path, Mcu mcu, Board board) throws CoreException, BuildException {
		IConfiguration[] configs = info.getManagedProject().getConfigurations();
		for (IConfiguration config : configs) {
			boolean first = true;
			String originalName = config.getName();
			// This is the configuration id without its last dot-separated segment, so "a.b.c"
			// becomes "a.b". Clones are then given ids of the form "a.b.<random number>".
			String originalID = config.getId().substring(0, config.getId().lastIndexOf(".")); //$NON-NLS-1$
			for(Core core: mcu.getListCores() ) {
				// each configuration has to create in first place
				if(!first) { // we clone the preset config
					config = info.getManagedProject()
							.createConfigurationClone(config, originalID + "." + getNewID()); //$NON-NLS-1$
				}
				first = false;
				// add core to preset configuration name
				config.setName(originalName + "_" + core.getShortCoreName()); //$NON-NLS-1$
				setLinkerScript(config,core.getShortCoreName());
				setSettings(config, prefix, path, mcu, board, core);
			}
			
		}
	}

	private void doSingleCoreSettings(IManagedBuildInfo info, String prefix, String path, Mcu mcu, Board board) throws CoreException, BuildException{
		IConfiguration[] configs = info.getManagedProject().getConfigurations();
		for (IConfiguration config : configs) {
			setSettings(config, prefix, path, mcu, board);
		}

	}

	/**
	 * This returns a random non-negative id used as the last segment of a cloned configuration id.
	 * A negative draw has its sign flipped.
	 */
	private int getNewID() {
		SecureRandom random = new SecureRandom();
		int newId = random.nextInt();
		if(newId < 0) {
			newId = newId * -1;
		}
		return newId;
	}

	private void setLinkerScript(IConfiguration config, String coreName) {
		for( ITool tool : config.getToolChain().getTools() ) {
			// Every tool in the toolchain is pointed at a linker script specific to the core, such
			// as LinkerScript_X.ld at the project root.
			BuildSetupUtilities.setLinkerScript(config, tool, "${workspace_loc:/${ProjName}}/LinkerScript_" + coreName + ".ld"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void setSettings(IConfiguration config, String prefix, String path, Mcu mcu, Board board) throws CoreException, BuildException {
		setSettings(config, prefix, path, mcu, board, null);
	}

	/**
	 * A null core means single-core setup. The FPU then comes from the MCU, and no core or
	 * artifact-name setting is applied.
	 */
	private void setSettings(IConfiguration config,String prefix, String path, Mcu mcu, Board board, Core core) throws CoreException, BuildException {
		// Setting up toolchain
		BuildSetupUtilities.setPrefix(config, prefix);
		BuildSetupUtilities.setPath(config, path);
		BuildSetupUtilities.setMcu(config, mcu);

		if(core != null) { 
			BuildSetupUtilities.setFpu(config, core );
		}else {
			BuildSetupUtilities.setFpu(config, mcu );
		}
		BuildSetupUtilities.setBoard(config, board);
		if(core != null) { 
			BuildSetupUtilities.setCore(config, core );
		}
		BuildSetupUtilities.setInstructionSet(config);

		// Set the build artifact name & extension
		BuildSetupUtilities.setBuildArtefactExtension(config);

		if(core != null) {
			BuildSetupUtilities.setBuildArtefactName(config, core);
		}

		// Disable external scanner (CDT source reference parser)
		BuildSetupUtilities.setScannerDiscovery(config, false);

		// Setting up default dialects for gcc and g++
		BuildSetupUtilities.setDialect(config, MCUIdePlugin.getDefault().getPreferenceStore());

		// Setup build parallelism
		BuildSetupUtilities.setInfoParallelBuild(config, MCUIdePlugin.getDefault().getPreferenceStore());
	}
}
