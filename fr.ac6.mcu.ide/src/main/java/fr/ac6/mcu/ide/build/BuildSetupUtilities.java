package fr.ac6.mcu.ide.build;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Core;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.cdt.build.core.scannerconfig.ICfgScannerConfigBuilderInfo2Set;
import org.eclipse.cdt.build.internal.core.scannerconfig.CfgDiscoveredPathManager;
import org.eclipse.cdt.build.internal.core.scannerconfig2.CfgScannerConfigProfileManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICIncludePathEntry;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.internal.core.pdom.indexer.IndexerPreferences;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollector;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollectorCleaner;
import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredPathInfo;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredScannerInfoStore;
import org.eclipse.cdt.make.internal.core.scannerconfig2.SCProfileInstance;
import org.eclipse.cdt.make.internal.core.scannerconfig2.ScannerConfigProfileManager;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IMultiConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Build Setup configuration utility functions
 * 
 */
public class BuildSetupUtilities {

	/**
	 * The cross command path and prefix Option IDs and default values
	 */
	public final static String BUILD_CROSS_COMMAND_PATH_ID = "fr.ac6.managedbuild.option.gnu.cross.path";
	public final static String BUILD_CROSS_COMMAND_PATH = "${openstm32_compiler_path}";
	public final static String BUILD_CROSS_COMMAND_PREFIX_ID = "fr.ac6.managedbuild.option.gnu.cross.prefix";
	/**
	 * This is the value getPrefix returns when config is null.
	 */
	public final static String BUILD_CROSS_COMMAND_PREFIX = "arm-none-eabi-";
	/**
	 * The MCU Instruction Set ID
	 */
	public final static String BUILD_DEFAULT_INSTRUCTION_SET_THUMBII_ID = "fr.ac6.managedbuild.option.gnu.cross.instructionSet.thumbII";
	/**
	 * 
	 * The MCU Float ABI (Application Binary Interface) ID
	 */
	public final static String BUILD_OPTION_FLOATABI_ID = "fr.ac6.managedbuild.option.gnu.cross.floatabi";
	/**
	 * This is the same id as BUILD_CROSS_COMMAND_PATH_ID.
	 */
	public final static String BUILD_OPTION_PATH_ID = "fr.ac6.managedbuild.option.gnu.cross.path";
	public final static String BUILD_OPTION_INSTRUCTION_SET_ID = "fr.ac6.managedbuild.option.gnu.cross.instructionSet";
	public final static String BUILD_OPTION_FLOATABI_VALUE_SOFT_ID = "fr.ac6.managedbuild.option.gnu.cross.floatabi.soft";
	public final static String BUILD_OPTION_FLOATABI_VALUE_SOFTFP_ID = "fr.ac6.managedbuild.option.gnu.cross.floatabi.softfp";
	public final static String BUILD_OPTION_FLOATABI_VALUE_HARD_ID = "fr.ac6.managedbuild.option.gnu.cross.floatabi.hard";
	public final static String BUILD_OPTION_FLOATABI_VALUE_SOFT_NAME = "soft";
	/**
	 * The MCU Type ID
	 */
	public final static String BUILD_OPTION_MCU_ID = "fr.ac6.managedbuild.option.gnu.cross.mcu";

	/**
	 * The Board Type ID
	 */
	public final static String BUILD_OPTION_BOARD_ID = "fr.ac6.managedbuild.option.gnu.cross.board";

	/**
	 * The Core Type ID
	 */
	public final static String BUILD_OPTION_CORE_ID = "fr.ac6.managedbuild.option.gnu.cross.core";

	/**
	 * The MCU FPU (Floating Point Unit) ID
	 */
	public final static String BUILD_OPTION_FPU_ID = "fr.ac6.managedbuild.option.gnu.cross.fpu";
	public final static String BUILD_OPTION_FPU_VALUE_NO_ID = "fr.ac6.managedbuild.option.gnu.cross.fpu.no";
	public final static String BUILD_OPTION_FPU_VALUE_NO_NAME = "No unit";
	/**
	 * This is the same id as BUILD_CROSS_COMMAND_PREFIX_ID.
	 */
	public final static String BUILD_OPTION_PREFIX_ID = "fr.ac6.managedbuild.option.gnu.cross.prefix";
	/**
	 * The MCU standard dialect C Build compiler ID
	 */
	public final static String BUILD_COMPILER_C_DIALECT_ID = "gnu.c.compiler.option.dialect.std";

	/**
	 * The MCU standard dialect CPP Build compiler ID
	 */
	public final static String BUILD_COMPILER_CPP_DIALECT_ID = "gnu.cpp.compiler.option.dialect.std";

	public final static String BUILD_AC6_MCU_TOOLCHAIN_BASE_ID = "fr.ac6.managedbuild.toolchain.gnu.cross.base";
	/**
	 * The Managed Build Executable
	 */
	public final static String BUILD_AC6_MCU_TOOLCHAIN_EXE_ID = "fr.ac6.managedbuild.toolchain.gnu.cross.exe";
	public final static String BUILD_AC6_MCU_TOOLCHAIN_EXE_PROJECT_ID = "fr.ac6.managedbuild.target.gnu.cross.exe";

	/**
	 * The Managed Build static library
	 */
	public final static String BUILD_AC6_MCU_TOOLCHAIN_LIB_PROJECT_ID = "fr.ac6.managedbuild.target.gnu.cross.lib";

	/**
	 * The Managed Build use executable file
	 */
	public final static String BUILD_EXECUTABLE_EXTENSION= "elf";

	/**
	 * The Managed Build use library file
	 */
	public final static String BUILD_STATIC_LIB_EXTENSION= "a";

	/******************/ //C/C++ Nature

	public static String CPP_NATURE_ID = "org.eclipse.cdt.core.ccnature"; //$NON-NLS-1$

	// OPTION COMPILER
	public static String TOOL_C_COMPILER_ID = "fr.ac6.managedbuild.tool.gnu.cross.c.compiler";
	public static String TOOL_CPP_COMPILER_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.compiler";

	//OPTION LINKER
	public final static String TOOL_C_LINKER_ID = "fr.ac6.managedbuild.tool.gnu.cross.c.linker";
	public final static String TOOL_CPP_LINKER_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker";
	public static String TOOL_C_LINKER_SCRIPT_ID = "fr.ac6.managedbuild.tool.gnu.cross.c.linker.script";
	public static String TOOL_CPP_LINKER_SCRIPT_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker.script";
    public static String TOOL_C_LINKER_MAP_ID = "fr.ac6.managedbuild.tool.gnu.cross.c.linker.map";
	public static String TOOL_CPP_LINKER_MAP_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker.map";
	public static String TOOL_C_LINKER_GCSECTIONS_ID = "fr.ac6.managedbuild.tool.gnu.cross.c.linker.gcsections";
	public static String TOOL_CPP_LINKER_GCSECTIONS_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker.gcsections";
	public static String TOOL_C_LINKER_LIBMATH_ID = "fr.ac6.managedbuild.tool.gnu.cross.c.linker.libmath";
	public static String TOOL_CPP_LINKER_LIBMATH_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker.libmath";
	/**
	 * This id ends with a trailing '.', so it matches no full option id on its own.
	 */
	public static String TOOL_CPP_LINKER_NOEXCEPTIONS_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker.";
	public static String TOOL_CPP_LINKER_NORTTI_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker.nortti";

	/**
	 * A build variable that the build expands to the project name; setBuildArtefactName appends
	 * "_" and the short core name.
	 */
	public static String ARTIFACT_NAME = "${ProjName}";

	/**
	 * Set the microcontroller to the given configuration
	 * 
	 * @param config
	 * @param mcu
	 * @throws CoreException
	 */
	public static void setMcu(IConfiguration config, Mcu mcu) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));
		if (mcu == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullMcu_Error_Text));

		// set the option value
		IToolChain toolchain = config.getToolChain();
		IOption option = toolchain.getOptionBySuperClassId(BUILD_OPTION_MCU_ID);
		ManagedBuildManager.setOption(config, toolchain, option, mcu.getName());
	}

	/**
	 * Set the microcontroller to the given project
	 * 
	 * @param project
	 * @param mcu
	 * @throws CoreException
	 */
	public static void setMcu(IProject project, Mcu mcu) throws CoreException {
		// sanity check
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));

		// get the project managed information
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBuildInfo_Error_Text));

		// for each configuration, set the microcontroller
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations())
			setMcu(config, mcu);

		// and save
		ManagedBuildManager.saveBuildInfo(project, true);
	}

	/**
	 * Set the FPU of the given configuration
	 * 
	 * @param config
	 * @param core
	 * @throws CoreException
	 */
	public static void setFpu(IConfiguration config, Core core) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));
		if (core == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullCore_Error_Text));

		// set the option value
		IToolChain toolchain = config.getToolChain();
		// core is already known to be non-null here. With no FPU, both the FPU and float ABI
		// options are left unchanged.
		if (core != null && core.hasFpu()) {
			// set the FPU
			IOption option = toolchain.getOptionBySuperClassId(BUILD_OPTION_FPU_ID);
			ManagedBuildManager.setOption(config, toolchain, option, core.getFpuOptionValue());

			// set the FLOAT_ABI
			option = toolchain.getOptionBySuperClassId(BUILD_OPTION_FLOATABI_ID);
			// An FPU always implies the hard float ABI here.
			ManagedBuildManager.setOption(config, toolchain, option,
					BUILD_OPTION_FLOATABI_VALUE_HARD_ID);
		}
	}

	/**
	 * Set the FPU of the given configuration
	 * 
	 * @param config
	 * @param mcu
	 * @throws CoreException
	 */
	public static void setFpu(IConfiguration config, Mcu mcu) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));
		if (mcu == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullMcu_Error_Text));

		// set the option value
		IToolChain toolchain = config.getToolChain();
		// mcu is already known to be non-null here. With no FPU, both the FPU and float ABI
		// options are left unchanged.
		if (mcu != null && mcu.hasFpu()) {
			// set the FPU
			IOption option = toolchain.getOptionBySuperClassId(BUILD_OPTION_FPU_ID);
			ManagedBuildManager.setOption(config, toolchain, option, mcu.getFpuOptionValue());

			// set the FLOAT_ABI
			option = toolchain.getOptionBySuperClassId(BUILD_OPTION_FLOATABI_ID);
			ManagedBuildManager.setOption(config, toolchain, option,
					BUILD_OPTION_FLOATABI_VALUE_HARD_ID);
		}
	}

	/**
	 * Set the FPU to the given project
	 * 
	 * @param project
	 * @param mcu
	 * @throws CoreException
	 */
	public static void setFpu(IProject project, Mcu mcu) throws CoreException {
		// sanity check
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));

		// get the project managed information
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBuildInfo_Error_Text));

		// for each configuration, set the FPU
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations())
			setFpu(config, mcu);

		// and save
		ManagedBuildManager.saveBuildInfo(project, true);
	}

	/**
	 * Set the microcontroller board to the given configuration
	 * 
	 * @param config
	 * @param board
	 * @throws CoreException
	 */
	public static void setBoard(IConfiguration config, Board board) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));
		if (board == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBoard_Error_Text));

		// set the option value
		IToolChain toolchain = config.getToolChain();
		IOption option = toolchain.getOptionBySuperClassId(BUILD_OPTION_BOARD_ID);
		ManagedBuildManager.setOption(config, toolchain, option, board.getName());
	}

	/**
	 * Set the board to the given project
	 * 
	 * @param project
	 * @param board
	 * @throws CoreException
	 */
	public static void setBoard(IProject project, Board board) throws CoreException {
		// sanity check
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));

		// get the project managed information
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBuildInfo_Error_Text));

		// for each configuration, set the board
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations())
			setBoard(config, board);

		// and save
		ManagedBuildManager.saveBuildInfo(project, true);
	}

	/**
	 * Set the microcontroller core to the given configuration
	 * 
	 * @param config
	 * @param core
	 * @throws CoreException
	 */
	public static void setCore(IConfiguration config, Core core) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));
		if (core == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullCore_Error_Text));

		// set the option value
		IToolChain toolchain = config.getToolChain();
		IOption option = toolchain.getOptionBySuperClassId(BUILD_OPTION_CORE_ID);
		// The core option is given a two-element array: the full core name, then the short name.
		ManagedBuildManager.setOption(config, toolchain, option, new
				String[]{core.getCoreName(), core.getShortCoreName()});
	}

	/**
	 * Set the path to the given configuration
	 * 
	 * @param config
	 * @param cmdPath
	 * @throws CoreException
	 */
	public static void setPath(IConfiguration config, String cmdPath) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));
		if (cmdPath == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullCmdPath_Error_Text));
		// An empty path is rejected, unlike the prefix in setPrefix, which may be empty.
		if (cmdPath.isEmpty())
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_EmptyCmdPath_Error_Text));

		// set the option value
		IToolChain toolchain = config.getToolChain();

		// set the  path
		IOption option = toolchain.getOptionBySuperClassId(BUILD_OPTION_PATH_ID);
		ManagedBuildManager.setOption(config, toolchain, option, cmdPath);

	}

	/**
	 * Set the path to the given project
	 * 
	 * @param project
	 * @param cmdPath
	 * @throws CoreException
	 */
	public static void setPath(IProject project, String cmdPath) throws CoreException {
		// sanity check
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));

		// get the project managed information
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBuildInfo_Error_Text));

		// for each configuration, set the path
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations())
			setPath(config, cmdPath);

		// and save
		ManagedBuildManager.saveBuildInfo(project, true);
	}


	/**
	 * Get th default prefix 
	 * @param config
	 * @return prefix
	 * @throws BuildException
	 */
	public static String getPrefix(IConfiguration config) throws BuildException {
		// get the defaultPrefix
		String prefix = BUILD_CROSS_COMMAND_PREFIX;
		if (config != null) {
			IToolChain toolchain = config.getToolChain();
			IOption option = toolchain.getOptionBySuperClassId(BUILD_OPTION_PREFIX_ID);
			// This returns the option's default value, not the value set on the configuration. The
			// constant is used only when config is null.
			prefix = (String) option.getDefaultValue();
		}
		return prefix;
	}

	/**
	 * set the active prefix
	 * @param config
	 * @param prefix
	 * @throws CoreException
	 */
	public static void setPrefix(IConfiguration config, String prefix) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));
		// Only null is rejected, so an empty prefix is accepted.
		if (prefix == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullPrefix_Error_Text));

		// set the option value
		IToolChain toolchain = config.getToolChain();

		// set the prefix
		IOption option = toolchain.getOptionBySuperClassId(BUILD_OPTION_PREFIX_ID);
		ManagedBuildManager.setOption(config, toolchain, option, prefix);
	}

	/**
	 * Set the prefix to the given project
	 * 
	 * @param project
	 * @param prefix
	 * @throws CoreException
	 */
	public static void setPrefix(IProject project, String prefix) throws CoreException {
		// sanity check
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));

		// get the project managed information
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBuildInfo_Error_Text));

		// for each configuration, set the prefix
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations())
			setPrefix(config, prefix);

		// and save
		ManagedBuildManager.saveBuildInfo(project, true);
	}


	/**
	 * Define the script linker
	 * @param config
	 * @param tool
	 * @param customName
	 */
	public static void setLinkerScript(IConfiguration config, ITool tool,String customName){
		IOption optionLinkerScript = null;
		// The tool is picked by its display name. Any other name leaves the script unset.
		if (tool.getName().equals("MCU GCC Linker")) {
			optionLinkerScript = tool.getOptionById(TOOL_C_LINKER_SCRIPT_ID);
		}
		if (tool.getName().equals("MCU G++ Linker")) {
			optionLinkerScript = tool.getOptionById(TOOL_CPP_LINKER_SCRIPT_ID);
		}
		if (optionLinkerScript != null) {
			String name = "${workspace_loc:/${ProjName}}/LinkerScript.ld";
			// A null customName falls back to LinkerScript.ld at the project root in the
			// workspace.
			if (customName != null) {
				name = customName;
			}
			ManagedBuildManager.setOption(config, tool, optionLinkerScript, name);
		}
	}

	/**
	 * Set the instruction set to the given configuration for an GCC compiler ARM
	 * 
	 * @param config
	 * @throws CoreException
	 */
	public static void setInstructionSet(IConfiguration config) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));

		// set the option value
		IToolChain toolchain = config.getToolChain();
		IOption option = toolchain.getOptionBySuperClassId(BUILD_OPTION_INSTRUCTION_SET_ID);
		ManagedBuildManager.setOption(config, toolchain, option,
				BUILD_DEFAULT_INSTRUCTION_SET_THUMBII_ID);
	}

	/**
	 * Set the instruction set to the given project
	 * 
	 * @param project
	 * @throws CoreException
	 */
	public static void setInstructionSet(IProject project) throws CoreException {
		// sanity check
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));

		// get the project managed information
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBuildInfo_Error_Text));

		// for each configuration, set the instruction set
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations())
			setInstructionSet(config);

		// and save
		ManagedBuildManager.saveBuildInfo(project, true);
	}

	/**
	 * Keep the default dialects of the given configuration (no option is changed)
	 * @param config
	 * @throws CoreException 
	 */
	public static void setDialect(IConfiguration config) throws CoreException {
		// Passing "" for both dialects means no option is changed.
		setDialect(config, "", "");
	}

	/**
	 * @param project
	 * @throws CoreException 
	 */
	public static void setDialect(IProject project) throws CoreException {
		// sanity check
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));

		// get the project managed information
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBuildInfo_Error_Text));

		// for each configuration, set the dialect module
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations())
			setDialect(config);

		// and save
		ManagedBuildManager.saveBuildInfo(project, true);
	}

	/**
	 * @param config
	 * @param store
	 * @throws CoreException 
	 */
	public static void setDialect(IConfiguration config, IPreferenceStore store) throws CoreException {
		if (store == null) {
			// A null store keeps the default dialects.
			setDialect(config);
		} else {
			String isCDialectCProjectMustBeChanged = isCDialectCProjectMustBeChanged(store);
			String isCPPDialectCPPProjectMustBeChanged = isCPPDialectCPPProjectMustBeChanged(store);

			setDialect(config, 
					isCDialectCProjectMustBeChanged,
					isCPPDialectCPPProjectMustBeChanged);
		}
	}

	/**
	 * @param project
	 * @param store
	 * @throws CoreException 
	 */
	public static void setDialect(IProject project, IPreferenceStore store) throws CoreException {
		// sanity check
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));

		// get the project managed information
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBuildInfo_Error_Text));

		// for each configuration, set the dialect module
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations())
			setDialect(config,store);

		// and save
		ManagedBuildManager.saveBuildInfo(project, true);
	}

	/**
	 * @param config
	 * @param isCDialectCProjectMustBeChanged C dialect to set, or "" to keep it
	 * @param isCPPDialectCPPProjectMustBeChanged C++ dialect to set, or "" to keep it
	 * @throws CoreException 
	 */
	private static void setDialect(IConfiguration config, String isCDialectCProjectMustBeChanged, String isCPPDialectCPPProjectMustBeChanged) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));

		// for each level
		for (ITool o : config.getTools()) {
			for (IOption ot : o.getOptions()) {
				// The "" sentinel is tested by reference. This works only because the callers pass
				// the literal "" from isC...MustBeChanged or setDialect(config), so an empty
				// string built any other way would count as a dialect to set.
				if (isCDialectCProjectMustBeChanged != "") {
					if (ot.getBaseId().equals(BUILD_COMPILER_C_DIALECT_ID)) {
						ManagedBuildManager.setOption(config, o, ot, isCDialectCProjectMustBeChanged);
					}	
				}
				if (isCPPDialectCPPProjectMustBeChanged != "" ) {
					if (ot.getBaseId().equals(BUILD_COMPILER_CPP_DIALECT_ID)) {
						ManagedBuildManager.setOption(config, o, ot, isCPPDialectCPPProjectMustBeChanged);
					}
				}
			}
		}

	}

	/**
	 * @param prefCDialectCProject
	 * @param indexPrefCDialectCProject
	 * @return the C dialect to set, or "" if it is the default one
	 */
	private static String isCDialectCProjectMustBeChanged(String prefCDialectCProject, String indexPrefCDialectCProject) {
		String defaultValueCDialectCProject = getDefaultCDialect(BUILD_COMPILER_C_DIALECT_ID);
		if (indexPrefCDialectCProject != null) {
			// An empty preference maps to an empty index, and an empty index that differs from the
			// default is still returned. The caller's != "" test lets that through only when it is
			// not the interned literal.
			if (!indexPrefCDialectCProject.equalsIgnoreCase(defaultValueCDialectCProject)) {
				return indexPrefCDialectCProject;
			}
		}
		return "";
	}

	/**
	 * @param store
	 * @return the C dialect to set, or "" if it is the default one
	 */
	private static String isCDialectCProjectMustBeChanged(IPreferenceStore store) {
		String prefCDialectCProject = store.getString("SystemWorkbench.userCDialectCompilerOption");
		String indexPrefCDialectCProject = getIndexCDialect(BUILD_COMPILER_C_DIALECT_ID,prefCDialectCProject);
		return isCDialectCProjectMustBeChanged(prefCDialectCProject, indexPrefCDialectCProject);
	}

	/**
	 * @param prefCPPDialectCPPProject
	 * @param indexPrefCPPDialectCPPProject
	 * @return the C++ dialect to set, or "" if it is the default one
	 */
	private static String isCPPDialectCPPProjectMustBeChanged(String prefCPPDialectCPPProject, String indexPrefCPPDialectCPPProject) {
		String defaultValueCPPDialectCPPProject = getDefaultCDialect(BUILD_COMPILER_CPP_DIALECT_ID);
		if (indexPrefCPPDialectCPPProject != null) {
			if (!indexPrefCPPDialectCPPProject.equalsIgnoreCase(defaultValueCPPDialectCPPProject)) {
				return indexPrefCPPDialectCPPProject;
			}
		}
		return "";
	}

	/**
	 * @param store
	 * @return the C++ dialect to set, or "" if it is the default one
	 */
	private static String isCPPDialectCPPProjectMustBeChanged(IPreferenceStore store) {
		String prefCPPDialectCPPProject = store.getString("SystemWorkbench.userCppDialectForCPPProjectCompilerOption");
		String indexPrefCPPDialectCPPProject = getIndexCDialect(BUILD_COMPILER_CPP_DIALECT_ID,prefCPPDialectCPPProject);
		return isCPPDialectCPPProjectMustBeChanged(prefCPPDialectCPPProject,indexPrefCPPDialectCPPProject);
	}

	/**
	 * @param idOption
	 * @param idCDialect
	 * @return the enumerated id of the given dialect
	 */
	private static String getIndexCDialect(String idOption,String idCDialect) {
		String ret ="";
		// for each configuration
		for (IConfiguration cfg : ManagedBuildManager.getExtensionConfigurations(ManagedBuildManager.getExtensionToolChain(BUILD_AC6_MCU_TOOLCHAIN_BASE_ID),
				ManagedBuildManager.getProjectType(BUILD_AC6_MCU_TOOLCHAIN_EXE_PROJECT_ID))) {
			// for each level
			for (ITool o : cfg.getTools()) {
				for (IOption ot : o.getOptions()) {
					// contains() is used rather than equals(), so any option whose base id holds
					// idOption as a substring also matches.
					if (ot.getBaseId().contains(idOption)) {
						try {
							ret = ot.getEnumeratedId(idCDialect);
							// The break only leaves the option loop. Later tools and
							// configurations keep overwriting ret, so the last match wins.
							break;
						} catch (BuildException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}	

		return ret;
	}

	/**
	 * @param idOption
	 * @return the enumerated id of the default dialect
	 */
	private static String getDefaultCDialect(String idOption) {
		String ret ="";
		// for each configuration
		for (IConfiguration cfg : ManagedBuildManager.getExtensionConfigurations(ManagedBuildManager.getExtensionToolChain(BUILD_AC6_MCU_TOOLCHAIN_BASE_ID),
				ManagedBuildManager.getProjectType(BUILD_AC6_MCU_TOOLCHAIN_EXE_PROJECT_ID))) {
			// for each level
			for (ITool o : cfg.getTools()) {
				for (IOption ot : o.getOptions()) {
					// Unlike getIndexCDialect, the first enumerated match returns at once. The
					// selected enum is mapped to its command and then back to an enumerated id.
					if (ot.getBaseId().contains(idOption)) {
						try {
							int valueType = ot.getValueType();
							if (valueType == IOption.ENUMERATED) {
								String Val = ot.getSelectedEnum();
								Val = ot.getEnumCommand(Val);
								Val = ot.getEnumeratedId(Val);			
								return Val;
							}
						} catch (BuildException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}	

		return ret;
	}


	/**
	 * set the name of the generated artefact
	 * @param config
	 * @param core
	 * @throws CoreException
	 */
	public static void setBuildArtefactName(IConfiguration config, Core core) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));
		// core is not null-checked, so a null core throws NullPointerException. The name becomes
		// "${ProjName}_" plus the short core name.
		config.setArtifactName(ARTIFACT_NAME + "_" + core.getShortCoreName());
	}

	/**
	 * set the extension of the generated artefact
	 * @param config
	 * @throws CoreException
	 */
	public static void setBuildArtefactExtension(IConfiguration config) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));

        try {
		if (isBuildArtefactExecutable(config)) {
				config.setArtifactExtension(BUILD_EXECUTABLE_EXTENSION);
			} else {
				config.setArtifactExtension(BUILD_STATIC_LIB_EXTENSION);
		}
		} catch (CoreException e) {
			throw e;
		}
	}

	/**
	 * Set the artefact to the given project
	 * 
	 * @param project
	 * @throws CoreException
	 */
	public static void setBuildArtefactExtension(IProject project) throws CoreException {
		// sanity check
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));

		// get the project managed information
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBuildInfo_Error_Text));

		// for each configuration, set the extension
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations())
			setBuildArtefactExtension(config);

		// and save
		ManagedBuildManager.saveBuildInfo(project, true);
	}

	/**
	 * Check if the artefact type is executable
	 * @param config
	 * @return true if executable or false if it's a static lib
	 * @throws CoreException 
	 */
	private static boolean isBuildArtefactExecutable(IConfiguration config) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));

		if (config.getBuildArtefactType() != null) {
			// The artefact type name is matched in lower case. "exe" is tested before "static",
			// and any other type, or a null type, throws.
			if (config.getBuildArtefactType().getName().toLowerCase().contains("exe")) {
				return true;
			} else {
				if (config.getBuildArtefactType().getName().toLowerCase().contains("static")) {
					return false;
				}
			}
		}
		throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_UnsupportedBuildArtefactType_Error_Text));
	}

	/**
	 * set the Info build parallels
	 * @param config
	 * @param store
	 * @throws CoreException 
	 */
	public static void setInfoParallelBuild(IConfiguration config, IPreferenceStore store) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));

		if (store == null) {
			setInfoParallelBuild(config);
		} else {
			boolean bParallelEnable = store.getString("SystemWorkbench.userParallelBuildEnable").equalsIgnoreCase("true");
			// The stored strings are compared to "true" ignoring case; a missing key gives "",
			// which counts as false.
			boolean bParallelOptimalEnable = store.getString("SystemWorkbench.userParallelBuildOptimalEnable").equalsIgnoreCase("true");
			boolean bParallelNbJobsEnable  = store.getString("SystemWorkbench.userParallelBuildNbJobsEnable").equalsIgnoreCase("true");
			// The job count is kept as a string here and parsed later. An empty value means the
			// optimal count is used.
			String  bParrallelBuildUserJobCount = store.getString("SystemWorkbench.userParallelBuildNbJobs");
			boolean bParallelUnlimitedEnable = store.getString("SystemWorkbench.userParallelBuildUlimitedEnable").equalsIgnoreCase("true");

			setInfoParallelBuild(config,bParallelEnable,bParallelOptimalEnable,bParallelNbJobsEnable,bParrallelBuildUserJobCount,bParallelUnlimitedEnable);
		}
	}

	/**
	 * Set the Info build parallels to the given project
	 * 
	 * @param project
	 * @param store
	 * @throws CoreException
	 */
	public static void setInfoParallelBuild(IProject project, IPreferenceStore store) throws CoreException {
		// sanity check
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));

		// get preStore 
		if (store == null) {
			setInfoParallelBuild(project);
		}

		// get the project managed information
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBuildInfo_Error_Text));

		// for each configuration, set the builder parallels 
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations())
			setInfoParallelBuild(config,store);

		// and save
		ManagedBuildManager.saveBuildInfo(project, true);
	}


	/**
	 * set the Info build parallels
	 * @param config
	 * @throws CoreException 
	 */
	public static void setInfoParallelBuild(IConfiguration config) throws CoreException {
		// The defaults are parallel off, the optimal mode flagged and a count of 4, but since
		// parallel is off none of them is applied.
		setInfoParallelBuild(config, false, true, false, Integer.toString(4), false);
	}


	/**
	 * Set the Info build parallels to the given project
	 * 
	 * @param project
	 * @throws CoreException
	 */
	public static void setInfoParallelBuild(IProject project) throws CoreException {
		// sanity check
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));

		// get the project managed information
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBuildInfo_Error_Text));

		// for each configuration, set the builder parallels 
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations())
			setInfoParallelBuild(config);

		// and save
		ManagedBuildManager.saveBuildInfo(project, true);
	}


	/**
	 * 
	 * @param config
	 * @param bParallelEnable
	 * @param bParallelOptimalEnable
	 * @param bParallelNbJobsEnable
	 * @param bParrallelBuildUserJobCount
	 * @param bParallelUnlimitedEnable
	 * @throws CoreException
	 */
	private static void setInfoParallelBuild(IConfiguration config, boolean bParallelEnable, boolean bParallelOptimalEnable, boolean bParallelNbJobsEnable, String bParrallelBuildUserJobCount, boolean bParallelUnlimitedEnable) throws CoreException {
		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));

		// A non-empty job count must parse as an int, else parseInt throws NumberFormatException.
		// An empty count falls back to the processor count.
		int aParallelBuildnbJobs;
		if (bParrallelBuildUserJobCount.isEmpty())
			aParallelBuildnbJobs = getOptimalParallelJobNum();
		else
			aParallelBuildnbJobs = Integer.parseInt(bParrallelBuildUserJobCount);

		// With parallel build disabled nothing is changed. Existing builder settings are not
		// turned off.
		if (bParallelEnable) {
			IBuilder bld = config.getBuilder();

			// Enable multi-processor compilation (-j#)
			try {
				// Set the flag in the builder and the configuration
				bld.setParallelBuildOn(bParallelEnable);
				if (config instanceof Configuration) {
					((Configuration)config).setParallelDef(bParallelEnable);
				}
				if (config instanceof IMultiConfiguration) {
					((IMultiConfiguration)config).setParallelDef(bParallelEnable);
				}

				// Set the number of processes on the command line
				if (bParallelOptimalEnable) {
					if (config instanceof Configuration) {
						((Configuration)config).setParallelNumber(-1);
					}
					if (config instanceof IMultiConfiguration) {
						((IMultiConfiguration)config).setParallelNumber(-1);
					}
					bld.setParallelizationNum(-1);
				}

				if (bParallelNbJobsEnable) {
					if (config instanceof Configuration) {
						((Configuration)config).setParallelNumber(aParallelBuildnbJobs);
					}
					if (config instanceof IMultiConfiguration) {
						((IMultiConfiguration)config).setParallelNumber(aParallelBuildnbJobs);
					}
					bld.setParallelizationNum(aParallelBuildnbJobs);
				}

				if (bParallelUnlimitedEnable) {
					if (config instanceof Configuration) {
						((Configuration)config).setParallelNumber(Integer.MAX_VALUE);
					}
					if (config instanceof IMultiConfiguration) {
						((IMultiConfiguration)config).setParallelNumber(Integer.MAX_VALUE);
					}
					bld.setParallelizationNum(Integer.MAX_VALUE);
				}
			} catch (CoreException e) {
				throw e;
			}	            
		}
	}


	/**
	 * getOptimalParallelJobNum
	 * @return the number of available processors, minus one on Mac OS X
	 */
	private static int getOptimalParallelJobNum() {

		/*
		 * Use the number of available CPUs.
		 */
		int j = Runtime.getRuntime().availableProcessors();
		// on Mac OS X, keep one core free
		if ( j > 1 && Platform.getOS().equals(Platform.OS_MACOSX) ) {
			j--;
		}

		return j;
	}


	/**
	 * Set to the given project description, symbols defined in the given collection.
	 * No duplication is done.
	 * 
	 * @param project
	 * @param symbolCol A collection of symbol string. Each symbol string is to follow the pattern:
	 * <p>
	 * <code><i>SYMBOL_NAME</i></code> 
	 * </p>
	 * @throws CoreException Thrown in case of <i>CORE</i> issues that could not be handle at this point
	 */
	public static void setSymbols(IProject project, Collection<String> symbolCol) throws CoreException {

		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));
		if (symbolCol == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullSymbolCol_Error_Text));

		// get the C model project description
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);

		// for each project build configuration
		for (ICConfigurationDescription confDes:des.getConfigurations()) {

			// get the root folder description
			ICFolderDescription folderDescription = confDes.getRootFolderDescription();

			for(ICLanguageSetting lang:folderDescription.getLanguageSettings()){

				// get the defined symbols of this language
				List<ICLanguageSettingEntry>listMacro = lang.getSettingEntriesList(ICSettingEntry.MACRO);

				// get the symbols
				List<String> _symbolList = new ArrayList<String>();
				// A fresh list is built for each language, because the remove() calls below change
				// it per language.
				_symbolList.addAll(symbolCol);
				// The match is case-sensitive and looks at the configuration id, not its name. An
				// id such as "x.Debug.1" does not get the DEBUG symbol.
				if ( confDes.getId().contains("debug")) {
					// Add symbol DEBUG for Debug configuration
					_symbolList.add("DEBUG");
				}

				if ( confDes.getName().contains("_")) {
				   // The core name is everything after the first '_' in the configuration name.
				   // For example, "Debug_CM4" gives the symbol "CORE_CM4", and "A_B_C" gives
				   // "CORE_B_C".
				   String coreName = confDes.getName().substring(confDes.getName().indexOf("_")+1, confDes.getName().length());
				   _symbolList.add("CORE_" + coreName);
				}

				// for each symbol
				for(ICLanguageSettingEntry entry:listMacro){
					// asserts that it is not defined already
					_symbolList.remove(entry.getName());
				}

				// for each non-defined symbol
				for(String symbol: _symbolList){
					// append it to the entries
					listMacro.add(new CMacroEntry(symbol,"",ICSettingEntry.BUILTIN|ICSettingEntry.READONLY));//$NON-NLS-1$
				}

				// set the entries
				lang.setSettingEntries(ICSettingEntry.MACRO, listMacro);
				// Macro files are always reset to an empty list, so any macro file entries already
				// in the language setting are dropped.
				lang.setSettingEntries(ICSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>());
			}
		}

		// save modified project description
		try {
			CoreModel.getDefault().setProjectDescription(project, des, true, null);
		} catch (CoreException e) {
			throw e;
		}
	}

	/**
	 * set the include list in the given project configuration
	 * @param project
	 * @param includePathCol
	 * @throws CoreException 
	 */
	public static void setIncludeLocalPath(IProject project, Collection<String> includePathCol) throws CoreException {
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));
		if (includePathCol == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullIncludePathCol_Error_Text));

		// transform IncludePathCol into ICIncludePathEntry
		Set<ICIncludePathEntry> entryIncludePathSet = new HashSet<ICIncludePathEntry>();
		for (String includePath : includePathCol) {
			entryIncludePathSet.add(new CIncludePathEntry(includePath,ICSettingEntry.LOCAL));
		}

		// set IncludePath from ICIncludePathEntry
		setIncludePath(project, entryIncludePathSet);
	}

	/**
	 * set the include list in the given project configuration
	 * @param project
	 * @param entryIncludePathCol
	 * @throws CoreException 
	 */
	public static void setIncludePath(IProject project, Collection<ICIncludePathEntry> entryIncludePathCol) throws CoreException {
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));
		if (entryIncludePathCol == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullIncludePathCol_Error_Text));

		// get the project managed information
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullBuildInfo_Error_Text));

		// get the C model project description
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);

		// for each project build configuration (all configurations)
		for (ICConfigurationDescription confDes:des.getConfigurations()) {

			// get the root folder description
			ICFolderDescription folderDescription = confDes.getRootFolderDescription();

			// get the list of include paths from settings entries
			for(ICLanguageSetting lang:folderDescription.getLanguageSettings()){

				// get the include path 
				List<ICLanguageSettingEntry>projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);

				// append the other include paths 
				for(ICIncludePathEntry entryIncludePath: entryIncludePathCol) {

					// check if the the entryIncludePath already exist in the projectIncludePaths
					boolean duplicated = false;
					for (ICLanguageSettingEntry path_entry: projectIncludePaths)
						if (path_entry.getValue().equals(entryIncludePath.getValue())) {
							duplicated = true;
							break;
						}

					// we do not have duplication => register the new included path
					if (!duplicated)
						projectIncludePaths.add(entryIncludePath);
				}

				// and assign new include path
				lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
			}
		}

		// save modified project description
		try {
			CoreModel.getDefault().setProjectDescription(project, des, true, null);
		} catch (CoreException e) {
			throw e;
		}
	}

	/**
	 * set the indexer scope mode for the project
	 * @param project
	 * @param mode
	 */
	public static void setIndexerMode(IProject project, int mode) throws CoreException {
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));

		IndexerPreferences.setScope(project, mode);
		// The unused-headers property is turned off only for the project-private scope; other
		// modes only change the scope.
		if (mode == IndexerPreferences.SCOPE_PROJECT_PRIVATE) {
			// Enable indexer at project level, and disable headers analysis w/o direct include
			Properties props;
			props = IndexerPreferences.getProperties(project);
			props.setProperty(IndexerPreferences.KEY_INDEX_UNUSED_HEADERS_WITH_DEFAULT_LANG, "false");
			IndexerPreferences.setProperties(project, mode, props);
		}
	}

	/**
	 * Set properties of project to the exclude path lists
	 * @param project
	 * @param excludeList
	 * @throws CoreException 
	 */
	public static void setExcludedPath(IProject project, List<IPath> excludeList) throws CoreException {
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));
		if (excludeList == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullExcludeCol_Error_Text));

		for (IPath path : excludeList) {
			try {
				// Each path saves the project description on its own, so a failure part-way leaves
				// the earlier exclusions in place.
				setExcludedPath(project, path);
			} catch (CoreException e) {
				throw e;
			}
		}
	}
	/**
	 * Set properties of project to the exclude path lists
	 * Exclude means that no element of the body will be in
	 * the future IDE index
	 * @param project
	 * @param excludeCol
	 * @throws CoreException 
	 */
	public static void setExcludedPath(IProject project,  Collection<String> excludeCol) throws CoreException {
		List<IPath> excludeResourceList=new ArrayList<IPath>();
		for(String _file : excludeCol){
			File file=new File(_file);
			// Each path must exist on the file system. The first missing one throws before
			// anything is excluded.
			if(!(file.exists())){
				throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_InvalidExcludeFile_Error_Text));
			}

			IPath location = project.getWorkspace().getRoot().getFileForLocation(Path.fromOSString(file.getAbsolutePath())).getFullPath();
			excludeResourceList.add(location);
		}

		try {
			setExcludedPath(project, excludeResourceList);
		} catch (CoreException e) {
			throw e;
		}       
	}

	/**
	 * Set properties of project exclude path
	 * Exclude means that no element of the body will be in
	 * the future IDE index
	 * @param project
	 * @param path
	 * @throws CoreException 
	 */
	private static void setExcludedPath(IProject project, IPath path) throws CoreException {

		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));
		if (path == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullExcludeResource_Error_Text));

		ICProjectDescription projectDesc;
		// Get project description
		projectDesc = CoreModel.getDefault().getProjectDescription(project, true);

		// exclude on all configurations
		for(ICConfigurationDescription config: projectDesc.getConfigurations()){
			// get entries list
			ICSourceEntry[] newEntries = CDataUtil.setExcluded(path,project.getWorkspace().getRoot().findMember(path) instanceof IFolder, true, config.getSourceEntries());
			// assign new entries
			config.setSourceEntries(newEntries);
		}

		// set project description
		CoreModel.getDefault().setProjectDescription(project, projectDesc);
	}

	/**
	 * Function used to configure project to compute the specs file by the compiler (to remove all false positive) 
	 * 
	 * @param config
	 * @param isautoDiscoveryEnabled
	 * @throws CoreException
	 * @throws BuildException
	 */
	public static void setScannerDiscovery(IConfiguration config,boolean isautoDiscoveryEnabled) throws CoreException, BuildException {

		// sanity check
		if (config == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullConfiguration_Error_Text));

		// This cast assumes the managed project's owner is an IProject.
		IProject project = (IProject) config.getManagedProject().getOwner();
		if (project == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), UiMessages.BuildSetup_NullProject_Error_Text));

		// Get scanner info
		ICfgScannerConfigBuilderInfo2Set cbi = CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(config);
		IToolChain toolchain = config.getToolChain();
		IOption option = toolchain.getOptionBySuperClassId(BUILD_OPTION_PREFIX_ID);
		String prefix="";
		try {
			// getStringValue reads the option's current value, unlike getPrefix, which returns the
			// default value.
			prefix = option.getStringValue();
		} catch (BuildException e) {
			throw e;
		}
		Map<CfgInfoContext, IScannerConfigBuilderInfo2> map = cbi.getInfoMap();
		for(CfgInfoContext cfgInfoContext : map.keySet()){
			IScannerConfigBuilderInfo2 bi = map.get(cfgInfoContext);
			// Enable/Disable automatic discovery
			bi.setAutoDiscoveryEnabled(isautoDiscoveryEnabled);
			// Only the run command of the "specsFile" provider is rewritten; other providers in
			// the info map keep their commands.
			String providerId = "specsFile";
			String runCommand = bi.getProviderRunCommand(providerId);
			// drop any existing prefix, keeping the command after the last '-'
			if ((runCommand != null) && (!runCommand.contains(prefix))) {
				if (runCommand.contains("-")) {
					// The command is cut after its last '-', so the old prefix goes. For example,
					// "arm-none-eabi-gcc" becomes "gcc", and with the prefix "arm-other-eabi-" the
					// result is "arm-other-eabi-gcc".
					runCommand = runCommand.substring(runCommand.lastIndexOf("-") + 1);
				}
				//add prefix on runcommand
				bi.setProviderRunCommand(providerId, prefix + runCommand);	
			} 

			//save settings
			try {
				// Settings are saved for each context before its discovered data is cleared.
				bi.save();
			} catch (CoreException e) {
				e.printStackTrace();
				throw e;
			}

			/*
			 * Store the (empty) discovered path info as the persistent state,
			 * so that the paths are seen as already discovered.
			 */
			DiscoveredPathInfo pathInfo = new DiscoveredPathInfo(project);
			InfoContext infoContext = cfgInfoContext.toInfoContext();
			DiscoveredScannerInfoStore dsiStore = DiscoveredScannerInfoStore.getInstance();
			try {
				// The saved state is empty, so nothing discovered earlier is kept in it.
				dsiStore.saveDiscoveredScannerInfoToState(project, infoContext, pathInfo);
			} 
			catch (CoreException e) {
				e.printStackTrace();
				throw e;
			}

			/*
			 * Remove the discovered info and clear the data kept in memory
			 * by the scanner info collector.
			 */
			// the path cleaner
			CfgDiscoveredPathManager cdpManager = CfgDiscoveredPathManager.getInstance();
			cdpManager.removeDiscoveredInfo(project, cfgInfoContext);

			// the scanner info and symbol cleaner
			IScannerConfigBuilderInfo2 buildInfo2 = map.get(cfgInfoContext);
			if(buildInfo2 != null) {
				ScannerConfigProfileManager scpManager = ScannerConfigProfileManager.getInstance();
				String selectedProfileId = buildInfo2.getSelectedProfileId();
				final SCProfileInstance profileInstance = scpManager.getSCProfileInstance(project, infoContext, selectedProfileId);
				IScannerInfoCollector collector = profileInstance.getScannerInfoCollector();
				// Only collectors that support clearing have their in-memory data deleted.
				if(collector instanceof IScannerInfoCollectorCleaner){
					((IScannerInfoCollectorCleaner)collector).deleteAll(project);
				}
				// Setting this to null has no effect beyond the end of this loop pass.
				buildInfo2 = null;
			}
		}

	}
}
