package fr.ac6.mcu.ide.ui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks the user to accept the licence of a firmware package before it is downloaded.
 */
public class LicenseDialog {

	private static final String TITLE = "Firmware licence agreement"; //$NON-NLS-1$
	private static final String MESSAGE = "The firmware package is provided by its vendor under the licence agreement shipped in the package.\n\n" //$NON-NLS-1$
			+ "Do you accept the terms of that licence agreement and want to download and install the package?"; //$NON-NLS-1$

	private final Shell shell;

	public LicenseDialog(Shell shell) {
		this.shell = shell;
	}

	/**
	 * Returns true when the user accepts; declining is the default button
	 */
	public boolean open() {
		// Only index 0, "I Accept", counts as acceptance. Decline (index 1, also the default
		// button) and closing the window both give a non-zero code, so both decline.
		return new MessageDialog(shell, TITLE, null, MESSAGE, MessageDialog.QUESTION, 1, "I Accept", "I Decline").open() == 0; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
