package fr.ac6.mcu.ide.startup;

import fr.ac6.mcu.externaltools.MCUExternalToolsPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.buildproperties.IBuildProperty;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObjectProperties;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.ui.commands.BuildConfigurationsJob;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;

/*
 * This class is able to intercept building/cleaning project events and will
 * take into account "multicore" aspect which means all sub-projects will be built or clean 
 * when needed.
 * 
 * Note that if a hex file extension is detected the listener returns early to avoid
 * endless loop in the class. 
 */
public class MCUResourceChangeListener implements IStartup {

	public static final String OS_EXE_EXT = Platform.getOS().equals("win32") ? ".exe" : ""; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String OBJCOPY_BIN = 	new StringBuilder("objcopy").
			append(OS_EXE_EXT).
			toString(); //$NON-NLS-1$
	
	// Configurations already handled during the current multicore build, and the
	// resolved absolute artifact paths used as inputs for objcopy.
	private static ArrayList<ICConfigurationDescription> fCConfigList = new ArrayList<ICConfigurationDescription>();
	private static ArrayList<String> fArtifactNameList = new ArrayList<String>();
	private static final String CLEAR_CONSOLE = "clearConsole"; //$NON-NLS-1$

	boolean fBuildMultiOnGoing = false; // True while a multicore build is being handled
	/**
	 * True while the clearConsole preference is overridden and still has to be restored.
	 */
	boolean fChangedPref = false;


	/** Nested class StreamGobbler */
	class StreamGobbler extends Thread {
		InputStream is;
		StreamGobbler(InputStream is) {
			this.is = is;
		}

		@Override
		public void run() {
			try (InputStreamReader		isr= new InputStreamReader(is);
				BufferedReader			br= new BufferedReader(isr)) {
				while (br.readLine() != null) ;
			} catch (IOException ioe) {
				ioe.printStackTrace();	
			}
		}
	}

	private boolean isPresent(String id) {
		for (ICConfigurationDescription currentCConfig: fCConfigList)
			if (currentCConfig.getId().equals(id)) return true;	

		return false;
	}

	// Stores the configuration with the given id if it is not recorded yet.
	// Returns true when it has been added.
	private boolean addInICConfigList(IProject project, String _configID) {
		ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription(project);
		ICConfigurationDescription[] cconfigs = projectDescription.getConfigurations(); 
		for (ICConfigurationDescription cconfig : cconfigs) {
			if (cconfig.getId().equals(_configID)) {
				// Records the configuration only once per run, matched by id; returns false for an
				// id that is unknown or already recorded.
				if (fCConfigList.isEmpty()) { // first insertion
					fCConfigList.add(cconfig);
					return true;
				}
				else {
					if (!isPresent(cconfig.getId())) {
						// Store current builded configuration item
						fCConfigList.add(cconfig);
						return true;
					}
				}
			}
		}
		return false;
	}

	/*
	 * Get the other ICConfigurationDescriptions sharing the parent of the given configuration.
	 */
	private ICConfigurationDescription[] getCConfigList(IProject project, IConfiguration interestingConfiguration) {
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription(project);

		ArrayList<IConfiguration> configsList = new ArrayList<IConfiguration>(); 
		IConfiguration target[] =  buildInfo.getManagedProject().getConfigurations();
		for (IConfiguration config : target) {
			// Siblings share the same parent configuration name; the given configuration itself is
			// excluded, and null is returned when no sibling exists.
			if ((config.getParent().getName().equals(interestingConfiguration.getParent().getName())) && 
					(!config.getId().equals(interestingConfiguration.getId()))) 
				configsList.add(config);
		}

		ArrayList<ICConfigurationDescription> cconfigsList = new ArrayList<ICConfigurationDescription>();  
		for (ICConfigurationDescription cconfig : projectDescription.getConfigurations()) {
			for (IConfiguration tmp : configsList) {
				if (tmp.getId().equals(cconfig.getId())) 
					cconfigsList.add(cconfig);
			}
		}
		if (!cconfigsList.isEmpty()) return cconfigsList.toArray(new ICConfigurationDescription[cconfigsList.size()]);

		return null;
	}

	/*
	 * Return user config selected
	 */
	private IConfiguration getCurrentConfiguration(IProject project, IResourceDelta _resDelta) {
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		IConfiguration target[] =  buildInfo.getManagedProject().getConfigurations();
		IConfiguration returnConfig = null;
		String hexExtension = ".hex"; //$NON-NLS-1$
		IResourceDelta[] childs = _resDelta.getAffectedChildren();
		if (childs.length > 0) {
		  for (IResourceDelta rd : childs) {
			// A changed top-level entry ending in .hex means this delta comes from the merged hex
			// output, so no configuration is reported and the POST_BUILD handler returns before
			// recording anything; this is what keeps hex generation from starting another round.
			if (rd.getFullPath().toString().endsWith(hexExtension)) return null; // it means hex file is being generated
			String projectRelativePath = rd.getProjectRelativePath().toOSString();
			for (IConfiguration config : target) {
				// The changed top-level folder is matched against configuration names, since each
				// configuration builds into a folder of its own name; a later matching child
				// overrides an earlier one.
				if (config.getName().equals(projectRelativePath)) {
					returnConfig = config; break; 
				}				
			}
		  }
		}
		return returnConfig;
	}

	/*
	 * Return the configuration item that we can build.
	 */
	private ICConfigurationDescription getCConfigToBuildOrClean(IProject project, IConfiguration interestingConfiguration) {
		ICConfigurationDescription cconfigToBuild  = null; // default value
		ICConfigurationDescription[] cconfigs = getCConfigList(project, interestingConfiguration);
		if (cconfigs == null) return null; // no other configuration to handle
		for (ICConfigurationDescription cconfig : cconfigs) {
			// Returns the last sibling in list order that is not recorded yet, or null when all
			// are handled.
			if (!isPresent(cconfig.getId())) {
				// This configuration has not been handled yet
				cconfigToBuild = cconfig; 
			}
		}
		return cconfigToBuild;
	}

	// Resolve artifactName  
	private void storeArtifactName(IProject project, IConfiguration interestingConfiguration) throws CdtVariableException {

		StringBuilder strb = new StringBuilder(project.getLocation().toOSString())
        .append(File.separator)
        .append(interestingConfiguration.getName())
        .append(File.separator)
        .append(File.separator)
        .append(interestingConfiguration.getArtifactName())
        .append(".") //$NON-NLS-1$
        .append(interestingConfiguration.getArtifactExtension());

		ICdtVariableManager mngr = CCorePlugin.getDefault().getCdtVariableManager();
		
		// Build macros in the artifact path are expanded for this configuration, and unknown
		// macros become empty strings.
		String artifact = mngr.resolveValue(strb.toString(), "", File.pathSeparator,
				ManagedBuildManager.getDescriptionForConfiguration(interestingConfiguration));
		if (!artifact.isEmpty())
			fArtifactNameList.add(artifact);
	}

	// compilerPrefix like arm-none-eabi- 
	private String getCompilerPrefix(IConfiguration interestingConfiguration) throws BuildException {
		String prefix = ""; //$NON-NLS-1$
		// Empty prefix when the toolchain has no such option, giving a plain objcopy name.
		IOption option = interestingConfiguration.getToolChain().getOptionById("fr.ac6.managedbuild.option.gnu.cross.prefix"); //$NON-NLS-1$
		if (option != null)
			prefix = option.getStringValue();
		return prefix;
	}

	private String getConfType(IConfiguration interestingConfiguration) {

		String type = "Debug"; // by default //$NON-NLS-1$
		IBuildObjectProperties buildProperties = interestingConfiguration.getBuildProperties();
		IBuildProperty property = buildProperties.getProperty("org.eclipse.cdt.build.core.buildType"); //$NON-NLS-1$
		
		if (property != null) {
			// Any build type other than the debug one is reported as Release; Debug is used when
			// the property is absent.
			type = "org.eclipse.cdt.build.core.buildType.debug".equals(property.getValue().getId()) ? "Debug" : "Release"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		return type;
	}

	public void earlyStartup() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {
			public void resourceChanged(IResourceChangeEvent event) {
				
				// Restores the clearConsole default before a new build if an earlier multicore run
				// left it overridden.
				if (!fBuildMultiOnGoing && fChangedPref) {
					// We switch the console behavior again
					CUIPlugin.getDefault().getPreferenceStore().setToDefault(CLEAR_CONSOLE);
				}
				
			}
		}, IResourceChangeEvent.PRE_BUILD);

		// Main Multicore treatment
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {
			public void resourceChanged(IResourceChangeEvent event) {
				// Stays true unless another sibling configuration was scheduled or cleaned; hex
				// merging and the reset of the shared lists and flags happen only when it is true.
				boolean all_done = true; 
				// get the delta, state the change details
				IResourceDelta delta = event.getDelta();
				IConfiguration currentConfig;
				IManagedBuildInfo buildInfo;
				IResourceDelta[] childrens = delta.getAffectedChildren();
				if (childrens.length > 0) {
					IResource resource = childrens[0].getResource();
					IProject project = null;
					String compilerPrefix = "";
					String confType = null;

					if (resource instanceof IProject) {
						project = (IProject) resource;
						try {
							if (project.isOpen() && project.hasNature("fr.ac6.mcu.ide.core.MCUMultiCoreProjectNature")) { //$NON-NLS-1$
								// Keeps the console from being cleared so output from chained
								// configuration builds stays visible; undone once the run
								// finishes.
								CUIPlugin.getDefault().getPreferenceStore().setValue(CLEAR_CONSOLE, false);
								fChangedPref = true;
								fBuildMultiOnGoing = true;

								// Find the configuration whose output folder has changed
								currentConfig = getCurrentConfiguration(project, childrens[0]);
								// Returning here skips the final reset, so the recorded lists and
								// flags carry over to the next event.
								if (currentConfig == null) return;
								storeArtifactName(project, currentConfig);
								compilerPrefix = getCompilerPrefix(currentConfig);
								confType = getConfType(currentConfig);

								// False when this configuration was already handled in the current
								// run, so nothing further is scheduled and the event falls through
								// to the final merge and reset.
								boolean added = addInICConfigList(project, currentConfig.getId());

								//
								// Build or clean is validated only on MCU multicore project
								//
								switch (event.getBuildKind()) {
								case IncrementalProjectBuilder.INCREMENTAL_BUILD:
									if (added) {
										// Build the next configuration not handled yet
										ICConfigurationDescription cconfigToBuild = getCConfigToBuildOrClean(project, currentConfig);
										if (cconfigToBuild != null) {
											all_done = false;
											// Each POST_BUILD of a configuration schedules only
											// the next unhandled sibling, so sibling
											// configurations build one after another until none is
											// left and all_done stays true.
											Job buildJob = new BuildConfigurationsJob(new ICConfigurationDescription[] { cconfigToBuild }, 0, IncrementalProjectBuilder.INCREMENTAL_BUILD);
											buildJob.schedule();
										}
									}
									break;
								case IncrementalProjectBuilder.CLEAN_BUILD:
									if (added) {
										buildInfo = ManagedBuildManager.getBuildInfo(project);	
										
										ICConfigurationDescription cconfigToClean = getCConfigToBuildOrClean(project, currentConfig);
										if (cconfigToClean != null) { 
											all_done = false;
											// project.build cleans the default configuration, so
											// the sibling is made default first and the current
											// configuration is restored afterwards, even when no
											// sibling is left.
											buildInfo.setDefaultConfiguration(cconfigToClean.getName());
											IProgressMonitor progressMonitor = new NullProgressMonitor();
								            SubMonitor subMonitor = SubMonitor.convert(progressMonitor,
								            		  "Cleaning selected projects", 100);
											// Clean the project with the other configuration as default
											project.build(IncrementalProjectBuilder.CLEAN_BUILD, subMonitor);
										}
										// Go back to current config
										buildInfo.setDefaultConfiguration(currentConfig.getName());
									}
									break;
								default:
									break;
								}

							}
							else {
								fBuildMultiOnGoing = false; // It means this is not a multicore project 
							}
						} catch (CoreException e) {
							e.printStackTrace();
						} catch (BuildException e) {
							e.printStackTrace();
						}
					}
					
					// Main content to handle file hex generation is done here only
					if (fBuildMultiOnGoing && all_done) { 
						// Only incremental builds produce a hex file; a clean just resets the run
						// state.
						if (event.getBuildKind() == IncrementalProjectBuilder.INCREMENTAL_BUILD) {
							generateHexFile(project, confType, compilerPrefix);
						}
						fArtifactNameList.clear();
						fCConfigList.clear();
						if (fChangedPref) {
							// We switch the console behavior again
							CUIPlugin.getDefault().getPreferenceStore().setToDefault(CLEAR_CONSOLE);
							fChangedPref = false;
						}
						fBuildMultiOnGoing = false;
					}
				}
			}
		}, IResourceChangeEvent.POST_BUILD);
	}
	
	private void generateHexFile(IProject project, String confType, String compilerPrefix) { 
		// Generate each hex file targets for each project involved previously
		if (project == null) return;
		try {				
			IPath pathObjcopy = getObjcopyPath(compilerPrefix);
			if (pathObjcopy == null || pathObjcopy.isEmpty()) return;

			ArrayList<String> hexFilesList = createTmpHexFiles(pathObjcopy);
			// The combined file is written only if every recorded artifact was converted;
			// createTmpHexFiles stops at the first non-zero exit code.
			if (hexFilesList.size() != fArtifactNameList.size()) return;

			// Build the global project hex file from tmp hex files
			createHexFile(project, hexFilesList, confType);

			// Delete the temporary hex files
			for (String tmpHex : hexFilesList) {
				File file = new File(tmpHex);
				file.delete();
			}

			// This is to load external resources created by program
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (IllegalArgumentException | InterruptedException | URISyntaxException | IOException | CoreException e) {
			e.printStackTrace();
		}	
	}

	private IPath getObjcopyPath(String prefix) throws IllegalArgumentException, InterruptedException, URISyntaxException, IOException {
		
		// With prefix "arm-none-eabi-" this gives <compiler location>/arm-none-eabi-objcopy, with
		// ".exe" added on Windows.
		StringBuilder strbuilder = new StringBuilder(MCUExternalToolsPlugin.getMCUCompilerLocation())
				.append(File.separator).append(prefix).append(OBJCOPY_BIN);
		
		return new Path(strbuilder.toString()); 
	}

	private ArrayList<String> createTmpHexFiles(IPath pathObjcopy) throws IOException, InterruptedException {

		ArrayList<String> hexFilesList = new ArrayList<String>();

		for (String artifact: fArtifactNameList) {
			String[] cmdarray;
			int exitValue;

			StringBuilder strbuilder = new StringBuilder(
					(new Path(artifact)).removeLastSegments(1).toOSString())
					.append(File.separator).append("tmp.hex");
			String dest = strbuilder.toString();

			// Runs "objcopy -O ihex <artifact> <tmp.hex>" to convert the linked artifact to Intel
			// HEX.
			cmdarray = new String[5];
			cmdarray[0] = pathObjcopy.toOSString();
			cmdarray[1] = "-O"; //$NON-NLS-1$
			cmdarray[2] = "ihex"; //$NON-NLS-1$
			cmdarray[3] = artifact;
			cmdarray[4] = dest;

			exitValue = execCmd(cmdarray);
			if (exitValue == 0)
				hexFilesList.add(dest);
			else
				break;
		}
		return hexFilesList;
	}

	private int execCmd(String[] cmdarray) throws IOException, InterruptedException {
		// Launch binaries command
		Process proc = Runtime.getRuntime().exec(cmdarray);
		proc.getOutputStream().close();

		// any error message?
		StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream());  

		// any output?
		StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream());  

		// start gobblers
		errorGobbler.start();
		outputGobbler.start();

		// Only the process exit is awaited; the gobbler threads may still be reading when this
		// returns.
		int exitValue = proc.waitFor();
		return exitValue;
	}

	/**
	 * Temporary Intel HEX files are concatenated in the order the artifacts were recorded, with the
	 * end-of-file record of the last one only, e.g. project "Dual" with a release type gives
	 * <location>/Dual_Release.hex.
	 */
	private void createHexFile(IProject project, ArrayList<String> hexFilesList, String confType) throws IOException, InterruptedException {
		StringBuilder strbuilder = new StringBuilder(project.getLocation().toOSString())
				.append(File.separator).append(project.getName());
		if (confType != null)
			strbuilder.append("_").append(confType); //$NON-NLS-1$
		strbuilder.append(".hex"); //$NON-NLS-1$
		String dest = strbuilder.toString();

		OutputStream outStream = new FileOutputStream(new File(dest));

		for (int i = 0; i < hexFilesList.size(); i++) {
			InputStream inStream = new FileInputStream(hexFilesList.get(i));
			String hex = new String(inStream.readAllBytes(), StandardCharsets.US_ASCII);
			inStream.close();
			// Readers stop at the end-of-file record: only the last file keeps its own
			if (i < hexFilesList.size() - 1)
				hex = hex.substring(0, hex.lastIndexOf(":00000001FF")); //$NON-NLS-1$
			outStream.write(hex.getBytes(StandardCharsets.US_ASCII));
		}
		outStream.close();
	}
}
