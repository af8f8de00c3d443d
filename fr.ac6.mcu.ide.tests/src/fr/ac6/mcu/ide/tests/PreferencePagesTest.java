/*
 * Tests two preference pages by building each page's controls in a plain Shell on the UI thread,
 * setting widget values, firing Selection events by hand and then calling performOk. The values
 * are checked where they end up: the plug-in's preference store, the dialect option of a new
 * project's configurations, and a port file under the user's home folder. firstCombo and button
 * search the widget tree depth-first. The dialect tests restore the default preference in finally,
 * because the preference store is shared by every test in the workbench.
 */
package fr.ac6.mcu.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.process.SetConfigOperation;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.ui.properties.MCUCompilerOptionsPreferencePage;
import fr.ac6.mcu.ide.ui.properties.MCUPortPowerMonitorPreferencePage;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * OK on the compiler options and power-monitor port pages, their controls made in a shell.
 */
public class PreferencePagesTest {

	/**
	 * Returns the first Combo in depth-first child order, or null when there is none. A matching
	 * child is searched twice: once for the test and once for the returned value.
	 */
	private static Combo firstCombo(Control c) {
		if (c instanceof Combo)
			return (Combo) c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				if (firstCombo(child) != null)
					return firstCombo(child);
		return null;
	}

	/**
	 * The same walk as firstCombo, matching a Button whose label is exactly the text.
	 */
	private static Button button(Control c, String text) {
		if (c instanceof Button && ((Button) c).getText().equals(text))
			return (Button) c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				if (button(child, text) != null)
					return button(child, text);
		return null;
	}

	/**
	 * A C dialect picked on the page and stored by OK is the one a new project's configurations
	 * carry.
	 */
	@Test
	public void compilerPageDialectReachesNewProject() throws Exception {
		Display.getDefault().syncExec(() -> {
			Shell shell = new Shell();
			MCUCompilerOptionsPreferencePage page = new MCUCompilerOptionsPreferencePage();
			page.createControl(shell);
			Combo combo = firstCombo(shell);
			// With the preference at its default, the combo shows Compiler default.
			assertEquals("Compiler default", combo.getText());
			combo.select(combo.indexOf("ISO C11 (-std=c11)"));
			// select sends no event, so the page's listener is notified by hand; SWT creates an
			// empty event for the null argument.
			combo.notifyListeners(SWT.Selection, null);
			assertTrue(page.performOk());
			shell.dispose();
		});
		try {
			IProject project = BuildSetupTest.createExecutableProject("dialect");
			// doRun takes the target as arguments instead of page properties: project name,
			// prefix, compiler path, MCU and board. The stored dialect must show up in the
			// configurations that this call sets up.
			new SetConfigOperation().doRun(new NullProgressMonitor(), "dialect", "arm-none-eabi-", "${openstm32_compiler_path}", "STM32F103RBTx", "NUCLEO-F103RB");
			Set<String> dialects = new HashSet<>();
			for (IConfiguration cfg : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations())
				for (ITool tool : cfg.getTools())
					for (IOption option : tool.getOptions())
						if (option.getBaseId().equals("gnu.c.compiler.option.dialect.std"))
							dialects.add(cfg.getName() + ":" + option.getSelectedEnum());
			// Debug and Release must both carry c11.
			assertEquals(Set.of("Debug:gnu.c.compiler.dialect.c11", "Release:gnu.c.compiler.dialect.c11"), dialects);
		} finally {
			// The default is restored even when an assertion fails, so that the next dialect test
			// still starts from Compiler default.
			MCUIdePlugin.getDefault().getPreferenceStore().setToDefault(MCUCompilerOptionsPreferencePage.PREF_USER_CDIALECT_COMPILER_OPTION);
		}
	}

	/**
	 * Restore Defaults then OK stores the dialect the combo shows, as a pick does, so the page finds it again.
	 */
	@Test
	public void compilerPageDefaultsStoreShownDialect() {
		String[] shown = new String[1];
		try {
			Display.getDefault().syncExec(() -> {
				Shell shell = new Shell();
				MCUCompilerOptionsPreferencePage page = new MCUCompilerOptionsPreferencePage();
				page.createControl(shell);
				Combo combo = firstCombo(shell);
				combo.select(combo.indexOf("ISO C11 (-std=c11)"));
				combo.notifyListeners(SWT.Selection, null);
				// JFace's "defaults" string is the Restore Defaults label; pressing it after the
				// C11 pick must bring the combo back to Compiler default.
				button(shell, JFaceResources.getString("defaults")).notifyListeners(SWT.Selection, null);
				page.performOk();
				// The text is read after performOk and compared with the stored string, so the
				// store must hold the label the combo shows.
				shown[0] = combo.getText();
				shell.dispose();
			});
			assertEquals("Compiler default", shown[0]);
			assertEquals(shown[0], MCUIdePlugin.getDefault().getPreferenceStore().getString(MCUCompilerOptionsPreferencePage.PREF_USER_CDIALECT_COMPILER_OPTION));
		} finally {
			MCUIdePlugin.getDefault().getPreferenceStore().setToDefault(MCUCompilerOptionsPreferencePage.PREF_USER_CDIALECT_COMPILER_OPTION);
		}
	}

	/**
	 * Each refused port gives its message and makes the page invalid; a free port passes and OK
	 * stores it in the preferences and in the port file; the port the monitor socket holds passes.
	 */
	@Test
	public void portPageChecks() throws Exception {
		int free;
		// Binding port 0 lets the system choose a free port, and the socket is closed at once so
		// that the port is left free.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			free = s.getLocalPort();
		}
		String[] kept = { "" };
		// busy stays bound during the whole UI part, so the page's in-use check meets a port that
		// is taken.
		try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Insertion order is kept, so the cases run as listed: empty, not a number, 1023 as
			// too low, 65536 as too high, then the port in use.
			Map<String, String> refused = new LinkedHashMap<>();
			refused.put("", UiMessages.PreferencePage_SocketPort_Must_Filled);
			refused.put("12a", UiMessages.PreferencePage_SocketPort_Must_Integer);
			refused.put("1023", UiMessages.PreferencePage_SocketPort_Must_Be_Superior);
			refused.put("65536", UiMessages.PreferencePage_SocketPort_Must_Be_Inferior);
			refused.put(String.valueOf(busy.getLocalPort()), UiMessages.PreferencePage_SocketPort_ErrorMessage_Text);
			Display.getDefault().syncExec(() -> {
				Shell shell = new Shell();
				MCUPortPowerMonitorPreferencePage page = new MCUPortPowerMonitorPreferencePage();
				page.createControl(shell);
				refused.forEach((port, message) -> {
					// Validity and the message are read right after setText, so the page must
					// validate on each change of the text.
					page.socketText.setText(port);
					assertFalse(page.isValid(), port);
					assertEquals(message, page.getErrorMessage(), port);
				});
				page.socketText.setText(String.valueOf(free));
				assertTrue(page.isValid());
				assertNull(page.getErrorMessage());
				assertTrue(page.performOk());
				// the monitor socket now holds that port: retyping it keeps it
				page.socketText.setText("");
				page.socketText.setText(String.valueOf(free));
				kept[0] = page.getErrorMessage();
				shell.dispose();
			});
		}
		// kept was filled on the UI thread; null means that the retyped port was accepted.
		assertNull(kept[0]);
		assertEquals(free, MCUIdePlugin.getDefault().getPreferenceStore().getInt(MCUPortPowerMonitorPreferencePage.PREF_MONITOR_SOCKET_PORT));
		// The port file holds the number as bare text.
		assertEquals(String.valueOf(free), Files.readString(new File(System.getProperty("user.home"), ".eclipse/fr.ac6.mcu.ide/pc.tcp.port").toPath()));
	}
}
