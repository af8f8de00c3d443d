/*
 * Sets up a newly created MCU project from the choices stored by two project wizard pages. `run`
 * reads those page properties, and `doRun` does the work in order: it creates the folder layout,
 * imports firmware, adds custom board files, and then either populates firmware libraries or
 * generates a bare minimal project. In the populated case it also sets preprocessor symbols,
 * generates the minimal sources and linker script, registers source folders and sets exclusions,
 * the indexer and a refresh. The folder layout comes from the first registry provider that returns
 * directories; otherwise it is one folder per MCU core, or a flat src/inc/startup set. Source
 * folders are registered as CDT source entries only in configurations whose core option matches
 * the folder, or in all configurations when the folder belongs to no core. The `listCores` field
 * carries the MCU's cores from `createProjectDefaultStructure` to the multicore layout method.
 */
package fr.ac6.mcu.ide.process;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.build.BuildSetupUtilities;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Core;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.engine.CustomBoardGenerator;
import fr.ac6.mcu.ide.engine.MCULinkerScriptGeneratorFactory;
import fr.ac6.mcu.ide.engine.MinimalProjectGenerator;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.process.internal.ProjectUtilities;
import fr.ac6.mcu.ide.registry.IMCUIdeProjectStructureProvider;
import fr.ac6.mcu.ide.registry.MCUIdeRegistry;
import fr.ac6.mcu.ide.ui.wizards.SetProjectStructureWizardPageAbstract;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.WriteAccessException;
import org.eclipse.cdt.internal.core.pdom.indexer.IndexerPreferences;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Runs as a wizard operation; its only state is the core list read while the folder layout is
 * created.
 */
public class SetProjectStructureOperation implements IRunnableWithProgress {

	/**
	 * These folder names are used at the project root for a single-core project and inside each
	 * core folder for a multicore project.
	 */
	public static final String SOURCES_DIR = "src";
	public static final String INCLUDES_DIR = "inc";
	public static final String STARTUP_DIR = "startup";

	/**
	 * Removed from the project only for an empty project with startup excluded and no library
	 * type.
	 */
	private static String SYSMEM_FILE = "sysmem.c";

	/**
	 * Matching uses `endsWith`, so it is case-sensitive; that is why both ".s" and ".S" are
	 * listed, and a name like "main.C" is not recognised.
	 */
	public final static String EXT_SOURCE_C_FILE = ".c"; //$NON-NLS-1$
	public final static String EXT_SOURCE_CPP_FILE = ".cpp"; //$NON-NLS-1$
	public final static String EXT_SOURCE_STARTUP_FILE = ".s"; //$NON-NLS-1$
	public final static String EXT_SOURCE_STARTUP_FILE_UPPER_CASE = ".S"; //$NON-NLS-1$

	/**
	 * Assigned only when an MCU is known; `createMulticoreProjectDefaultStructure` iterates it, so
	 * it must be filled before that method runs.
	 */
	private ArrayList<Core> listCores = null;

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		// Every value is cast to `String`, so each page property must have been stored as text.
		String projectName 	= (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossProjectName");
		String prefix 		= (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossCommandPrefix");
		String mcuName  	= (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetMcu");
		String boardName 	= (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetBoard");

		// These flags are compared as the text "true" or "false"; `doRun` calls `equals` directly
		// on `emptyPrj` and `firmImport`, so those two must be non-null.
		String emptyPrj 		= (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "empty");
		String noStartup 		= (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "without_startup");
		String firmImport 		= (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "firmware_import");
		String driverLoc 		= (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "driver");
		String libTypeStr    	= (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "lib_type");

		// `libType` may be null; the empty-project branch checks for that.
		Firmware.Type libType = Firmware.Type.fromString(libTypeStr);

		// Driver and utility names are colon-separated lists that are later merged into one list
		// of additional components.
		String listDrivers 		= (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "list_drivers");
		String listUtilities 	= (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "list_utilities");
		String firmwareLoc 		= (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "firmwareLoc");

		// A CoreException reaches the wizard as the cause of an InvocationTargetException.
		try {
			doRun(monitor, projectName, prefix, mcuName, boardName, emptyPrj, noStartup, firmImport, driverLoc, libType,
					listDrivers, listUtilities, firmwareLoc);
		} catch (CoreException e) {
			throw new InvocationTargetException(e);
		}
	}

	/**
	 * Takes every wizard choice as a parameter, so the steps can run without reading page
	 * properties. It returns without changes when no project with that name exists in the
	 * workspace.
	 */
	public void doRun(IProgressMonitor monitor, String projectName, String prefix, String mcuName, String boardName,
			String emptyPrj, String noStartup, String firmImport, String driverLoc, Firmware.Type libType, String listDrivers,
			String listUtilities, String firmwareLoc) throws InvocationTargetException, InterruptedException, CoreException {

		Board board = MCUIdeResources.getInstance().getBoardFromDb(boardName);

		Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);

		// An unknown board with a known MCU gets a new `Board` that carries only the MCU id, so
		// later steps still resolve the MCU.
		if (board == null && mcu != null) {

			board = new Board();
			board.setMcuId(mcu.getId());
		}

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!project.exists())
			return;

		// Folders are created before any population so that generators and source entries have
		// their targets.
		createProjectDefaultStructure(project, mcu, monitor);

		ArrayList<String> listAdditionals = new ArrayList<String>();

		// The list is split only when it contains a colon, so a single name without a colon adds
		// nothing. For example, "a:b" gives [a, b], and "a:" gives [a], because `String.split`
		// drops trailing empty strings.
		if (listDrivers != null && listDrivers.contains(":")) {

			List<String> listAddDrivers = Arrays.asList(listDrivers.split(":"));
			if (listAddDrivers != null)
				listAdditionals.addAll(listAddDrivers);
		}

		if (listUtilities != null && listUtilities.contains(":")) {

			List<String> listAddUtilities = Arrays.asList(listUtilities.split(":"));
			if (listAddUtilities != null)
				listAdditionals.addAll(listAddUtilities);
		}

		// The firmware is imported as a separate external project before population, which may
		// rely on it.
		if (firmImport.equals("true")) //$NON-NLS-1$

			ProjectUtilities.createExternalFirmwareProject(firmwareLoc, monitor);

		if (!board.isGeneric()) {

			new CustomBoardGenerator(board, MCUIdeProjectTargetPartsManager.BoardUsageType.NEW_PRJ_SETUP).addCustomBoardToProject(project);
		}

		// Non-empty project: the libraries are populated, then the symbols, minimal sources,
		// linker script, source entries and exclusions are set.
		if (emptyPrj.equals("false")) { //$NON-NLS-1$

			FirmwarePopulateEngine engine = new FirmwarePopulateEngine(project, board, libType, listAdditionals, prefix);

			// `valueOf` throws on a null or unknown name. Only STATIC and PROJECT trigger
			// population. In both cases an empty firmware location is passed as null, so ""
			// becomes null.
			if (SetProjectStructureWizardPageAbstract.DriverLocationType.STATIC.equals(SetProjectStructureWizardPageAbstract.DriverLocationType.valueOf(driverLoc))) {

				engine.doRelyingOnStaticLibraryMode(monitor, firmwareLoc == null ? null : firmwareLoc.isEmpty() ? null : firmwareLoc,
						ProjectUtilities.ProjectType.Executable);
			}
			else if (SetProjectStructureWizardPageAbstract.DriverLocationType.PROJECT.equals(SetProjectStructureWizardPageAbstract.DriverLocationType.valueOf(driverLoc))) {

				engine.doRelyingOnInProjectLibraryMode(monitor, firmwareLoc == null ? null : firmwareLoc.isEmpty() ? null : firmwareLoc,
						ProjectUtilities.ProjectType.Executable);
			}

			// When the engine reports a library project, it gets the same symbols and exclusions
			// as the main project, plus a refresh; the indexer mode goes to it instead of the main
			// project.
			IProject libProj = engine.getLibProject();

			List<String> symbolList = new ArrayList<String>();

			// The symbol list holds the firmware's own symbols, when a firmware is found for the
			// board and library type, followed by the library type's build symbol.
			Firmware fw = FirmwareUtilities.getFirmware(board, libType);
			
			if(fw!=null)
			{	
				symbolList.addAll(fw.getSymbols());
			}
			
			symbolList.add(libType.getBuildSymbol());

			BuildSetupUtilities.setSymbols(project, symbolList);

			if (libProj != null) {

				BuildSetupUtilities.setSymbols(libProj, symbolList);
			}
			// The engine's extra symbols are applied in a second, separate `setSymbols` call after
			// the firmware symbols.
			BuildSetupUtilities.setSymbols(project, engine.getExtraSymbolList());

			if (libProj != null) {

				BuildSetupUtilities.setSymbols(libProj, engine.getExtraSymbolList());
			}

			// Custom boards get their own minimal sources and no linker script generation here.
			// Other boards get incomplete-firmware minimal sources only when the engine's firmware
			// is not native.
			if (board.isCustom()) {

				MinimalProjectGenerator.generateCustomMinimal(project, board);
				
			}
			else {

				if (!engine.isNativeFirmware()) {
					
					MinimalProjectGenerator.generateIncompletFirwareMinimal(project, board);
				}

				IFile fileLD = project.getFile("LinkerScript.ld"); //$NON-NLS-1$

				// A `LinkerScript.ld` already at the project root is kept; a new one is generated
				// only when it is absent.
				if (!fileLD.exists()) {

					MCULinkerScriptGeneratorFactory.createLinkerScriptGenerator(project).generate(board);
				}
			}

			// Every top-level folder that holds C, C++ or assembly files on disk becomes a source
			// entry. A failure on one folder is printed and the loop moves on to the next folder.
			for (IFolder ifolder : getListSourceFolder(project)) {

				try {

					setSourceEntries(monitor, project, ifolder);
				}
				catch (WriteAccessException e) {
					
					e.printStackTrace();
				}
				catch (CoreException e) {
					
					e.printStackTrace();
				}
				catch (BuildException e) {
					
					e.printStackTrace();
				}
			}

			try {

				// `getExclude` returns a map keyed by project. It is evaluated once for the main
				// project and again for the library project when there is one.
				BuildSetupUtilities.setExcludedPath(project, engine.getExclude(project, libProj != null ? libProj : project).get(project));

				if (libProj != null) BuildSetupUtilities.setExcludedPath(libProj, engine.getExclude(project, libProj != null ? libProj : project).get(libProj));

				BuildSetupUtilities.setIndexerMode(libProj != null ? libProj : project, IndexerPreferences.SCOPE_PROJECT_PRIVATE);

				// The refresh makes the workspace see files written to disk during population and
				// generation.
				project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				if (libProj != null) libProj.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());

			}
			catch (CoreException e) {

				e.printStackTrace();
			}

		}
		else {

			// Empty project: minimal sources are generated unless startup is explicitly excluded.
			// When startup is excluded and there is no library type, `sysmem.c` is removed.
			if (noStartup == null || noStartup.equals("false")) { //$NON-NLS-1$

				MinimalProjectGenerator.generateMinimal(project, board);
			}
			else {

				if (libType == null || libType.toString().isEmpty()) {

					FileUtils.removeFileInProject(project, SYSMEM_FILE);
				}
			}

		}

	}

	/**
	 * Parent folders are created first, because creating a folder fails if its parent is missing.
	 * For example, "CM4/src" creates "CM4" and then "CM4/src". Errors are printed, not propagated.
	 */
	private void createProjectFolder(IProject project, IFolder ifolder, IProgressMonitor monitor) {
		try {
			if (ifolder.getParent() != null && ifolder.getParent() instanceof IFolder) {

				createProjectFolder(project, (IFolder) ifolder.getParent(), monitor);

			}

			if (!ifolder.exists()) {

				ifolder.create(true, true, monitor);
			}
		}
		catch (CoreException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Picks the folder layout: registry providers first, then the MCU's core list.
	 */
	private void createProjectDefaultStructure(IProject project, Mcu mcu, IProgressMonitor monitor) {

		boolean isMulticoreProject = false;

		for (IMCUIdeProjectStructureProvider projectStructureProvider : MCUIdeRegistry.getInstance().getProjectStructureProviderSet()) {

			// A provider that returns any non-null collection, even an empty one, ends the method;
			// later providers and the core-based layout are skipped.
			Collection<String> directories = projectStructureProvider.getProjectDirectories(project);
			if (directories != null) {
				for (String dir : directories) {
					createProjectFolder(project, project.getFolder(new Path(dir)), monitor);
				}
				// The first provider that supplies directories defines the whole structure
				return;
			}
		}

		if (mcu != null) {
			listCores = mcu.getListCores();
			// A known MCU with at least one core selects the multicore layout; a missing MCU or an
			// empty core list selects the single-core layout.
			if (!listCores.isEmpty()) isMulticoreProject = true;
		}

		if (!isMulticoreProject) {
			//Create a clean SingleCore Project structure
			createSinglecoreProjectDefaultStructure(project, monitor);
		}
		else {
			//Create a clean MultiCore Project structure
			createMulticoreProjectDefaultStructure(project, monitor);
		}

	}

	/**
	 * Creates src, inc and startup at the root. Only src and startup become source entries, so inc
	 * is used for headers and is not compiled as a source folder.
	 */
	private void createSinglecoreProjectDefaultStructure(IProject project, IProgressMonitor monitor) {

		//SRC
		IFolder ifolder = project.getFolder(SOURCES_DIR);
		createProjectFolder(project, ifolder, monitor);

		// INC
		ifolder = project.getFolder(INCLUDES_DIR);
		createProjectFolder(project, ifolder, monitor);

		// STARTUP
		ifolder = project.getFolder(STARTUP_DIR);
		createProjectFolder(project, ifolder, monitor);

		try {

			setSourceEntries(monitor, project, project.getFolder(SOURCES_DIR));

			setSourceEntries(monitor, project, project.getFolder(STARTUP_DIR));
		}
		catch (WriteAccessException | BuildException | CoreException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Each core's folder is registered as a source entry before its src, inc and startup
	 * subfolders are created, so those subfolders are compiled through that entry.
	 */
	private void createMulticoreProjectDefaultStructure(IProject project, IProgressMonitor monitor) {
		IFolder ifolder;
		ArrayList<IFolder> foldersList = new ArrayList<>();

		for (Core core : listCores) {
			//Create A folder per Core
			ifolder = project.getFolder(core.getShortCoreName());
			createProjectFolder(project, ifolder, monitor);
			foldersList.add(ifolder);
			try {
				setSourceEntries(monitor, project, ifolder);
			}
			catch (WriteAccessException | BuildException | CoreException e) {
				e.printStackTrace();
			}
		}

		for (IFolder folder : foldersList) {
			//Create Src, Includes and Startup folders per Core
			createProjectFolder(project, folder.getFolder(SOURCES_DIR), monitor);
			createProjectFolder(project, folder.getFolder(INCLUDES_DIR), monitor);
			createProjectFolder(project, folder.getFolder(STARTUP_DIR), monitor);
		}

	}

	/**
	 * Collects the core names from every configuration's core option, using the second element
	 * when the option list has exactly two. A folder is shared when its name contains none of
	 * those names. For example, with cores "CM4" and "CM7", folder "CM4" is not shared and "src"
	 * is shared. The test is a substring match.
	 */
	private boolean isSharedResources(IProject project, String folder) throws BuildException {
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		IConfiguration[] configs = buildInfo.getManagedProject().getConfigurations();
		ArrayList<String> listCoreShortName = new ArrayList<>();

		for (IConfiguration config : configs) {

			IToolChain toolchain = config.getToolChain();
			IOption optionCore = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.core");

			String[] basicStringListValue = optionCore.getBasicStringListValue();
			if (basicStringListValue.length == 2) {
				if (!listCoreShortName.contains(basicStringListValue[1])) {
					listCoreShortName.add(basicStringListValue[1]);
				}
			}
		}
		for (String coreShortName : listCoreShortName) {
			if (folder.contains(coreShortName)) return false;
		}

		return true;
	}

	/**
	 * Accepts every shared folder. A non-shared folder is accepted only if its name contains this
	 * configuration's core name, read from the same two-element core option.
	 */
	private boolean isCandidateResource(ICConfigurationDescription cconfigDesc, String folder, boolean sharedResource)
			throws BuildException {

		IConfiguration config = ManagedBuildManager.getConfigurationForDescription(cconfigDesc);
		IToolChain toolchain = config.getToolChain();

		IOption optionCore = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.core");
		String coreShortName = ""; //$NON-NLS-1$

		String[] basicStringListValue = optionCore.getBasicStringListValue();
		if (basicStringListValue.length == 2) {
			coreShortName = basicStringListValue[1];
		}

		if (!sharedResource && !folder.contains(coreShortName)) return false;

		return true;
	}

	/**
	 * Rebuilds the source entries of each configuration that accepts the folder. It drops
	 * single-segment entries, keeps the rest, and adds the folder unless an entry with the same
	 * value already exists. The project description is saved once, after all configurations are
	 * updated.
	 */
	private void setSourceEntries(IProgressMonitor monitor, IProject projectHandle, IFolder ifolder)
			throws BuildException, WriteAccessException, CoreException {

		// Add newly defined source entry if it doesn't already exist
		ICSourceEntry newEntry = new CSourceEntry(ifolder, null, 0);
		String folder = newEntry.getName();

		// Get all the configurations
		ICProjectDescription description = CCorePlugin.getDefault().getProjectDescription(projectHandle);
		ICConfigurationDescription[] configsDesc = description.getConfigurations();

		// Loop through all available configurations and loop through all the entries inside it
		for (int i = 0; i < configsDesc.length; i++) {

			ICConfigurationDescription cconfigDesc = configsDesc[i];
			boolean isAlreadyPresent = false;

			// Shared status is computed across all configurations, while candidacy is decided for
			// this configuration only.
			if (isCandidateResource(cconfigDesc, folder, isSharedResources(projectHandle, folder))) {

				ICSourceEntry[] oldEntries = cconfigDesc.getSourceEntries();
				// A `HashSet` collapses duplicate entries, so the order of the saved entries is
				// not preserved.
				Set<ICSourceEntry> newEntries = new HashSet<ICSourceEntry>();

				for (int j = 0; j < oldEntries.length; j++) {

					if (new Path(oldEntries[j].getValue()).segmentCount() == 1) {

						// Drop single-segment entries such as the base source entry
						continue;
					}

					// check if the new entry is already present in oldEntries
					if (oldEntries[j].getValue().equals(folder)) {

						isAlreadyPresent = true;
					}

					// keep the other old entries
					newEntries.add(oldEntries[j]);
				}

				if (!isAlreadyPresent) {

					// if the new entry was not already present in oldEntries, add it
					newEntries.add(newEntry);
				}

				// Set the new entries as source file of the project
				cconfigDesc.setSourceEntries(newEntries.toArray(new ICSourceEntry[newEntries.size()]));
			}
		}

		// Apply the source entries to the project description
		CCorePlugin.getDefault().setProjectDescription(projectHandle, description, false, monitor);

	}

	/**
	 * Scans only the top level of the project's location on disk and maps each matching directory
	 * name back to a workspace folder.
	 */
	public static ArrayList<IFolder> getListSourceFolder(IProject proj) {

		ArrayList<IFolder> listSrcFolder = new ArrayList<IFolder>();

		ArrayList<File> listFiles = getListSourceFolder(new File(proj.getLocation().toOSString()));

		for (File f : listFiles) {

			listSrcFolder.add(proj.getFolder(f.getName()));
		}

		return listSrcFolder;
	}

	/**
	 * Keeps the direct subdirectories that contain a source file at any depth.
	 */
	private static ArrayList<File> getListSourceFolder(File libFile) {

		ArrayList<File> listIncludes = new ArrayList<File>();
		for (File f : libFile.listFiles()) {

			if (f.isDirectory() && isSourceFolder(f)) {

				listIncludes.add(f);
			}
		}

		return listIncludes;
	}

	/**
	 * Stops at the first child that contains a source file.
	 */
	private static boolean isSourceFolder(File folder) {

		if (folder.isDirectory()) {

			boolean containsSrc = false;

			for (File f : folder.listFiles()) {

				containsSrc |= containsSourceFile(f);

				if (containsSrc) {

					break;
				}
			}

			return containsSrc;
		}

		return false;
	}

	/**
	 * Recurses through subdirectories. For example, "Drivers/HAL/x.c" makes "Drivers" count as a
	 * source folder.
	 */
	private static boolean containsSourceFile(File file) {

		if (file.isFile()
				&& (file.getName().endsWith(EXT_SOURCE_C_FILE) || file.getName().endsWith(EXT_SOURCE_CPP_FILE) || file
						.getName().endsWith(EXT_SOURCE_STARTUP_FILE) || file.getName().endsWith(EXT_SOURCE_STARTUP_FILE_UPPER_CASE))) {

			return true;

		}
		else if (file.isDirectory()) {

			boolean containsSrc = false;

			for (File f : file.listFiles()) {

				containsSrc |= containsSourceFile(f);

				if (containsSrc) {

					break;
				}
			}

			return containsSrc;
		}

		return false;
	}

}
