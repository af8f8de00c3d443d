/*
 * Takes a custom board through its whole cycle: written as XML into a temporary folder set as the
 * custom board repository, deleted, written again, read back through the shared resource database,
 * then applied to one configuration of a managed project. Applying it copies the board file into
 * the project, where it can be listed and removed. It also checks a hand-written project board
 * file with no mcuId, a project without managed build info, and a new board dialog closed from its
 * window. The database is a shared instance, so the test removes the board at the end and checks
 * that its file and its database entry are gone.
 */
package fr.ac6.mcu.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.engine.CustomBoardGenerator;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.NewBoardDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A custom board written to the custom boards folder and read back through the database, then
 * applied to a project configuration, which gets its own copy of the board file.
 */
public class CustomBoardTest {

	/**
	 * Prefix of the cross toolchain option ids; with board or mcu appended it names the options
	 * written and read below.
	 */
	private static final String CFG = "fr.ac6.managedbuild.option.gnu.cross.";

	/**
	 * JUnit gives each test a new empty folder, which becomes the custom board repository, so
	 * MyBoard.xml is expected here.
	 */
	@TempDir
	Path customBoards;

	@Test
	public void customBoard() throws Exception {
		// The repository must be set before the refresh, so that the custom board set is read from
		// this folder.
		MCUIdeResources.setTestOrientedCustomBoardRepository(customBoards.toFile());
		MCUIdeResources db = MCUIdeResources.getInstance();
		db.forceRefreshCustomBoardSet();
		Mcu mcu = db.getMcu("STM32F103RBTx");
		Board board = new Board("MyBoard");
		board.setCustom(true);
		board.setMcuId(mcu.getId());
		board.addDbgDEV(DebugDevice.getDefault());
		board.addDbgIF(mcu.getDbgIF());
		// A non-null result from addCustomBoardToDb means the board was added, and its file must
		// then be named after the board's id.
		assertNotNull(new CustomBoardGenerator(board, BoardUsageType.NEW_PRJ_SETUP).addCustomBoardToDb());
		File file = customBoards.resolve("MyBoard.xml").toFile();
		assertTrue(file.exists());

		// read back from the folder
		db.removeBoardFromSupportedBoardSet(board);
		// Removing the board from the supported set also deletes its file, so the board found
		// after the next write and refresh comes from that file.
		assertFalse(file.exists());
		new CustomBoardGenerator(board, BoardUsageType.NEW_PRJ_SETUP).addCustomBoardToDb();
		db.forceRefreshCustomBoardSet();
		Board read = db.getBoardFromDb("MyBoard");
		// The board read back must be marked custom, be usable for debugging, and carry the MCU,
		// debug interface and debug device given when it was made.
		assertTrue(read.isCustom() && read.isUsageCompliant(BoardUsageType.PRJ_DEBUG));
		assertEquals(mcu, read.getMcu());
		assertEquals(Set.of(mcu.getDbgIF()), read.getDbgIFSet());
		assertEquals(Set.of(DebugDevice.getDefault()), read.getDbgDEVSet());
		assertTrue(db.getSupportedBoardSet(false).contains(read));

		// applied to the Debug configuration only: board and MCU options, and a copy in the project
		IProject project = BuildSetupTest.createExecutableProject("custom");
		// The board option is set on the first configuration only. applyBoard must then write the
		// board's MCU into that toolchain, while the second configuration keeps another MCU and
		// reports no board.
		IConfiguration[] cfgs = ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations();
		IToolChain tc = cfgs[0].getToolChain();
		tc.getOptionBySuperClassId(CFG + "board").setValue("MyBoard");
		MCUIdeProjectTargetPartsManager manager = new MCUIdeProjectTargetPartsManager(cfgs[0], BoardUsageType.PRJ_BUILD);
		// applyBoard returns the board it applied, which must equal the one read from the
		// database.
		assertEquals(read, manager.applyBoard(cfgs[0], null, false));
		assertEquals("STM32F103RBTx", tc.getOptionBySuperClassId(CFG + "mcu").getStringValue());
		assertNotEquals("STM32F103RBTx", cfgs[1].getToolChain().getOptionBySuperClassId(CFG + "mcu").getStringValue());
		assertEquals(read, manager.getBoard(cfgs[0]));
		assertEquals(mcu, manager.getMcu(cfgs[0]));
		assertNull(manager.getBoard(cfgs[1]));

		// the project's local boards
		assertTrue(project.getFile("MyBoard.xml").exists());
		// The local board map is keyed by board; after removeLocalBoard deletes MyBoard.xml, the
		// map asked for with true must be empty.
		assertEquals(Set.of(read), manager.getAllLocalBoardMap(false).keySet());
		assertNotNull(manager.getLocalBoard("MyBoard"));
		assertTrue(manager.removeLocalBoard(read));
		assertFalse(project.getFile("MyBoard.xml").exists());
		assertTrue(manager.getAllLocalBoardMap(true).isEmpty());

		// a project board file without an MCU id is still copied out and removed
		project.getFile("Other.xml").create(new ByteArrayInputStream(
				"<targetDefinitions><board id=\"other\"><name>Other</name></board></targetDefinitions>".getBytes()), true, null);
		// Other.xml is written straight into the project with a name but no mcuId; getLocalBoard
		// must still build a Board from it, marked tested, and removal must delete the file.
		Board other = manager.getLocalBoard("Other");
		assertEquals("Other", other.getName());
		assertTrue(other.isTested());
		assertTrue(manager.removeLocalBoard(other));
		assertFalse(project.getFile("Other.xml").exists());

		// a project without managed build information has no MCU
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
		plain.create(null);
		plain.open(null);
		// A manager on a project with no C nature must find no board and no MCU instead of
		// failing.
		MCUIdeProjectTargetPartsManager plainManager = new MCUIdeProjectTargetPartsManager(plain, BoardUsageType.PRJ_BUILD);
		assertNull(plainManager.getBoard());
		assertNull(plainManager.getMcu());
		assertFalse(plainManager.hasExistingMcu());
		plain.delete(true, null);

		// Cleans up the shared database and repository.
		db.removeBoardFromSupportedBoardSet(read);
		assertFalse(file.exists());
		assertNull(db.getBoardFromDb("MyBoard"));
	}

	/**
	 * The board dialog closed by the window's close button, with a valid form, reports no board
	 */
	@Test
	public void boardDialogClosedByWindow() throws Exception {
		Mcu mcu = MCUIdeResources.getInstance().getMcu("STM32F103RBTx");
		Board board = new Board("ClosedBoard");
		board.setCustom(true);
		board.setMcuId(mcu.getId());
		board.addDbgDEV(DebugDevice.getDefault());
		board.addDbgIF(mcu.getDbgIF());
		// A one-element array lets the UI-thread lambda hand back the dialog result; it starts
		// true, so only a false returned by open passes.
		boolean[] created = { true };
		// syncExec runs on the UI thread and waits. The asyncExec closer is queued and runs only
		// once open spins the modal dialog's event loop. It then finds the dialog shell by its
		// title and closes it as the window's close button would.
		Display.getDefault().syncExec(() -> {
			Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			Display.getDefault().asyncExec(() -> {
				for (Shell shell : parent.getShells())
					if (shell.getText().equals(UiMessages.BoardTargetDefinition_CompleteBoard_DialogTitle_Label))
						shell.close();
			});
			created[0] = new NewBoardDialog(parent, board, false, null).open();
		});
		assertFalse(created[0]);
	}
}
