/*
 * Tests the IDE's RMI project importer the way an outside client uses it. importer scans the
 * loopback registry ports of the range for the instance whose description reports this workspace.
 * call runs each remote invocation on its own thread while the test thread, every 100 ms, records
 * and closes on the UI thread the message dialogs the importer opens. project writes a minimal
 * .project and .cproject pair in a temporary folder. dialogs collects the dialog titles, in the
 * order they were seen, and each test compares it after its calls.
 */
package fr.ac6.mcu.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * Drives the plug-in's importer as the client does: RMI lookup on the loopback registry of the
 * range, then remote calls.
 */
public class ProjectImporterTest {
	/**
	 * JUnit makes a new instance for each test method, so every test starts with an empty list.
	 */
	private final List<String> dialogs = new ArrayList<>();

	/** @return the importer whose description names this workspace */
	private static IMCURmiProjectImporter importer() throws Exception {
		String workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		// Both ends of PROJECT_IMPORTER_RANGE are tried.
		for (int port = IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[0]; port <= IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[1]; port++) {
			try {
				Registry registry = LocateRegistry.getRegistry(InetAddress.getLoopbackAddress().getHostAddress(), port);
				// An IDE on the same range with another workspace is skipped; a port without a
				// registry or binding throws, and the catch below skips it.
				if (((IMCURmiIntanceDescription) registry.lookup("InstanceDescription")).getWorkspaceLocation().equals(workspace))
					return (IMCURmiProjectImporter) registry.lookup("ProjectImporter");
			} catch (Exception e) {
				// not this IDE
			}
		}
		throw new AssertionError("no importer for " + workspace);
	}

	/** Runs the remote call while closing (and recording) the message dialogs it opens */
	private void call(Callable<?> remote) throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		FutureTask<?> task = new FutureTask<>(remote);
		// The remote call runs on its own thread, so this thread stays free to close the dialogs
		// the call opens.
		new Thread(task).start();
		while (!task.isDone()) {
			// A JFace window sets itself as its shell's data, which is how a MessageDialog shell
			// is told apart from other shells.
			display.syncExec(() -> {
				for (Shell shell : display.getShells())
					if (shell.getData() instanceof MessageDialog) {
						dialogs.add(shell.getText());
						shell.close();
					}
			});
			Thread.sleep(100);
		}
		// get rethrows a failure of the remote call, wrapped in ExecutionException, and so fails
		// the test.
		task.get();
	}

	private static Path project(String name) throws Exception {
		Path folder = Files.createTempDirectory("importer");
		Files.writeString(folder.resolve(".project"), "<projectDescription><name>" + name + "</name></projectDescription>");
		// Returns the path of .cproject; its parent folder is the project folder.
		return Files.writeString(folder.resolve(".cproject"), "<cproject/>");
	}

	@Test
	public void importsThenRefreshes() throws Exception {
		IMCURmiProjectImporter importer = importer();
		Path cproject = project("imported");
		call(() -> {
			importer.importProject(cproject.toString());
			return null;
		});
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("imported");
		assertTrue(project.isOpen());
		assertEquals(cproject.getParent().toFile(), project.getLocation().toFile());
		// The first import must open exactly one dialog, titled Operation completed....
		assertEquals(List.of("Operation completed..."), dialogs);

		Files.writeString(cproject.resolveSibling("main.c"), "int main(void) { return 0; }\n");
		call(() -> {
			// The second call passes the folder as a file URI; main.c must then appear in the
			// project, and no new dialog may open.
			importer.importProject(cproject.getParent().toUri().toString());
			return null;
		});
		assertTrue(project.getFile("main.c").exists());
		assertEquals(1, dialogs.size());
		// deleteContent false removes the project from the workspace and leaves its files on disk.
		project.delete(false, true, null);
	}

	@Test
	public void refusesWorkspaceFolderAndFolderWithoutProject() throws Exception {
		IMCURmiProjectImporter importer = importer();
		File root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
		File dotProject = new File(root, ".project");
		// This .project makes the workspace root look like a project folder; finally removes it
		// again.
		Files.writeString(dotProject.toPath(), "<projectDescription><name>workspace</name></projectDescription>");
		Path empty = Files.createTempDirectory("importer");
		try {
			call(() -> {
				// Both calls run in one task: the root gives Inconsistency detected... and then
				// the empty folder gives Project not found..., in that order.
				importer.importProject(root.getAbsolutePath());
				importer.importProject(empty.toString());
				return null;
			});
		} finally {
			dotProject.delete();
		}
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("workspace").exists());
		assertEquals(List.of("Inconsistency detected...", "Project not found..."), dialogs);
	}

	@Test
	public void reportShowsDialog() throws Exception {
		IMCURmiProjectImporter importer = importer();
		call(() -> {
			// The dialog is titled with the third argument.
			importer.report(0x11, "failed", "Client error");
			return null;
		});
		assertEquals(List.of("Client error"), dialogs);
	}

	@Test
	public void answersForAProjectInTheDefaultLocation() throws Exception {
		IMCURmiProjectImporter importer = importer();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("inworkspace");
		project.create(null);
		project.open(null);
		try {
			// A temporary folder holding a project with the same name and the project's own folder
			// in the default location must both get a non-null answer.
			assertNotNull(importer.testImportProject(project("inworkspace").getParent().toString()));
			assertNotNull(importer.testImportProject(project.getLocation().toOSString()));
		} finally {
			project.delete(true, true, null);
		}
	}
}
