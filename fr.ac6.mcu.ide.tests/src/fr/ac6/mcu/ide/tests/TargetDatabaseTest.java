/*
 * Tests the target database that MCUIdeResources builds. It is loaded from the shipped definitions
 * plus XML written at run time into a temporary additional folder, which is handed over through
 * the static test-oriented repository setters. The tests also cover loading the CMSIS SVD device
 * of one core of a shipped MCU, grouping the peripherals of an SVD file found under the additional
 * folder, and telling target definition files apart from other XML. Each test sets the
 * repositories before it reads the database, and reset clears them afterwards.
 */
package fr.ac6.mcu.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.svd.Device;
import fr.ac6.mcu.ide.core.svd.IInterruptType;
import fr.ac6.mcu.ide.core.svd.IPeripheralType;
import fr.ac6.mcu.ide.parser.TargetsParser;

/**
 * The target database: the shipped definitions plus a definition file of the test's own in the
 * additional folder, and the SVD device of a shipped MCU core.
 */
public class TargetDatabaseTest {

	@TempDir
	Path dir;

	/**
	 * Clears both static repositories so that later tests fall back to the plug-in's custom_boards
	 * folder and to the system property, as MCUIdePlugin.getCustomBoardLocation and
	 * getAdditionalFile do when these are null.
	 */
	@AfterEach
	public void reset() {
		MCUIdeResources.setTestOrientedResourcesBackDoorRepository(null);
		MCUIdeResources.setTestOrientedCustomBoardRepository(null);
	}

	@Test
	public void loadsShippedAndAdditionalDefinitions() throws Exception {
		Path additional = Files.createDirectories(dir.resolve("additional"));
		// The hierarchy is told (Obsolete), then toldsub under it, then tmcu in toldsub, then
		// tboard on tmcu. The family tlone has no MCU, and tghost names an MCU that is never
		// defined.
		Files.writeString(additional.resolve("test.xml"), "<targetDefinitions>"
				+ "<family id=\"told\"><name>TOLD</name><status>Obsolete</status></family>"
				+ "<family id=\"toldsub\"><name>TOLDSUB</name><familyId>told</familyId></family>"
				+ "<family id=\"tlone\"><name>TLONE</name></family>"
				+ "<mcu id=\"tmcu\"><name>TMCU</name><familyId>toldsub</familyId></mcu>"
				+ "<board id=\"tboard\"><name>TBOARD</name><mcuId>tmcu</mcuId></board>"
				+ "<board id=\"tghost\"><name>TGHOST</name><mcuId>nosuchmcu</mcuId></board>"
				+ "</targetDefinitions>");
		// An empty custom folder keeps user boards out of the database.
		MCUIdeResources.setTestOrientedCustomBoardRepository(Files.createDirectories(dir.resolve("custom")).toFile());
		MCUIdeResources.setTestOrientedResourcesBackDoorRepository(additional.toFile());
		MCUIdeResources db = MCUIdeResources.getInstance();

		// the board of an unknown MCU is skipped and reported
		assertTrue(closeShell("Not existing MCU"));
		// The board whose MCU is missing cannot be found by name after its dialog is closed.
		assertNull(db.getBoardFromDb("TGHOST"));

		// shipped definitions
		assertEquals("stm32f103rbtx", db.getBoardFromDb("NUCLEO-F103RB").getMcu().getId());
		// The stm32h745zitx is a dual-core MCU, so its core is picked by name.
		Mcu h745 = db.getMcuFromId("stm32h745zitx");
		assertEquals("CM4", db.getCore(h745, "ARM Cortex-M4").getShortCoreName());
		assertEquals("stm32f4", db.getMcu("STM32F407VGTx").getTopFamily().getId());
		assertFalse(db.getListServers().isEmpty());

		// obsolete status inherited from the top family down to the board
		Mcu tmcu = db.getMcuFromId("tmcu");
		// Family.getMarketingStatus walks from toldsub up to told, so tmcu is Obsolete only by
		// inheritance.
		assertTrue(db.getSupportedMcuSet(true).contains(tmcu));
		assertFalse(db.getSupportedMcuSet(false).contains(tmcu));
		assertTrue(db.getSupportedBoardSet(true).contains(db.getBoardFromDb("TBOARD")));
		assertFalse(db.getSupportedBoardSet(false).contains(db.getBoardFromDb("TBOARD")));

		// a family shows through its sub-families only
		assertEquals(List.of("stm32f1", "stm32f4", "stm32h7", "told"), ids(db.getSupportedShowFamilySet(true)));
		// The list comparison relies on the returned set iterating in id order. The family told
		// drops out once obsolete parts are excluded; toldsub and tlone appear in neither list.
		assertEquals(List.of("stm32f1", "stm32f4", "stm32h7"), ids(db.getSupportedShowFamilySet(false)));
		// Family.getChildren walks each MCU's family chain, so tmcu, which names toldsub, counts
		// as a child of told.
		assertEquals(Set.of(tmcu), db.getFamilyFromId("told").getChildren(true));
	}

	@Test
	public void loadsTheDeviceOfACore() throws Exception {
		Mcu h745 = MCUIdeResources.getInstance().getMcuFromId("stm32h745zitx");
		// Index 1 is the second core of the MCU; its device reports CM4 as the CPU.
		Device device = MCUIdeResources.loadCMSISDevice(h745, h745.getListCores().get(1));
		List<String> interrupts = new ArrayList<>();
		for (IPeripheralType peripheral : device.getListPeripherals())
			for (IInterruptType interrupt : peripheral.getListInterrupts())
				interrupts.add(interrupt.getName() + ":" + interrupt.getValue());
		// The entries are collected peripheral by peripheral, in device order.
		assertEquals(List.of("WWDG:0", "RCC:5", "TIM2:28", "USART1:37", "USART3:39", "FPU:81", "HSEM2:126"), interrupts);
		// USART3 is derived from USART1
		assertEquals("7", device.getPeripheral("USART3").getRegister("ISR").getListFields().get(2).getBitOffset());
		assertEquals("CM4", device.getCpu().getName());
	}

	@Test
	public void groupsThePeripheralsOfAnAdditionalDevice() throws Exception {
		Path svd = Files.createDirectories(dir.resolve("cmsis/STMicroelectronics_CMSIS_SVD"));
		Files.writeString(svd.resolve("TDEV.svd"), "<device><name>TDEV</name><peripherals>"
				+ "<peripheral><name>CRC</name></peripheral>"
				+ "<peripheral><name>GPIOA</name><groupName>GPIO</groupName></peripheral>"
				+ "<peripheral><name>GPIOB</name><groupName>GPIO</groupName></peripheral>"
				+ "</peripherals></device>");
		MCUIdeResources.setTestOrientedResourcesBackDoorRepository(dir.toFile());
		Device device = MCUIdeResources.loadCMSISDevice("TDEV.svd", null);
		// CRC has no groupName, so it adds no group; GPIOA and GPIOB share the single group GPIO.
		assertEquals(1, device.getListPeriphGroups().size());
		assertTrue(device.getListPeriphGroups().get(0).equals("GPIO"));
	}

	@Test
	public void tellsATargetFileFromAnotherFile() throws Exception {
		Path other = Files.writeString(dir.resolve("other.xml"), "<device><name>X</name></device>");
		// Any root element other than targetDefinitions is rejected.
		assertFalse(TargetsParser.isTargetFile(other.toFile()));
		Path commented = Files.writeString(dir.resolve("commented.xml"), "<!-- my boards --><targetDefinitions/>");
		// A leading XML comment must not hide the root element.
		assertTrue(TargetsParser.isTargetFile(commented.toFile()));
	}

	private static List<String> ids(Set<Family> families) {
		// The order of the set's iterator is kept in the returned list.
		return families.stream().map(ITargetPart::getId).collect(Collectors.toList());
	}

	/**
	 * Waits for the dialog of that title and closes it; false when it does not show.
	 */
	private static boolean closeShell(String title) throws InterruptedException {
		// A one-element array lets the lambda that runs on the UI thread report back.
		boolean[] closed = { false };
		// There are at most 100 rounds of about 100 ms each, so the wait lasts roughly ten seconds
		// before giving up.
		for (int i = 0; i < 100 && !closed[0]; i++) {
			// SWT shells may only be touched on the display's thread, hence syncExec.
			Display.getDefault().syncExec(() -> {
				for (Shell shell : Display.getDefault().getShells())
					if (title.equals(shell.getText())) {
						shell.close();
						closed[0] = true;
					}
			});
			// Sleeping outside syncExec leaves the UI thread free to open the dialog between
			// polls.
			Thread.sleep(100);
		}
		return closed[0];
	}
}
