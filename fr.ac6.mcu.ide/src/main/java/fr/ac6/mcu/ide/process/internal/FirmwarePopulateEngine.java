package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.build.BuildSetupUtilities;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinder;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinderFactory;
import fr.ac6.mcu.utils.files.FileUtils;
import fr.ac6.mcu.utils.files.IFolderCopyMonitorAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Populates a new project with its firmware as the firmware script of the board and library type
 * tells: the base part (CMSIS and the driver library) and the extra drivers and utilities chosen
 * on the wizard page, copied into the project or into a static library project beside it, with
 * their include paths, symbols and exclusions, and the firmware's startup file of the MCU when the
 * script names one that the firmware holds.
 */
public class FirmwarePopulateEngine {

	/**
	 * Paired by index with LINKER_PATHS_IDS: the C libs option goes with the C paths option, and
	 * the C++ libs option with the C++ paths option.
	 */
	private static final String[] LINKER_LIBS_IDS = { "gnu.c.link.option.libs", "gnu.cpp.link.option.libs" }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] LINKER_PATHS_IDS = { "gnu.c.link.option.paths", "gnu.cpp.link.option.paths" }; //$NON-NLS-1$ //$NON-NLS-2$

	private IProject project;
	private Board board;
	private Firmware.Type libType;
	private ArrayList<String> listAdditionals;
	private String prefix;

	/**
	 * Set only by static library mode. It stays null in project mode.
	 */
	private IProject libProject = null;
	/**
	 * True only when the MCU's startup file was copied from the firmware.
	 */
	private boolean nativeFirmware = false;
	/**
	 * Filled from the script parts during populate, so it is empty until a mode method has run.
	 */
	private List<String> extraSymbolList = new ArrayList<String>();
	// Paths, relative to the project that got the firmware, to leave out of the build
	private List<String> excludeList = new ArrayList<String>();

	/**
	 * @param project the new project
	 * @param board its board
	 * @param libType the firmware library type
	 * @param listAdditionals the names of the extra drivers and utilities chosen
	 * @param prefix the cross command prefix, given to the library project
	 */
	public FirmwarePopulateEngine(IProject project, Board board, Firmware.Type libType, ArrayList<String> listAdditionals, String prefix) {
		this.project = project;
		this.board = board;
		this.libType = libType;
		this.listAdditionals = listAdditionals;
		this.prefix = prefix;
	}

	/**
	 * Puts the firmware into the static library project &lt;project&gt;_lib, built for the same target;
	 * the project gets its include paths and references it and, as an executable, links with it.
	 *
	 * @param firmwareLoc the firmware root directory, null to look it up in the firmware repositories
	 * @param type the type of the project
	 */
	public void doRelyingOnStaticLibraryMode(IProgressMonitor monitor, String firmwareLoc, ProjectUtilities.ProjectType type) throws CoreException {
		// For a project "blinky" the library project is "blinky_lib".
		libProject = ProjectUtilities.convertToCDTProject(ProjectUtilities.getProject(project.getName() + "_lib", monitor, true), monitor); //$NON-NLS-1$
		ProjectUtilities.setProjectLanguage(libProject, ProjectUtilities.ProjectLanguage.C);
		BuildSetupUtilities.setPrefix(libProject, prefix);
		BuildSetupUtilities.setMcu(libProject, board.getMcu());
		BuildSetupUtilities.setFpu(libProject, board.getMcu());
		BuildSetupUtilities.setBoard(libProject, board);
		BuildSetupUtilities.setInstructionSet(libProject);
		BuildSetupUtilities.setBuildArtefactExtension(libProject);
		BuildSetupUtilities.setDialect(libProject, MCUIdePlugin.getDefault().getPreferenceStore());
		BuildSetupUtilities.setSymbols(libProject, board.getSymbols());

		List<String> includes = populate(monitor, firmwareLoc, libProject, type);
		// The application gets the library's include paths as workspace paths, so "inc" becomes
		// "${workspace_loc:/blinky_lib/inc}".
		BuildSetupUtilities.setIncludeLocalPath(project, getWorkspacePaths(libProject, includes));

		// The library is built first, then linked with the executable
		IProjectDescription description = project.getDescription();
		// This replaces every referenced project with the library project alone.
		description.setReferencedProjects(new IProject[] { libProject });
		project.setDescription(description, monitor);
		if (ProjectUtilities.ProjectType.Executable.equals(type)) {
			for (IConfiguration config : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations()) {
				for (ITool tool : config.getTools()) {
					for (int i = 0; i < LINKER_LIBS_IDS.length; i++) {
						IOption libs = tool.getOptionById(LINKER_LIBS_IDS[i]);
						IOption paths = tool.getOptionById(LINKER_PATHS_IDS[i]);
						// Tools lacking either option are skipped. The options are overwritten to
						// hold only the library and its path.
						if (libs != null && paths != null) {
							ManagedBuildManager.setOption(config, tool, libs, new String[] { libProject.getName() });
							// The library output is looked up in a folder named after the
							// configuration, such as Debug, inside the library project.
							ManagedBuildManager.setOption(config, tool, paths,
									new String[] { "${workspace_loc:/" + libProject.getName() + "}/${ConfigName}" }); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			}
			ManagedBuildManager.saveBuildInfo(project, true);
		}
	}

	/**
	 * Puts the firmware into the project itself
	 *
	 * @param firmwareLoc the firmware root directory, null to look it up in the firmware repositories
	 * @param type the type of the project
	 */
	public void doRelyingOnInProjectLibraryMode(IProgressMonitor monitor, String firmwareLoc, ProjectUtilities.ProjectType type) throws CoreException {
		populate(monitor, firmwareLoc, project, type);
	}

	/**
	 * Copies the parts of the script into the destination project and sets its include paths; an
	 * executable gets the firmware's startup file of the MCU
	 *
	 * @return the include paths, relative to the destination project
	 */
	private List<String> populate(final IProgressMonitor monitor, String firmwareLoc, IProject destination, ProjectUtilities.ProjectType type) throws CoreException {
		List<String> includes = new ArrayList<String>();
		// An explicit firmware location wins over the repository search.
		File firmware = firmwareLoc != null ? new File(firmwareLoc) : findFirmware();
		FirmwareScript script = FirmwareUtilities.getFirmwareScript(board, libType);
		// With no firmware or no script nothing is copied, and includes, symbols and exclusions
		// stay empty. In static mode the library project has already been created.
		if (firmware == null || script == null) {
			return includes;
		}
		File root = destination.getLocation().toFile();
		try {
			for (FirmwareScript.Part part : script.getParts(listAdditionals)) {
				for (String[] copy : part.copies) {
					// copy[0] is relative to the firmware root and copy[1] to the destination
					// project root.
					copy(new File(firmware, copy[0]), new File(root, copy[1]), monitor);
				}
				includes.addAll(part.includes);
				excludeList.addAll(part.excludes);
				extraSymbolList.addAll(part.symbols);
			}
			String startup = script.getStartup(board.getMcu().getId());
			// The startup file always goes to the application project's startup folder, even when
			// the parts go to the library project, and only for executables.
			if (ProjectUtilities.ProjectType.Executable.equals(type) && startup != null && new File(firmware, startup).isFile()) {
				File source = new File(firmware, startup);
				copy(source, new File(project.getLocation().toFile(), "startup" + File.separator + source.getName()), monitor); //$NON-NLS-1$
				nativeFirmware = true;
			}
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), e.getMessage(), e));
		}
		// Both projects are refreshed, because the startup file and the parts may land in
		// different projects.
		destination.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		BuildSetupUtilities.setIncludeLocalPath(destination, getWorkspacePaths(destination, includes));
		return includes;
	}

	/**
	 * The firmware root directory that the firmware finder gets from the firmware repositories of
	 * the preferences, or null
	 */
	private File findFirmware() {
		FirmwareFinder finder = FirmwareFinderFactory.createFirmwareFinder(libType);
		finder.setTarget(board);
		finder.setSearchPath(MCUIdePlugin.getDefault().getPreferenceStore().getString("SystemWorkbench.userFirmwareRepositoryLocations").split(File.pathSeparator)); //$NON-NLS-1$
		return finder.getLocalDirectory(null) == null ? null : finder.getLocalDirectory(null).toFile();
	}

	/**
	 * Copies a folder's content into a folder, or a file to a file; a source that does not exist
	 * is skipped
	 */
	private static void copy(File source, File destination, final IProgressMonitor monitor) throws IOException {
		if (source.isDirectory()) {
			// The folder's content is copied into the destination, not the folder itself.
			// Cancelling the monitor stops the copy.
			FileUtils.copyContentFolderInto(source, destination, new IFolderCopyMonitorAdapter() {

				@Override
				public void startTask(File sourceDirectory, long sourceFileCount) {
					monitor.subTask(sourceDirectory.getName());
				}

				@Override
				public void worked() {
				}

				@Override
				public boolean isCanceled() {
					return monitor.isCanceled();
				}

				@Override
				public void endTask() {
				}
			});
		} else if (source.isFile()) {
			destination.getParentFile().mkdirs();
			// Missing parent directories are created and an existing file is replaced.
			Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static List<String> getWorkspacePaths(IProject project, List<String> paths) {
		List<String> result = new ArrayList<String>();
		for (String path : paths) {
			// For project "blinky" and path "inc" this gives "${workspace_loc:/blinky/inc}".
			result.add("${workspace_loc:/" + project.getName() + "/" + path + "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return result;
	}

	/**
	 * The static library project, or null when the firmware is in the project
	 */
	public IProject getLibProject() {
		return libProject;
	}

	/**
	 * The symbols of the parts copied
	 */
	public List<String> getExtraSymbolList() {
		return extraSymbolList;
	}

	/**
	 * Whether the firmware gave the project its startup file
	 */
	public boolean isNativeFirmware() {
		return nativeFirmware;
	}

	/**
	 * The files and folders to leave out of the build, by absolute path, for each of the two
	 * projects (one entry when they are the same): those of the script that exist in the project
	 * that got the firmware
	 */
	public Map<IProject, List<String>> getExclude(IProject app, IProject lib) {
		Map<IProject, List<String>> excludes = new HashMap<IProject, List<String>>();
		// When app and lib are the same project, the second put replaces this list, leaving a
		// single entry.
		excludes.put(app, new ArrayList<String>());
		excludes.put(lib, new ArrayList<String>());
		for (String path : excludeList) {
			// Resolved against lib, because static mode copies the parts there and in project mode
			// lib is the application itself. Paths that do not exist on disk are dropped.
			File file = new File(lib.getLocation().toFile(), path);
			if (file.exists()) {
				excludes.get(lib).add(file.getAbsolutePath());
			}
		}
		return excludes;
	}
}
