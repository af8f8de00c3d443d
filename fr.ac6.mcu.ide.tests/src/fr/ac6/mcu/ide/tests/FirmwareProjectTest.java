/*
 * Lays out two tiny firmware trees, one HAL and one standard peripheral, in a temporary repository
 * shared by all tests. Their sources compile only when the right macros and include paths are set.
 * Each test makes a project through NewProjectTest.target, publishes the structure page's
 * properties as the wizard would, and runs its operations. It then checks which firmware files
 * were copied into the project or into a separate _lib project, and the Debug configuration's
 * macros, include paths and source exclusions. Last, the project must build; the #error lines in
 * the files make a missing define or an unexcluded file break that build.
 */
package fr.ac6.mcu.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.ide.engine.CustomBoardGenerator;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Finish of the new project wizard with a firmware installed: the drivers its script names go
 * into the project or into a static library project, and the project builds to an ELF file.
 */
public class FirmwareProjectTest {

	/**
	 * Id of the wizard page whose properties the project operations read; every property set below
	 * is stored under it.
	 */
	private static final String PAGE = "fr.ac6.mcu.ide.build.SetProjectStructureWizardPage";
	/**
	 * Static, so the folder made for the BeforeAll setup is the same one every test reads.
	 */
	@TempDir
	static Path repository;

	/** A tiny firmware: each file is a path and its content */
	private static Path firmware(String root, String... files) throws Exception {
		// files holds pairs, a path then its content, so the loop steps by two; an odd count would
		// throw at files[i + 1].
		for (int i = 0; i < files.length; i += 2) {
			Path file = repository.resolve(root).resolve(files[i]);
			Files.createDirectories(file.getParent());
			Files.writeString(file, files[i + 1]);
		}
		return repository.resolve(root);
	}

	@BeforeAll
	static void install() throws Exception {
		// c and h hold the shared path prefixes of the first tree.
		String c = "Drivers/CMSIS/Device/ST/STM32F1xx/", h = "Drivers/STM32F1xx_HAL_Driver/";
		// HAL tree: headers and sources need STM32F103xB and USE_HAL_DRIVER; the msp template
		// holds an #error and must stay out of the build. It also has a board support file for the
		// Nucleo board and a middleware file that must not be copied.
		firmware("STM32Cube_FW_F1_V1.8.0", "Drivers/CMSIS/Include/core_cm3.h", "",
				c + "Include/stm32f1xx.h", "#include \"core_cm3.h\"\n#ifndef STM32F103xB\n#error device\n#endif\n",
				c + "Source/Templates/system_stm32f1xx.c", "#include \"stm32f1xx.h\"\nunsigned SystemCoreClock = 8000000;\n",
				h + "Inc/stm32f1xx_hal.h", "#include \"stm32f1xx_hal_conf.h\"\nint HAL_Init(void);\n",
				h + "Inc/stm32f1xx_hal_conf_template.h", "#include \"stm32f1xx.h\"\n",
				h + "Src/stm32f1xx_hal.c", "#include \"stm32f1xx_hal.h\"\n#ifndef USE_HAL_DRIVER\n#error\n#endif\nint HAL_Init(void) { return 0; }\n",
				h + "Src/stm32f1xx_hal_msp_template.c", "#error template\n",
				"Drivers/BSP/STM32F1xx_Nucleo/stm32f1xx_nucleo.c", "#include \"stm32f1xx_hal.h\"\nint BSP_Init(void) { return HAL_Init(); }\n",
				"Middlewares/Third_Party/FatFs/src/ff.c", "int f_mount;\n");
		// Standard peripheral tree: stm32f10x.h needs STM32F10X_MD, the gpio source needs
		// USE_STDPERIPH_DRIVER, and core_cm3.c holds an #error and must be excluded. The gcc
		// startup file gives the vector table and a Reset_Handler that calls SystemInit and then
		// main.
		String d = "Libraries/CMSIS/CM3/DeviceSupport/ST/STM32F10x/", s = "Libraries/STM32F10x_StdPeriph_Driver/";
		firmware("STM32F10x_StdPeriph_Lib_V3.5.0", "Libraries/CMSIS/CM3/CoreSupport/core_cm3.h", "",
				"Libraries/CMSIS/CM3/CoreSupport/core_cm3.c", "#error excluded\n",
				d + "stm32f10x.h", "#ifndef STM32F10X_MD\n#error density\n#endif\n#include \"stm32f10x_conf.h\"\nvoid SystemInit(void);\n",
				d + "system_stm32f10x.c", "#include \"stm32f10x.h\"\nvoid SystemInit(void) {}\n",
				d + "startup/gcc_ride7/startup_stm32f10x_md.s", ".syntax unified\n.thumb\n.section .isr_vector,\"a\"\n.word _estack\n.word Reset_Handler\n"
						+ ".text\n.thumb_func\n.global Reset_Handler\nReset_Handler:\nbl SystemInit\nbl main\nb .\n",
				s + "inc/stm32f10x_gpio.h", "void GPIO_Init(void);\n",
				s + "src/stm32f10x_gpio.c", "#include \"stm32f10x.h\"\n#ifndef USE_STDPERIPH_DRIVER\n#error\n#endif\nvoid GPIO_Init(void) {}\n",
				"Project/STM32F10x_StdPeriph_Template/stm32f10x_conf.h", "#include \"stm32f10x_gpio.h\"\n",
				"Utilities/STM32_EVAL/Common/eval.c", "int eval;\n");
	}

	/**
	 * Makes the managed project, publishes the pages' properties for a board on STM32F103RBTx with
	 * the firmware and runs the pages' operations, as Finish does.
	 */
	private static IProject finish(String name, String board, String libType, String driver, String drivers, String firmware) throws Exception {
		// The properties stand for the wizard's choices. lib_type names the firmware style, driver
		// is PROJECT or STATIC, list_drivers names drivers to copy, such as STM32F1xx_Nucleo:, and
		// firmwareLoc points at the unpacked tree.
		IProject project = NewProjectTest.target(name, "STM32F103RBTx", board);
		MBSCustomPageManager.addPageProperty(PAGE, "empty", "false");
		MBSCustomPageManager.addPageProperty(PAGE, "lib_type", libType);
		MBSCustomPageManager.addPageProperty(PAGE, "driver", driver);
		MBSCustomPageManager.addPageProperty(PAGE, "list_drivers", drivers);
		MBSCustomPageManager.addPageProperty(PAGE, "firmwareLoc", repository.resolve(firmware).toString());
		// Runs what Finish would, so the files and settings are in place on return.
		NewProjectTest.runOperations();
		return project;
	}

	/**
	 * Returns the CDT description of the configuration named Debug, or null when there is none.
	 */
	private static ICConfigurationDescription debug(IProject project) {
		for (ICConfigurationDescription cfg : CCorePlugin.getDefault().getProjectDescription(project).getConfigurations())
			if (cfg.getName().equals("Debug"))
				return cfg;
		return null;
	}

	private static List<String> entries(IProject project, int kind) {
		List<String> names = new ArrayList<>();
		// Only the first language setting of the root folder is read.
		for (ICLanguageSettingEntry e : debug(project).getRootFolderDescription().getLanguageSettings()[0].getSettingEntriesList(kind))
			names.add(e.getName());
		return names;
	}

	/**
	 * Returns the exclusion patterns of the source entry whose path equals entry as a list string,
	 * for example [Src/stm32f1xx_hal_msp_template.c], or null when no entry has that path.
	 */
	private static String exclusions(IProject project, String entry) {
		for (ICSourceEntry e : debug(project).getSourceEntries())
			if (e.getValue().equals(entry))
				return List.of(e.getExclusionPatterns()).toString();
		return null;
	}

	/**
	 * findMember gives null for a missing file or folder, so passing false checks that the path is
	 * absent; the failure message names the project and the path.
	 */
	private static void assertFiles(IProject project, boolean exist, String... files) {
		for (String file : files)
			assertEquals(exist, project.findMember(file) != null, project.getName() + "/" + file);
	}

	@Test
	public void halDriversAsSources() throws Exception {
		// Drivers are copied into the project itself: stm32f1xx_hal_conf.h must appear although
		// the firmware has only its template. A generated startup file, sysmem.c and a linker
		// script are added, Middlewares is left out, and no _lib project is made.
		IProject project = finish("fwhal", "NUCLEO-F103RB", "hal", "PROJECT", "STM32F1xx_Nucleo:", "STM32Cube_FW_F1_V1.8.0");
		assertFiles(project, true, "CMSIS/core/core_cm3.h", "CMSIS/device/stm32f1xx.h", "CMSIS/device/system_stm32f1xx.c",
				"HAL_Driver/Src/stm32f1xx_hal.c", "HAL_Driver/Inc/stm32f1xx_hal_conf.h", "Utilities/STM32F1xx_Nucleo/stm32f1xx_nucleo.c",
				"startup/startup_stm32.s", "startup/sysmem.c", "LinkerScript.ld");
		assertFiles(project, false, "Middlewares");
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("fwhal_lib").exists());
		// The macros must cover the driver style, the device define the firmware header tests and
		// the board define; the include paths point at the copied folders.
		assertTrue(entries(project, ICSettingEntry.MACRO).containsAll(List.of("USE_HAL_DRIVER", "STM32F103xB", "NUCLEO_F103RB")));
		assertTrue(entries(project, ICSettingEntry.INCLUDE_PATH).containsAll(List.of("${workspace_loc:/fwhal/CMSIS/core}",
				"${workspace_loc:/fwhal/CMSIS/device}", "${workspace_loc:/fwhal/HAL_Driver/Inc}", "${workspace_loc:/fwhal/Utilities/STM32F1xx_Nucleo}")));
		// The msp template must be excluded from the HAL_Driver source entry, because its #error
		// would stop the build.
		assertEquals("[Src/stm32f1xx_hal_msp_template.c]", exclusions(project, "/fwhal/HAL_Driver"));
		NewProjectTest.assertBuilds(project);
	}

	@Test
	public void stdPeriphDriversAsStaticLibrary() throws Exception {
		// With STATIC the drivers go to a separate fwspl_lib project, the conf header from the
		// firmware's template project lands in its inc folder, and the main project keeps only the
		// startup and linker files.
		IProject project = finish("fwspl", "NUCLEO-F103RB", "stdperiph", "STATIC", "", "STM32F10x_StdPeriph_Lib_V3.5.0");
		IProject lib = ResourcesPlugin.getWorkspace().getRoot().getProject("fwspl_lib");
		assertFiles(lib, true, "CMSIS/core/core_cm3.h", "CMSIS/device/system_stm32f10x.c", "StdPeriph_Driver/src/stm32f10x_gpio.c",
				"StdPeriph_Driver/inc/stm32f10x_conf.h");
		assertFiles(lib, false, "Utilities", "startup");
		// the firmware's own startup file, and no generated one
		assertFiles(project, true, "startup/startup_stm32f10x_md.s", "LinkerScript.ld");
		assertFiles(project, false, "CMSIS", "StdPeriph_Driver", "startup/startup_stm32.s");
		// Both projects need the same defines, since the library's sources and the main file
		// include stm32f10x.h, which needs STM32F10X_MD.
		for (IProject p : List.of(project, lib))
			assertTrue(entries(p, ICSettingEntry.MACRO).containsAll(List.of("USE_STDPERIPH_DRIVER", "STM32F10X_MD", "STM32F103xB")));
		assertTrue(entries(project, ICSettingEntry.INCLUDE_PATH).contains("${workspace_loc:/fwspl_lib/StdPeriph_Driver/inc}"));
		// core_cm3.c holds an #error, so it must be excluded from the library's root source entry.
		assertEquals("[CMSIS/core/core_cm3.c]", exclusions(lib, "/fwspl_lib"));
		// main calls GPIO_Init, so the link needs the library, which is built first so that
		// Debug/libfwspl_lib.a exists.
		project.getFile("src/main.c").create(new ByteArrayInputStream("#include \"stm32f10x.h\"\nint main(void) { GPIO_Init(); for (;;); }\n".getBytes()), true, null);
		lib.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertTrue(lib.getFile("Debug/libfwspl_lib.a").exists());
		NewProjectTest.assertBuilds(project);
	}

	/**
	 * A custom board gets the firmware's startup file and no generated one, as a shipped board does
	 */
	@Test
	public void customBoardWithFirmwareStartup() throws Exception {
		// The custom board repository is made inside the shared temporary folder, and the refresh
		// reads it into the database.
		MCUIdeResources.setTestOrientedCustomBoardRepository(Files.createDirectories(repository.resolve("boards")).toFile());
		MCUIdeResources db = MCUIdeResources.getInstance();
		db.forceRefreshCustomBoardSet();
		Board board = new Board("FwBoard");
		board.setCustom(true);
		board.setMcuId(db.getMcu("STM32F103RBTx").getId());
		// The board carries only an MCU; it is taken out of the database once the project exists.
		new CustomBoardGenerator(board, BoardUsageType.NEW_PRJ_SETUP).addCustomBoardToDb();
		IProject project = finish("fwcustom", "FwBoard", "stdperiph", "PROJECT", "", "STM32F10x_StdPeriph_Lib_V3.5.0");
		db.removeBoardFromSupportedBoardSet(board);
		// Lists the startup folder on disk: it must hold exactly one .s file, the firmware's
		// startup_stm32f10x_md.s.
		assertEquals("[startup_stm32f10x_md.s]", List.of(project.getFolder("startup").getLocation().toFile().list((dir, f) -> f.endsWith(".s"))).toString());
		// A main that loops forever is enough to link, since the startup file calls main.
		project.getFile("src/main.c").create(new ByteArrayInputStream("int main(void) { for (;;); }\n".getBytes()), true, null);
		NewProjectTest.assertBuilds(project);
	}
}
