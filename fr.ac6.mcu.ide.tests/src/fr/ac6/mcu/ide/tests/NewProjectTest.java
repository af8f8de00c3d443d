/*
 * Checks that the MCU new-project wizard, finished without firmware, gives a correctly configured
 * project that builds. singleCoreBoard drives the real CProjectWizard dialog on the UI thread by
 * finding widgets and firing Selection events on them. The other tests skip the dialog: target
 * makes a managed project and publishes the target page's properties into MBSCustomPageManager,
 * and runOperations then runs SetConfigOperation followed by SetProjectStructureOperation. The
 * page properties are static state held by MBSCustomPageManager, so target (and finish, for the
 * structure page) must run before runOperations. Results are read back through the CDT managed
 * build model and the generated files, and assertBuilds runs a full build.
 */
package fr.ac6.mcu.ide.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import fr.ac6.mcu.ide.process.SetConfigOperation;
import fr.ac6.mcu.ide.process.SetProjectStructureOperation;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.ui.wizards.SetConfigWizardPage;
import fr.ac6.mcu.ide.ui.wizards.SetProjectStructureWizardPage;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.CProjectWizard;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * Finish of the new project wizard without firmware, through its pages or with the operations of
 * the target and firmware pages run on the properties the pages publish: the project builds to an
 * ELF file.
 */
public class NewProjectTest {

	/**
	 * Prefix of the toolchain option superclass ids; the tests append prefix, path, mcu, board,
	 * instructionSet and core to it.
	 */
	private static final String CFG = "fr.ac6.managedbuild.option.gnu.cross.";

	/**
	 * Makes the managed project and publishes the target page's properties, as the page does
	 */
	static IProject target(String name, String mcu, String board) throws Exception {
		// The project exists before any operation runs; the operations later read its name from
		// the published properties and add the MCU settings to it.
		IProject project = BuildSetupTest.createExecutableProject(name);
		// The manager is started afresh so that properties published by an earlier test are not
		// carried into this one; both pages are then constructed, as the wizard would construct
		// them, before any property is added.
		MBSCustomPageManager.init();
		new SetConfigWizardPage();
		new SetProjectStructureWizardPage();
		// SetConfigOperation reads these keys under the SetConfigWizardPage id; the MCU and board
		// must exist in the target database, otherwise the operation fails, as unknownTarget
		// checks.
		MBSCustomPageManager.addPageProperty(SetConfigWizardPage.PAGE_ID, "crossProjectName", name);
		MBSCustomPageManager.addPageProperty(SetConfigWizardPage.PAGE_ID, "targetMcu", mcu);
		MBSCustomPageManager.addPageProperty(SetConfigWizardPage.PAGE_ID, "targetBoard", board);
		return project;
	}

	/**
	 * Runs the pages' operations, in page order, as Finish does
	 */
	static void runOperations() throws Exception {
		// Neither operation takes arguments: each reads the page properties that target and finish
		// have already published, so those properties must be set before this call.
		new SetConfigOperation().run(new NullProgressMonitor());
		new SetProjectStructureOperation().run(new NullProgressMonitor());
	}

	private static IProject finish(String name, String mcu, String board, boolean noStartup) throws Exception {
		IProject project = target(name, mcu, board);
		// The structure page's property is published under its literal id as the string "true" or
		// "false"; with "true", no startup sources and no linker script are generated, as
		// noStartupFiles checks.
		MBSCustomPageManager.addPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "without_startup", String.valueOf(noStartup));
		runOperations();
		return project;
	}

	/**
	 * Fails with the file name as the message when the workspace file is missing; otherwise reads
	 * the contents from disk through the file's file-system location.
	 */
	private static String read(IProject project, String file) throws Exception {
		assertTrue(project.getFile(file).exists(), file);
		return Files.readString(project.getFile(file).getLocation().toFile().toPath());
	}

	/**
	 * Collects the source-entry values of the configuration with this name from the CDT project
	 * description, for example /nucleo/src; the list is empty when no configuration has that name.
	 */
	private static List<String> sourceEntries(IProject project, String cfgName) {
		List<String> entries = new ArrayList<>();
		for (ICConfigurationDescription cfg : CCorePlugin.getDefault().getProjectDescription(project).getConfigurations())
			if (cfg.getName().equals(cfgName))
				for (ICSourceEntry entry : cfg.getSourceEntries())
					entries.add(entry.getValue());
		return entries;
	}

	/**
	 * Returns the script path from the first tool that has the cross linker's script option, or
	 * null when no tool of the configuration has that option.
	 */
	private static String linkerScript(IConfiguration cfg) throws Exception {
		for (ITool tool : cfg.getTools())
			if (tool.getOptionById("fr.ac6.managedbuild.tool.gnu.cross.c.linker.script") != null)
				return tool.getOptionById("fr.ac6.managedbuild.tool.gnu.cross.c.linker.script").getStringValue();
		return null;
	}

	/**
	 * Builds the default configuration: no problem marker and an ELF file in its output folder
	 */
	static void assertBuilds(IProject project) throws Exception {
		// The problem markers are read after the build, so that a failing build reports the
		// message of its first error marker.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// Only error severity fails the test; warnings pass, and so does a marker with no
		// severity, which reads as 0.
		for (IMarker marker : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE))
			assertFalse(marker.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR, marker.getAttribute(IMarker.MESSAGE, ""));
		IConfiguration cfg = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		// The artifact name can hold the ${ProjName} macro, which is replaced here: for a project
		// named nucleo and an artifact named ${ProjName}, the check looks for nucleo.elf in the
		// folder named after the configuration.
		String elf = cfg.getArtifactName().replace("${ProjName}", project.getName()) + ".elf";
		assertTrue(project.getFolder(cfg.getName()).getFile(elf).exists(), elf);
	}

	/**
	 * The first control of the type under the composite that passes the test, or null
	 */
	private static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
		// Depth-first, in child order: a control is tested before its own children, so a matching
		// composite wins over any match inside it. Returns null when nothing matches.
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			T found = c instanceof Composite k ? find(k, type, test) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Picks the first item starting with the text in the first combo that offers one, as a user does
	 */
	private static void choose(Shell shell, String text) {
		// The combo is identified by having an item with the prefix, not by its position, which
		// tells the series combo from the board combo; when no combo offers the prefix, find
		// returns null and the next line fails.
		Combo combo = find(shell, Combo.class, c -> List.of(c.getItems()).stream().anyMatch(i -> i.startsWith(text)));
		combo.select(List.of(combo.getItems()).stream().filter(i -> i.startsWith(text)).map(combo::indexOf).findFirst().get());
		// select sends no event, so the page's Selection listeners are notified by hand, as a
		// user's pick would notify them.
		combo.notifyListeners(SWT.Selection, new Event());
	}

	private static void press(Shell shell, String label) {
		Button button = find(shell, Button.class, b -> b.getText().equals(label));
		// A disabled Next or Finish button fails here with its label as the message, instead of
		// the event being sent to a button a user could not press.
		assertTrue(button.isEnabled(), label);
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * File > New > C Project: name, MCU Executable, all configurations, NUCLEO-F103RB on the target
	 * page, "No firmware" kept on the firmware page, Finish
	 */
	@Test
	public void singleCoreBoard() throws Exception {
		// SWT widgets may only be touched on the UI thread, so the whole dialog session runs
		// inside syncExec; setBlockOnOpen(false) lets open return so the test can drive the
		// dialog.
		Display.getDefault().syncExec(() -> {
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new CProjectWizard());
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			// The first editable text field in the dialog is the project name.
			find(shell, Text.class, t -> (t.getStyle() & SWT.READ_ONLY) == 0).setText("nucleo");
			org.eclipse.swt.widgets.List types = find(shell, org.eclipse.swt.widgets.List.class, l -> true);
			types.setSelection(types.indexOf("MCU Executable"));
			// The type list is selected and its listeners notified, as a user's click would do, so
			// the wizard moves on with the MCU Executable type.
			types.notifyListeners(SWT.Selection, new Event());
			// The first Next leaves the name and type page and the second leaves the
			// configurations page, with all configurations kept; this reaches the target page.
			press(shell, IDialogConstants.NEXT_LABEL);
			press(shell, IDialogConstants.NEXT_LABEL);
			choose(shell, "STM32F1");
			choose(shell, "NUCLEO-F103RB");
			press(shell, IDialogConstants.NEXT_LABEL);
			// No firmware must already be the selected choice when the firmware page opens; Finish
			// then runs both pages' operations.
			assertTrue(find(shell, Button.class, b -> b.getText().equals(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_NoFirmware_RadioButton_Label)).getSelection());
			press(shell, IDialogConstants.FINISH_LABEL);
		});
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("nucleo");
		// A single-core MCU gets the MCU nature and the single-core nature, but not the multi-core
		// nature.
		assertTrue(project.hasNature("fr.ac6.mcu.ide.core.MCUProjectNature"));
		assertTrue(project.hasNature("fr.ac6.mcu.ide.core.MCUSingleCoreProjectNature"));
		assertFalse(project.hasNature("fr.ac6.mcu.ide.core.MCUMultiCoreProjectNature"));
		for (IConfiguration cfg : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations()) {
			IToolChain tc = cfg.getToolChain();
			// Every configuration's toolchain must carry the cross prefix, the compiler path
			// variable, the part number STM32F103RBTx that comes with the chosen board, the board
			// itself, and the Thumb-II instruction set.
			assertEquals("arm-none-eabi-", tc.getOptionBySuperClassId(CFG + "prefix").getStringValue());
			assertEquals("${openstm32_compiler_path}", tc.getOptionBySuperClassId(CFG + "path").getStringValue());
			assertEquals("STM32F103RBTx", tc.getOptionBySuperClassId(CFG + "mcu").getStringValue());
			assertEquals("NUCLEO-F103RB", tc.getOptionBySuperClassId(CFG + "board").getStringValue());
			assertEquals(CFG + "instructionSet.thumbII", tc.getOptionBySuperClassId(CFG + "instructionSet").getSelectedEnum());
			// A single linker script at the project root is shared by every configuration.
			assertEquals("${workspace_loc:/${ProjName}}/LinkerScript.ld", linkerScript(cfg));
			// The entries are sorted so that the check does not depend on their order.
			assertEquals(List.of("/nucleo/src", "/nucleo/startup"), sourceEntries(project, cfg.getName()).stream().sorted().toList());
		}
		List<String> symbols = new ArrayList<>();
		// Only the first configuration's root folder and its first language setting are read;
		// containsAll lets other macros be present as well.
		for (ICLanguageSettingEntry e : CCorePlugin.getDefault().getProjectDescription(project).getConfigurations()[0]
				.getRootFolderDescription().getLanguageSettings()[0].getSettingEntriesList(ICSettingEntry.MACRO))
			symbols.add(e.getName());
		assertTrue(symbols.containsAll(List.of("STM32F1", "STM32F103xB", "NUCLEO_F103RB")), symbols.toString());

		String ld = read(project, "LinkerScript.ld");
		// The memory lines must match exactly, tabs and newlines included: 128K of flash at
		// 0x08000000 and 20K of RAM at 0x20000000.
		assertTrue(ld.contains("  FLASH (rx)\t\t: ORIGIN = 0x08000000, LENGTH = 128K\n  RAM (xrw)\t\t: ORIGIN = 0x20000000, LENGTH = 20K\n"), ld);
		// The stack top is the end of RAM: 0x20000000 + 20K (0x5000) = 0x20005000. Initialised
		// data is placed in RAM and loaded from FLASH.
		assertTrue(ld.contains("_estack = 0x20005000;") && ld.contains("} >RAM AT> FLASH"), ld);
		// vector table: interrupts 0, 1, 5, 28, 37 and 38 of the SVD file, reserved entries between
		String startup = read(project, "startup/startup_stm32.s");
		assertTrue(startup.contains(".word\tWWDG_IRQHandler  \t/* 0: Window Watchdog interrupt"), startup);
		assertTrue(startup.contains(".word\t0                \t/* 4: Reserved"), startup);
		assertTrue(startup.contains(".word\tUSART2_IRQHandler\t/* 38: USART2 global interrupt"), startup);
		// An IRQ handler is aliased to Default_Handler with .thumb_set.
		assertTrue(startup.contains(".thumb_set\tRCC_IRQHandler, Default_Handler"), startup);
		assertTrue(read(project, "startup/sysmem.c").contains("_sbrk"));
		assertBuilds(project);
	}

	@Test
	public void twoCoreMcu() throws Exception {
		// A two-core part on the generic board, with the startup files kept.
		IProject project = finish("dual", "STM32H745ZITx", "genericBoard", false);
		assertTrue(project.hasNature("fr.ac6.mcu.ide.core.MCUMultiCoreProjectNature"));
		assertFalse(project.hasNature("fr.ac6.mcu.ide.core.MCUSingleCoreProjectNature"));
		IConfiguration[] cfgs = ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations();
		// The check expects four configurations; those whose names end in _CM7 are checked as the
		// CM7 core and all the others as CM4.
		assertEquals(4, cfgs.length);
		for (IConfiguration cfg : cfgs) {
			String core = cfg.getName().endsWith("_CM7") ? "CM7" : "CM4";
			// The core option lists a display name and then a short name: for CM7, substring(1)
			// gives M7, so the expected array is {"ARM Cortex-M7", "CM7"}.
			assertArrayEquals(new String[] { "ARM Cortex-" + core.substring(1), core },
					cfg.getToolChain().getOptionBySuperClassId(CFG + "core").getBasicStringListValue());
			// Each core has its own linker script at the project root, and its folder is the
			// configuration's only source entry.
			assertEquals("${workspace_loc:/${ProjName}}/LinkerScript_" + core + ".ld", linkerScript(cfg));
			assertEquals(List.of("/dual/" + core), sourceEntries(project, cfg.getName()));
		}
		String ld7 = read(project, "LinkerScript_CM7.ld"), ld4 = read(project, "LinkerScript_CM4.ld");
		// The CM7 stack top is the end of DTCMRAM: 0x20000000 + 128K (0x20000) = 0x20020000. The
		// CM4 flash starts at 0x08100000, and its sections go to RAM_D2.
		assertTrue(ld7.contains("  DTCMRAM (xrw)\t\t: ORIGIN = 0x20000000, LENGTH = 128K") && ld7.contains("_estack = 0x20020000;"), ld7);
		assertTrue(ld4.contains("  FLASH (rx)\t\t: ORIGIN = 0x08100000, LENGTH = 1024K") && ld4.contains("} >RAM_D2"), ld4);
		assertTrue(read(project, "CM7/startup/startup_stm32CM7.s").contains("_IRQHandler"));
		assertTrue(read(project, "CM4/startup/startup_stm32CM4.s").contains("_IRQHandler"));
		// read fails the test when sysmem.c is missing from either core's startup folder.
		read(project, "CM7/startup/sysmem.c");
		read(project, "CM4/startup/sysmem.c");
		assertBuilds(project);
	}

	@Test
	public void noStartupFiles() throws Exception {
		// The last argument publishes without_startup as "true".
		IProject project = finish("bare", "STM32F407VGTx", "STM32F407 Header Board", true);
		assertTrue(project.hasNature("fr.ac6.mcu.ide.core.MCUNoDebugDeviceProjectNature"));
		// The startup folder is still created, but neither startup source nor linker script is
		// written to it.
		assertTrue(project.getFolder("startup").exists());
		assertFalse(project.getFile("startup/startup_stm32.s").exists());
		assertFalse(project.getFile("startup/sysmem.c").exists());
		assertFalse(project.getFile("LinkerScript.ld").exists());
	}

	/**
	 * Neither the board nor the MCU is in the database: the target page's operation fails as the
	 * wizard shows it, before the project is changed
	 */
	@Test
	public void unknownTarget() throws Exception {
		// target publishes the properties but runs no operation, so the only change the test can
		// observe comes from the operation on the next lines.
		IProject project = target("unknown", "STM32F999XXTx", "NO-SUCH-BOARD");
		try {
			// The failure must arrive as an InvocationTargetException whose target is a
			// CoreException.
			new SetConfigOperation().run(new NullProgressMonitor());
			fail("no error");
		} catch (InvocationTargetException e) {
			assertInstanceOf(CoreException.class, e.getTargetException());
		}
		// The project must be left without the MCU nature after the failure.
		assertFalse(project.hasNature("fr.ac6.mcu.ide.core.MCUProjectNature"));
	}
}
