/*
 * Preference category page that holds no settings of its own, only links to other pages. It links
 * to the C dialect, file association and firmware download pages, and to the power monitor port
 * page when isMonitorSocketRuntime is true. Each link opens its target page by ID within the same
 * preferences dialog.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.utils.MCUUtilsActivator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class MCUPreferenceCategoryPage extends PreferencePage implements IWorkbenchPreferencePage {
	public static final String PAGE_ID = "fr.ac6.mcu.ide.ui.properties.MCUPreferenceCategoryPage";

	// Default constructor: no need for other.

	public void init(IWorkbench workbench) {
		// Hide the Restore Defaults and Apply buttons.
		noDefaultAndApplyButton();

	} // init()

	/**
	 * getContainer is cast to IWorkbenchPreferenceContainer, so this page only works inside the
	 * workbench preferences dialog.
	 */
	protected Control createContents(Composite parent) {
		// Create an empty composite. Easy.

		Composite pageArea = new Composite(parent, SWT.NONE);
		// A default GridLayout has one column, so each link sits on its own row and fills the
		// width.
		GridLayout layout = new GridLayout();

		pageArea.setLayout(layout);
		
		// Create now the different links.
		PreferenceLinkArea CdialectLinkArea = new PreferenceLinkArea(pageArea, SWT.NONE, "fr.ac6.mcu.ide.ui.properties.CDialectPreferencePage", UiMessages.PreferencePage_SystemWorkbench_CDialect_Link_Label, (IWorkbenchPreferenceContainer) getContainer(), null);

		CdialectLinkArea.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		PreferenceLinkArea filesAssociationLinkArea = new PreferenceLinkArea(pageArea, SWT.NONE, "fr.ac6.mcu.ide.ui.properties.filesAssociationPreferencePage", UiMessages.PreferencePage_SystemWorkbench_FilesAssociation_Link_Label, (IWorkbenchPreferenceContainer) getContainer(), null);

		filesAssociationLinkArea.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		PreferenceLinkArea firmwareDownloadLinkArea = new PreferenceLinkArea(pageArea, SWT.NONE, "fr.ac6.mcu.ide.ui.properties.firmwareDownloadPreferencePage", UiMessages.PreferencePage_SystemWorkbench_FirmwareInstall_Link_Label, (IWorkbenchPreferenceContainer) getContainer(), null);

		firmwareDownloadLinkArea.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// The target ID equals MCUPortPowerMonitorPreferencePage.PAGE_ID; outside the
		// monitor-socket runtime there is no link to that page.
		if(MCUUtilsActivator.isMonitorSocketRuntime()){
			PreferenceLinkArea monitorsocketLinkArea = new PreferenceLinkArea(pageArea, SWT.NONE, "fr.ac6.mcu.ide.ui.properties.configurationPortPowerMonitor", UiMessages.PreferencePage_SystemWorkbench_MonitorSocket_Link_Label, (IWorkbenchPreferenceContainer) getContainer(), null);
		
			monitorsocketLinkArea.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		 }
		
		// Applies the dialog font to every link created above.
		Dialog.applyDialogFont(pageArea);

		return pageArea;

	} // createContents()

}
