/*
 * Builds a managed CDT project from the cross executable project type's extension configurations,
 * runs BuildSetupUtilities' setters over it, then checks every configuration. For each one it
 * checks the toolchain options, the tools' enumerated dialect options, the scanner discovery
 * command, the language setting entries and the source exclusions. Most setters take the whole
 * project, but setScannerDiscovery takes one configuration, so it is run per configuration after
 * each setPrefix call. createExecutableProject is also used by other tests to get a fresh project
 * with these configurations. The project is deleted only when the test reaches its end, so a
 * failed assertion leaves it in the workspace.
 */
package fr.ac6.mcu.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.ac6.mcu.ide.build.BuildSetupUtilities;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Mcu;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.build.internal.core.scannerconfig2.CfgScannerConfigProfileManager;
import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

/**
 * The build settings that BuildSetupUtilities gives a managed C project of the cross executable
 * type land in each configuration.
 */
public class BuildSetupTest {

	/**
	 * Makes a managed C project with the configurations of the cross executable type, as the New
	 * C Project wizard does (ProjectUtilities.convertToCDTProject does the same for the library).
	 */
	static IProject createExecutableProject(String name) throws Exception {
		// The handle is only a workspace path; create and open make the project folder, and
		// createCDTProject turns it into a C project so that CDT can hold a description for it.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		CCorePlugin.getDefault().createCDTProject(project.getDescription(), project, null);
		// The false argument asks for a new description rather than loading an existing one; the
		// loop fills it with configurations, and it is stored only by setProjectDescription.
		ICProjectDescriptionManager mngr = CoreModel.getDefault().getProjectDescriptionManager();
		ICProjectDescription des = mngr.createProjectDescription(project, false);
		ManagedProject mProj = new ManagedProject(des);
		// Each extension configuration that pairs the base toolchain with the executable project
		// type becomes one project configuration; the test later expects exactly two, one of them
		// named Debug.
		for (IConfiguration cf : ManagedBuildManager.getExtensionConfigurations(
				ManagedBuildManager.getExtensionToolChain(BuildSetupUtilities.BUILD_AC6_MCU_TOOLCHAIN_BASE_ID),
				ManagedBuildManager.getProjectType(BuildSetupUtilities.BUILD_AC6_MCU_TOOLCHAIN_EXE_PROJECT_ID))) {
			// calculateChildId derives a new id from the extension configuration's id, and the
			// copy is bound to a CDT configuration description made through the managed build data
			// provider.
			Configuration config = new Configuration(mProj, (Configuration) cf,
					ManagedBuildManager.calculateChildId(cf.getId(), null), false, true);
			config.setConfigurationDescription(des.createConfiguration(
					"org.eclipse.cdt.managedbuilder.core.configurationDataProvider", config.getConfigurationData()));
			// The build artifact takes the project's name.
			config.setArtifactName(name);
		}
		// Until this call the new configurations exist only in the description object.
		mngr.setProjectDescription(project, des);
		return project;
	}

	/**
	 * Project configurations hold child options with ids of their own, so the option is found by
	 * the id it derives from, and its string value is returned.
	 */
	private static String value(IToolChain toolchain, String optionId) throws Exception {
		return toolchain.getOptionBySuperClassId(optionId).getStringValue();
	}

	/**
	 * Keeps the entries' order, so the list comparisons made with it also check the order.
	 */
	private static List<String> names(ICLanguageSetting lang, int kind) {
		List<String> names = new ArrayList<>();
		for (ICLanguageSettingEntry entry : lang.getSettingEntriesList(kind))
			names.add(entry.getName());
		return names;
	}

	@Test
	public void settingsLandInEachConfiguration() throws Exception {
		// An empty Drivers/unused.c is created so that setExcludedPath gets the location of a real
		// file to turn into an exclusion pattern.
		IProject project = createExecutableProject("BuildSetup");
		project.getFolder("Drivers").create(true, true, null);
		IFile unused = project.getFile("Drivers/unused.c");
		unused.create(new ByteArrayInputStream(new byte[0]), true, null);
		// The store holds the dialect label a user would pick; setDialect must map it to the enum
		// id gnu.c.compiler.dialect.c99 that is checked below.
		Mcu mcu = new Mcu("stm32f401retx");
		mcu.setName("STM32F401RETx");
		mcu.setFpu("fpv4-sp-d16");
		Board board = new Board("NUCLEO-F401RE");
		PreferenceStore store = new PreferenceStore();
		store.setValue("SystemWorkbench.userCDialectCompilerOption", "ISO C99 (-std=c99)");

		BuildSetupUtilities.setMcu(project, mcu);
		BuildSetupUtilities.setBoard(project, board);
		BuildSetupUtilities.setFpu(project, mcu);
		BuildSetupUtilities.setDialect(project, store);
		// the scanner discovery command follows a change of prefix
		for (String prefix : new String[] { "arm-none-eabi-", "arm-other-eabi-" }) {
			// Each pass sets the prefix on the project, then refreshes discovery per
			// configuration. Only the second prefix, arm-other-eabi-, must remain in the prefix
			// option and in the specs command, giving arm-other-eabi-gcc.
			BuildSetupUtilities.setPrefix(project, prefix);
			for (IConfiguration config : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations())
				BuildSetupUtilities.setScannerDiscovery(config, false);
		}
		BuildSetupUtilities.setSymbols(project, List.of("STM32F4", "STM32F401xE"));
		BuildSetupUtilities.setIncludeLocalPath(project, List.of("inc"));
		// The exclusion is passed as an absolute OS path; each configuration must hold it as the
		// project-relative pattern Drivers/unused.c.
		BuildSetupUtilities.setExcludedPath(project, List.of(unused.getLocation().toOSString()));

		// The configurations are fetched again from the build info, so the checks read what the
		// setters stored.
		IConfiguration[] configs = ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations();
		assertEquals(2, configs.length);
		for (IConfiguration config : configs) {
			IToolChain tc = config.getToolChain();
			assertEquals("arm-other-eabi-", value(tc, BuildSetupUtilities.BUILD_OPTION_PREFIX_ID));
			assertEquals("STM32F401RETx", value(tc, BuildSetupUtilities.BUILD_OPTION_MCU_ID));
			assertEquals("NUCLEO-F401RE", value(tc, BuildSetupUtilities.BUILD_OPTION_BOARD_ID));
			// The FPU option must hold the MCU's own option value for fpv4-sp-d16, and the float
			// ABI must be hard.
			assertEquals(mcu.getFpuOptionValue(), value(tc, BuildSetupUtilities.BUILD_OPTION_FPU_ID));
			assertEquals(BuildSetupUtilities.BUILD_OPTION_FLOATABI_VALUE_HARD_ID, value(tc, BuildSetupUtilities.BUILD_OPTION_FLOATABI_ID));
			// Gathers every enumerated option of every tool in tool order. Exactly two are
			// expected, the C dialect set to c99 and the C++ dialect left at its default, so any
			// further enumerated option would fail this check.
			List<String> dialects = new ArrayList<>();
			for (ITool tool : config.getTools())
				for (IOption option : tool.getOptions())
					if (option.getValueType() == IOption.ENUMERATED)
						dialects.add(option.getSelectedEnum());
			assertEquals(List.of("gnu.c.compiler.dialect.c99", "gnu.cpp.compiler.dialect.default"), dialects);
			// Only the first entry of the discovery info map is read; its specsFile command must
			// be the last prefix followed by gcc.
			assertEquals("arm-other-eabi-gcc", CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(config)
					.getInfoMap().values().iterator().next().getProviderRunCommand("specsFile"));

			ICConfigurationDescription cfgDes = ManagedBuildManager.getDescriptionForConfiguration(config);
			// Debug also carries a DEBUG macro after the two symbols that were set, and names
			// keeps order, so the set symbols must come first.
			List<String> symbols = new ArrayList<>(List.of("STM32F4", "STM32F401xE"));
			if (config.getName().equals("Debug"))
				symbols.add("DEBUG");
			// Every language of the root folder must carry the same macros and include path.
			for (ICLanguageSetting lang : cfgDes.getRootFolderDescription().getLanguageSettings()) {
				assertEquals(symbols, names(lang, ICSettingEntry.MACRO));
				assertEquals(List.of("inc"), names(lang, ICSettingEntry.INCLUDE_PATH));
			}
			// There must be a single source entry, holding the excluded file as a portable
			// project-relative path.
			ICSourceEntry[] sources = cfgDes.getSourceEntries();
			assertEquals(1, sources.length);
			assertEquals(List.of(IPath.fromPortableString("Drivers/unused.c")), List.of(sources[0].getExclusionPatterns()));
		}
		project.delete(true, null);
	}
}
