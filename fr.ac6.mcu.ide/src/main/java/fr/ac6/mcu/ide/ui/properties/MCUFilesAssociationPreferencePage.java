package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.ui.UiMessages;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Files association page: it has no settings of its own and only tells about the file
 * associations in its description.
 */
public class MCUFilesAssociationPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	public static final String PAGE_ID = "fr.ac6.mcu.ide.ui.properties.filesAssociationPreferencePage"; //$NON-NLS-1$

	public MCUFilesAssociationPreferencePage() {
		setDescription(UiMessages.PreferencePage_FilesAssociation_PageDescription_Label);
	}

	/**
	 * Called from init so that the Restore Defaults and Apply buttons are already hidden before
	 * the page contents are created.
	 */
	public void init(IWorkbench workbench) {
		// The page has no values of its own to restore or apply.
		noDefaultAndApplyButton();
	}

	/**
	 * Returns an empty area, so the page description is the only content shown.
	 */
	protected Control createContents(Composite parent) {
		return new Composite(parent, SWT.NONE);
	}
}
