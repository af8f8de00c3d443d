package fr.ac6.mcu.ide;

import fr.ac6.mcu.ide.ui.project.internal.MCUProjectImporterServer;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the MCU IDE plug-in: its shared instance, logging, dialogs and the locations
 * of its resources, custom boards and configuration.
 */
public class MCUIdePlugin extends AbstractUIPlugin {

	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "fr.ac6.mcu.ide"; //$NON-NLS-1$

	/**
	 * System property naming the additional (back door) folder of target definitions, SVD files and firmwares
	 */
	public static final String ADDITIONAL_PROPERTY = "fr.ac6.mcu.ide.additional"; //$NON-NLS-1$

	/**
	 * System property listing, separated by commas, the firmware server URLs tried before the
	 * servers of the target definitions
	 */
	public static final String TEST_SERVERS_URL_PROPERTY = "fr.ac6.mcu.ide.testServersUrl"; //$NON-NLS-1$

	private static final String RESOURCES_DIR = "resources"; //$NON-NLS-1$
	private static final String CUSTOM_BOARD_DIR = "custom_boards"; //$NON-NLS-1$
	private static final String OPENOCD_SCRIPT_DIR = "openocd"; //$NON-NLS-1$
	private static final String FIRMWARE_DIR = "firmwares"; //$NON-NLS-1$

	/**
	 * The shared instance
	 */
	private static MCUIdePlugin plugin;

	public MCUIdePlugin() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The shared instance is set before the importer server starts and cleared only after it
		// stops, so it exists for the server's whole run.
		plugin = this;
		MCUProjectImporterServer.start();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		MCUProjectImporterServer.stop();
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 */
	public static MCUIdePlugin getDefault() {
		return plugin;
	}

	public static String getUniqueIdentifier() {
		return PLUGIN_ID;
	}

	/**
	 * Returns the shell of the active workbench window, else the display's active shell. Safe
	 * to call from any thread.
	 */
	public static Shell getShell() {
		final Shell[] shell = new Shell[1];
		// Without a running workbench the default display is used.
		Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
		// syncExec runs on the UI thread and waits for the result. Called from the UI thread, it
		// runs at once.
		display.syncExec(() -> {
			IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
			// Null when no workbench window and no shell is active.
			shell[0] = window != null ? window.getShell() : display.getActiveShell();
		});
		return shell[0];
	}

	/**
	 * Logs the error and shows it in an error dialog; off the UI thread the dialog is opened
	 * asynchronously.
	 */
	public static void errorDialog(Shell shell, String title, String message, Throwable t) {
		final IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, message, t);
		// Before start or after stop there is no log, so the status is only shown, not logged.
		if (plugin != null)
			plugin.getLog().log(status);
		// A disposed shell is replaced by null, so the dialog opens without a parent.
		Runnable dialog = () -> ErrorDialog.openError(shell != null && !shell.isDisposed() ? shell : null, title, message, status);
		// getCurrent is non-null only on a thread that owns a display.
		Display display = Display.getCurrent();
		if (display != null)
			dialog.run();
		else
			Display.getDefault().asyncExec(dialog);
	}

	public static void log(IStatus status) {
		if (plugin != null)
			plugin.getLog().log(status);
	}

	public static void log(Throwable t) {
		// Some throwables carry no message. toString keeps at least the class name.
		log(new Status(IStatus.ERROR, PLUGIN_ID, t.getMessage() != null ? t.getMessage() : t.toString(), t));
	}

	public static void logException(Throwable t) {
		log(t);
	}

	public static void logInfoMessage(String message) {
		log(new Status(IStatus.INFO, PLUGIN_ID, message));
	}

	public static void logErrorMessage(String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}

	/**
	 * Logs the message when the debug option (see the bundle's .options) is on
	 */
	public static void debugLog(String option, String message) {
		// Both debug mode and an option value of "true" are needed; an unset option parses as
		// false.
		if (Platform.inDebugMode() && Boolean.parseBoolean(Platform.getDebugOption(option)))
			logInfoMessage(message);
	}

	/**
	 * Returns the image descriptor of a plug-in relative path, never null
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		ImageDescriptor descriptor = imageDescriptorFromPlugin(PLUGIN_ID, path);
		return descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor();
	}

	/**
	 * Returns the plug-in's resources folder on disk (extracted from the bundle when it is a jar)
	 */
	public static String getResourceLocation() throws URISyntaxException, IOException {
		// Needs a started plug-in, since the shared instance is null otherwise.
		URL url = FileLocator.toFileURL(plugin.getBundle().getEntry(RESOURCES_DIR));
		return new File(url.getPath()).getAbsolutePath();
	}

	/**
	 * Returns the plug-in's folder in the configuration area, created when missing
	 */
	public static File getPluginConfigurationLocation() {
		File location = new File(Platform.getConfigurationLocation().getURL().getPath(), PLUGIN_ID);
		// The mkdirs result is not checked, and an existing folder is left as is.
		location.mkdirs();
		return location;
	}

	/**
	 * Returns the folder of custom board definitions; the test oriented repository when set
	 */
	public static String getCustomBoardLocation() {
		if (MCUIdeResources.testOrientedCustomBoardRepository != null)
			return MCUIdeResources.testOrientedCustomBoardRepository.getAbsolutePath();
		return new File(getPluginConfigurationLocation(), CUSTOM_BOARD_DIR).getAbsolutePath();
	}

	public static String getCustomBoardOpenOCDScriptLocation() {
		return new File(getCustomBoardLocation(), OPENOCD_SCRIPT_DIR).getAbsolutePath();
	}

	public static String getDefaultFirmwareDirectoryLocation() {
		return new File(getPluginConfigurationLocation(), FIRMWARE_DIR).getAbsolutePath();
	}

	/**
	 * Returns the additional folder: the test oriented back door repository when set, else the
	 * folder named by the system property, else null
	 */
	public static File getAdditionalFile() {
		if (MCUIdeResources.testOrientedResourcesBackDoorRepository != null)
			return MCUIdeResources.testOrientedResourcesBackDoorRepository;
		String additional = System.getProperty(ADDITIONAL_PROPERTY);
		// An empty property counts as unset.
		return additional != null && !additional.isEmpty() ? new File(additional) : null;
	}

	public static boolean hasAdditional() {
		File additional = getAdditionalFile();
		// A folder that is named but missing counts as no additional folder.
		return additional != null && additional.isDirectory();
	}

	/**
	 * Returns the firmware server URLs of the test setting, or null when it is not set
	 */
	public static ArrayList<String> getTestServersUrl() {
		String urls = System.getProperty(TEST_SERVERS_URL_PROPERTY);
		if (urls == null || urls.trim().isEmpty())
			return null;
		// Spaces around commas are dropped: " a , b " gives [a, b].
		return new ArrayList<String>(Arrays.asList(urls.trim().split("\\s*,\\s*"))); //$NON-NLS-1$
	}
}
