package fr.ac6.mcu.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.startup.CommWithPowerMonitor;
import fr.ac6.mcu.ide.startup.MCUBuildConfiguration;
import fr.ac6.mcu.ide.startup.PowerMonitorServer;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.eclipse.cdt.internal.ui.editor.CEditor;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.ui.commands.BuildConfigurationsJob;
import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The startup jobs: the power monitor link over a loopback socket, the one-time build setting, the
 * multi-core build with its merged hex file.
 */
public class StartupJobsTest {

	static String run(String... cmd) throws Exception {
		// stderr is merged so a failing tool's messages appear in the assertion.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read to the end before waiting, so a full pipe cannot stall the process.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	/**
	 * Waits for the shell of this title, then as a user picks "(no project)", types the text (if
	 * any) and presses OK (later, so that a dialog it opens does not block the test).
	 */
	static void answer(String title, String text) throws InterruptedException {
		Display display = PlatformUI.getWorkbench().getDisplay();
		boolean[] done = { false };
		// Up to 600 × 100 ms, so 60 s.
		for (int i = 0; i < 600 && !done[0]; i++) {
			Thread.sleep(100);
			display.syncExec(() -> {
				for (Shell shell : display.getShells())
					if (!done[0] && shell.isVisible() && title.equals(shell.getText())) {
						Button ok = fill(shell, text);
						// OK is pressed later, so syncExec returns first and any dialog OK opens
						// cannot block this thread.
						display.asyncExec(() -> ok.notifyListeners(SWT.Selection, new Event()));
						done[0] = true;
					}
			});
		}
		assertTrue(done[0], title);
	}

	private static Button fill(Composite parent, String text) {
		Button ok = null;
		// Every combo takes its first item and every text field takes the text. An OK button found
		// directly is not searched for again below.
		for (Control c : parent.getChildren())
			if (c instanceof Combo combo) {
				combo.select(0);
				combo.notifyListeners(SWT.Selection, new Event());
			} else if (c instanceof Text field && text != null)
				field.setText(text);
			else if (c instanceof Button b && IDialogConstants.OK_LABEL.equals(b.getText()))
				ok = b;
			else if (c instanceof Composite k && ok == null)
				ok = fill(k, text);
		return ok;
	}

	/**
	 * The client sends the address of main: the C editor shows main.c at its line. On the next
	 * connection the dialog offers the same ELF again, and an address out of it gets PC_NOT_FOUND.
	 */
	@Test
	public void monitorAddressOpensLineOrGetsErrorCode(@TempDir Path dir) throws Exception {
		Path main = dir.resolve("main.c");
		Files.writeString(main, "int x;\n\nint main(void) {\n\treturn x;\n}\n");
		String elf = dir.resolve("main.elf").toString();
		// Needs the cross tools on the PATH.
		run("arm-none-eabi-gcc", "-g", "-O0", "--specs=nosys.specs", main.toString(), "-o", elf);
		// nm prints the address as bare hex before the type and name; "0x" is added when it is
		// sent.
		String address = run("arm-none-eabi-nm", elf).lines().filter(l -> l.endsWith(" main")).findFirst().get().split(" ")[0];
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		MCUIdePlugin.getDefault().getPreferenceStore().setValue(PowerMonitorServer.PREF_MONITOR_SOCKET_PORT, port);
		// Set only for the earlyStartup call.
		System.setProperty("fr.ac6.mcu.utils.monitorSocket", "true");
		new CommWithPowerMonitor().earlyStartup();
		System.clearProperty("fr.ac6.mcu.utils.monitorSocket");

		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// A missing reply fails after 60 s instead of hanging.
			s.setSoTimeout(60000);
			answer(UiMessages.ChoiceDialog_Choice, elf);
			s.getOutputStream().write(("0x" + address + "\n").getBytes());
			s.shutdownOutput();
			// On success the monitor closes with no reply.
			assertEquals(-1, s.getInputStream().read());
		}
		String[] shown = new String[1];
		Display.getDefault().syncExec(() -> {
			IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			ITextSelection sel = (ITextSelection) editor.getSite().getSelectionProvider().getSelection();
			shown[0] = (editor instanceof CEditor) + " " + editor.getEditorInput().getName() + ":" + (sel.getStartLine() + 1);
			// main.c goes with the temporary folder
			editor.getSite().getPage().closeAllEditors(false);
		});
		assertEquals("true main.c:3", shown[0]);

		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(60000);
			answer(UiMessages.ChoiceDialog_Choice, null);
			// An address outside the ELF; the reply "4" is the PC_NOT_FOUND code.
			s.getOutputStream().write("0xdeadbeef\n".getBytes());
			answer(UiMessages.ChoiceDialog_Error_Title, null);
			assertEquals("4", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		}

		// only this machine connects; a project with no build info goes first in the dialog; without the
		// cross tools the dialog says so and stays open, and a readelf that cannot start gets BAD_COMPILER
		InetAddress lan = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.filter(a -> !a.isLoopbackAddress()).findFirst().get();
		// Needs a non-loopback address on this machine, and a connection from it must be refused.
		try (Socket s = new Socket(lan, port)) {
			throw new AssertionError("connected from " + lan);
		} catch (ConnectException refused) {
		}
		// A leading "0" sorts the name before the letters.
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("0plain");
		plain.create(null);
		plain.open(null);
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(60000);
			System.setProperty("fr.ac6.mcu.externaltools.compilerPath", dir.toString());
			answer(UiMessages.ChoiceDialog_Choice, elf);
			answer(UiMessages.ChoiceDialog_Error_Title, null);
			System.clearProperty("fr.ac6.mcu.externaltools.compilerPath");
			answer(UiMessages.ChoiceDialog_Choice, elf);
			// Queued after OK's asyncExec: the dialog closes with the tools found, and readelf
			// then starts in the folder without them.
			Display.getDefault().syncExec(() -> System.setProperty("fr.ac6.mcu.externaltools.compilerPath", dir.toString()));
			s.getOutputStream().write(("0x" + address + "\n").getBytes());
			assertEquals("3", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		} finally {
			System.clearProperty("fr.ac6.mcu.externaltools.compilerPath");
			// Taken before the delete, after which the project has no configuration to give.
			IBuildConfiguration config = plain.getActiveBuildConfig();
			plain.delete(true, null);
			// a build takes the removal out of the next build's delta
			ResourcesPlugin.getWorkspace().build(new IBuildConfiguration[] { config }, IncrementalProjectBuilder.INCREMENTAL_BUILD, false, null);
		}
	}

	/**
	 * The first start sets the configuration relations and records it; later starts leave the
	 * user's value alone.
	 */
	@Test
	public void buildSettingWrittenOnce() throws Exception {
		File marker = new File(MCUIdePlugin.getPluginConfigurationLocation(), "MCUBuildConfiguration.xml");
		IEclipsePreferences cdt = InstanceScope.INSTANCE.getNode("org.eclipse.cdt.core");
		// No marker, so this counts as a first start.
		marker.delete();
		cdt.putInt("configurationRelations", 1);
		new MCUBuildConfiguration().earlyStartup();
		// The first start changes 1 to 2 and records KEY in the marker.
		assertEquals(2, cdt.getInt("configurationRelations", 0));
		assertTrue(Files.readString(marker.toPath()).contains(MCUBuildConfiguration.KEY));
		cdt.putInt("configurationRelations", 1);
		new MCUBuildConfiguration().earlyStartup();
		// With the marker present, the value of 1 is kept.
		assertEquals(1, cdt.getInt("configurationRelations", 0));
	}

	/**
	 * Building one core's configuration of a two-core project builds the other core's, then merges
	 * both ELF files into &lt;project&gt;_Debug.hex, which reads back with both cores' flash.
	 */
	@Test
	public void twoCoreBuildMergesHex(@TempDir Path dir) throws Exception {
		// the listener reads the first project of the build's delta: changes left by other tests go first
		ResourcesPlugin.getWorkspace().build(new IBuildConfiguration[0], IncrementalProjectBuilder.INCREMENTAL_BUILD, false, null);
		IProject project = NewProjectTest.target("hex", "STM32H745ZITx", "genericBoard");
		NewProjectTest.runOperations();
		// Building the CM7 configuration is what must also build CM4 and merge the result.
		ManagedBuildManager.getBuildInfo(project).setDefaultConfiguration("Debug_CM7");

		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		File hex = project.getLocation().append("hex_Debug.hex").toFile();
		// Up to 1200 × 100 ms, so 120 s, until the hex exists and no configuration build job is
		// left running.
		for (int i = 0; i < 1200 && (!hex.isFile()
				|| Arrays.stream(Job.getJobManager().find(null)).anyMatch(BuildConfigurationsJob.class::isInstance)); i++)
			Thread.sleep(100);
		assertTrue(project.getFile("Debug_CM7/hex_CM7.elf").exists() && project.getFile("Debug_CM4/hex_CM4.elf").exists());
		Path srec = dir.resolve("hex.srec");
		// S-records are read line by line: S3 carries a 32-bit address after a 2-digit count, so
		// the address's top four digits name the bank.
		run("arm-none-eabi-objcopy", "-I", "ihex", "-O", "srec", hex.toString(), srec.toString());
		String text = Files.readString(srec);
		// the two flash banks: 0x0800xxxx (CM7) and 0x0810xxxx (CM4)
		for (String bank : new String[] { "0800", "0810" })
			assertTrue(Pattern.compile("^S3.." + bank, Pattern.MULTILINE).matcher(text).find(), bank);
	}
}
