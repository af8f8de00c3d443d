/*
 * Builds a CDT new-project wizard page where the user picks no firmware, STD_PERIPH_LIB or HAL_LIB
 * for the board chosen on the previous page, then finds or installs that firmware package and
 * picks extra drivers and utilities. Each user action runs through update*Control methods, which
 * enable or disable widget groups, and then through update*Property methods, which publish the
 * choices as strings through MBSCustomPageManager under this page's id. A FirmwareFinder, rebuilt
 * whenever the library type changes, locates the local firmware directory, and a FirmwareInstaller
 * downloads and unpacks it. Both long tasks run in the wizard container's progress runner. The
 * isValid flag drives page completion and also gates the empty-project and firmware-location
 * properties. createControl must run before any update method, and updateBoard expects the
 * previous page to be a SetConfigWizardPage.
 */
package fr.ac6.mcu.ide.ui.wizards;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.ui.dialogs.LicenseDialog;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinder;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinderFactory;
import fr.ac6.mcu.ide.utils.firmware.finder.IFirmwareFinderMonitorAdapter;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstaller;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstaller.ReturnCode;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstallerFactory;
import fr.ac6.mcu.ide.utils.firmware.installer.IFirmwareInstallerMonitorAdapter;
import fr.ac6.mcu.utils.download.DownloadUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.ui.wizards.CDTConfigWizardPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.CfgHolder;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageData;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Custom project wizard page for selecting and influencing firmware package(s) to be
 * included into the project
 */
public class SetProjectStructureWizardPageAbstract extends MBSCustomPage {

	/**
	 * Name returned by getName, set once by the public constructor.
	 */
	private String pageName;

	// Page properties tag.
	public static final String EMPTY_PROJECT = "empty"; //$NON-NLS-1$
	/**
	 * Property key holding a DriverLocationType name; it defaults to PROJECT and changes with the
	 * two driver radio buttons.
	 */
	public static final String DRIVER_LOC = "driver"; //$NON-NLS-1$
	/**
	 * Property key for the checked driver table entries, each followed by a colon; it is empty
	 * when nothing is checked.
	 */
	public static final String LIST_DRIVERS = "list_drivers"; //$NON-NLS-1$
	/**
	 * Property key for the checked utility table entries, in the same colon-terminated format as
	 * LIST_DRIVERS.
	 */
	public static final String LIST_UTILITIES = "list_utilities"; //$NON-NLS-1$
	/**
	 * Property key whose value is "true" only while the extract-into-separate-folder checkbox is
	 * checked.
	 */
	public static final String FIRMWARE_EXTRACT = "firmware_import"; //$NON-NLS-1$
	/**
	 * Property key for the selected Firmware.Type name, written through its toString.
	 */
	public static final String LIBRARY_TYPE = "lib_type"; //$NON-NLS-1$
	/**
	 * Property key that is "true" only when no firmware is selected and the no-startup checkbox is
	 * checked.
	 */
	public static final String NO_STARTUP_FILES = "without_startup"; //$NON-NLS-1$

	// Components for firmware selection area
	private Composite rootComposite;
	// Images of the page, released with its root composite
	private LocalResourceManager resources;
	/**
	 * Wraps composite so the page scrolls when the areas exceed the wizard size; its minimum size
	 * is computed once, in createControl.
	 */
	private ScrolledComposite scrolledComposite;
	/**
	 * Holds every area stacked in a single column.
	 */
	private Composite composite;
	private Composite firmwareSelectionArea;
	/**
	 * The three radio buttons share a parent, so SWT treats them as one exclusive group; selecting
	 * any of them resets the options through updateFirmwareSelectionControl.
	 */
	private Button noFirmRadio;
	private Button stdPeriphRadio;
	private Button halRadio;
	/**
	 * Enabled only while no firmware is selected, and NO_STARTUP_FILES reads it only in that mode.
	 */
	private Button noStartupCheckbox;

	// Components for firmware install/choose area
	private Composite firmwareInstallArea;
	/**
	 * Icon beside lFirmwareMsg: info when the firmware is found, warning when it can be installed,
	 * error when no description exists.
	 */
	private Label lFirmwareIcon;
	/**
	 * Link so that, when the firmware is found, clicking the message opens its folder.
	 */
	private Link lFirmwareMsg;
	/**
	 * Listener currently attached to lFirmwareMsg, kept so it can be removed before a new one is
	 * added; without this each refresh would stack another handler.
	 */
	private SelectionAdapter lFirmwareMsgSelectionAdapter;
	/**
	 * Enabled only when the firmware is missing locally but a description exists to install it
	 * from.
	 */
	private Button btnInstallFirmware;
	/**
	 * Opens the firmware download preference page, where the repository locations are set.
	 */
	private Link lnkFirmwareRepositoryPreference;

	// Components for extract area
	private Composite extractModeArea;
	/**
	 * Its selection feeds FIRMWARE_EXTRACT, and updateExtractFirmControl unchecks it on every
	 * firmware refresh.
	 */
	private Button extractFirmCheck;

	// Components for libraries import area
	private Composite extraLibImportModeArea;
	/**
	 * When both checked and enabled, the project is not empty and the driver options below become
	 * usable.
	 */
	private Button populateFirmCheck;
	/**
	 * Paired with driverOutRadio in compositeOptions; the selected one sets DRIVER_LOC to PROJECT
	 * or STATIC.
	 */
	private Button driverInRadio;
	private Button driverOutRadio;
	/**
	 * Container of the drivers label and table, switched on and off as a whole by
	 * setEnabledExtraLibOptions.
	 */
	private Composite tabDriversArea;
	private Composite tabUtilitiesArea;
	/**
	 * Warning row shown under the utilities table and enabled together with it.
	 */
	private Composite tabUtilitiesWarningMsgArea;
	private Label lSTDrivers;
	/**
	 * Checkbox table listing the driver names from listSTDrivers.
	 */
	private Table tableSTDrivers;
	private Label lThirdParties;
	/**
	 * Checkbox table listing the utility names from listThirdParties.
	 */
	private Table tableThirdParties;
	private Label lIcon;
	private Label lMsg;

	/**
	 * Value of the DRIVER_LOC property; the constant name, taken through toString, is the property
	 * text.
	 */
	public enum DriverLocationType {
		/** The drivers are used as a static library */
		STATIC,
		/** The drivers are used as sources in the project */
		PROJECT
	}

	// Current selected board
	private Board board;
	/**
	 * Driver names read from the firmware script. initLibrariesTable's background runnable
	 * replaces this set rather than filling it, and the table is then built from it.
	 */
	private Set<String> listSTDrivers = new HashSet<String>();
	/**
	 * Utility names from the firmware script, handled the same way as listSTDrivers.
	 */
	private Set<String> listThirdParties = new HashSet<String>();
	/**
	 * Null while no library type is selected; otherwise built for the current type by
	 * updateFirmwareFinder, and marked out of date after an install or a missing folder so the
	 * next refresh searches again.
	 */
	private FirmwareFinder firmwareFinder;
	/**
	 * Page completion flag. It starts true so the no-firmware default is accepted, and the
	 * property updaters read it as well as isCustomPageComplete.
	 */
	protected boolean isValid = true;

	// Table custom layout to give a 4 rows visible area
	public class TableColumnLayout extends org.eclipse.jface.layout.TableColumnLayout {
		/**
		 * Replaces the height hint with four rows: 20 pixels per row (80 in all) while the table
		 * is empty, otherwise the table's real item height times four, so 18-pixel items give 72.
		 */
		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			// Applies to each table laid out this way, because both library tables use this class.
			int visibleRowCount = 4;
			int visibleTableHeight = 20 * visibleRowCount;
			for (Control control : composite.getChildren()) {
				if (control instanceof Table) {
					Table table = (Table) control;
					if (table.getItemCount() > 0) {
						visibleTableHeight = table.getItemHeight() * visibleRowCount;
					}
				}
			}
			// Only the height hint changes; wHint passes through, so the width still follows the
			// column weights.
			return super.computeSize(composite, wHint, visibleTableHeight, flushCache);
		}
	}

	/**
	 * Not allowed.
	 */
	private SetProjectStructureWizardPageAbstract() {
	}

	/**
	 * Construct the object.
	 */
	public SetProjectStructureWizardPageAbstract(String pageId, String pageName) {
		// pageID is the inherited field that keys every property of this page in
		// MBSCustomPageManager. Properties are seeded here, before any widget exists, so readers
		// see the defaults even if the page is never shown.
		this.pageID = pageId;
		this.pageName = pageName;
		// Default properties values
		setDefaultProperties();
	}

	/**
	 * The wizard asks for this through updateButtons, which setValid triggers after every change
	 * of isValid.
	 */
	@Override
	protected boolean isCustomPageComplete() {
		return isValid;
	}

	/**
	 * Republishes every property from the current widget states and isValid. It is called at the
	 * end of each full refresh so the properties match what the page now shows.
	 */
	private void updatePageproperties() {
		updateEmptyProjectProperty();
		updateStartupProperty();

		updateLibrariesTypeProperty();
		updateFirmwareLocalDirectoryProperty();

		updateExtractFirmProperty();
		updateDriverImportProperty();
		updateDriversProperty();
		updateUtilitiesProperty();
	}

	/**
	 * Sets page is complete status and callback the wizard library
	 */
	private void setValid(boolean isPageValid) {
		// Updating the buttons at once makes Next and Finish follow the firmware state without
		// waiting for another event; this relies on the page being attached to a wizard with a
		// container.
		isValid = isPageValid;
		getWizard().getContainer().updateButtons();
	}

	/**
	 * Tells whether one of the project toolchains is configured for this page.
	 */
	@SuppressWarnings("nls")
	private boolean isPageActive() {
		// Generic CDT configuration page
		// Retrieve all toolchains included on the project
		Set<String> currentProjectToolchainIdSet = new HashSet<String>();
		// Collects the toolchain ids of every configuration listed on CDT's configuration pages
		// into a set.
		for (IWizardPage cdtPage : MBSCustomPageManager.getPages()) {
			if (cdtPage instanceof CDTConfigWizardPage) {
				CDTConfigWizardPage cfgPage = (CDTConfigWizardPage) cdtPage;
				for (CfgHolder cfgHolder : cfgPage.getCfgItems(false)) {
					String currentToolchainId = cfgHolder.getConfiguration().getToolChain().getId();
					currentProjectToolchainIdSet.add(currentToolchainId);
				}
			}
		}

		// Get all toolchain configured for this custom page
		MBSCustomPageData cpData = MBSCustomPageManager.getPageData(getPageID());
		// Returns true as soon as one toolchain registered for this page is among the project's
		// toolchains.
		for (MBSCustomPageData.ToolchainData tcd : cpData.getToolchains()) {

			// If one of this toolchains is included in project then add this page!
			if (currentProjectToolchainIdSet.contains(tcd.getId()))
				return true;
		}

		// Reached when no toolchain matches, or when none is registered for the page.
		return false;
	}

	/**
	 * Name given to the constructor, not the title shown to the user.
	 */
	public String getName() {
		return pageName;
	}

	/**
	 * Builds the areas top to bottom inside a scrolled composite, sizes the shell, then calls
	 * initialize(true) so the page starts with no firmware and default properties.
	 */
	public void createControl(Composite parent) {

		rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayout(GridLayoutFactory.fillDefaults().create());
		// Created before any area because createInfoToolTip and the warning area load icons
		// through it; binding it to rootComposite frees those images when the page's widgets are
		// disposed.
		resources = new LocalResourceManager(JFaceResources.getResources(), rootComposite);

		// Both scroll bars are allowed; they appear only when the viewport is smaller than the
		// minimum size set at the end of this method.
		scrolledComposite = new ScrolledComposite(rootComposite, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrolledComposite.setExpandHorizontal(true);
		// Expanding in both directions makes the content fill the viewport whenever there is room.
		scrolledComposite.setExpandVertical(true);

		composite = new Composite(scrolledComposite, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Firmware selection area (no, std_periph_lib, hal_lib)
		firmwareSelectionArea = createFirmwareSelectionArea(composite);

		// Separator
		createSeparator(composite);

		// Firmware install or done area (install & choose)
		firmwareInstallArea = createInstallFirmArea(composite);

		// Separator
		createSeparator(composite);

		// Extract firmware in separate folder area
		extractModeArea = createExtractModeArea(composite);

		// Extra firmware libraries importing area
		extraLibImportModeArea = createExtraLibImportModeArea(composite);

		// Separator
		createSeparator(composite);

		// Libraries lists area
		tabDriversArea = createTabDriversArea(composite);
		// The utilities table and its warning row come last, under the drivers table.
		tabUtilitiesArea = createTabUtilitiesArea(composite);
		tabUtilitiesWarningMsgArea = createTabUtilitiesWarningMsgArea(composite);

		// The minimum size is taken only after every area exists. Later changes call only
		// scrolledComposite.layout, so this size is never recomputed.
		scrolledComposite.setContent(composite);
		scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// Packing the shell lets the wizard grow to fit this page's preferred size.
		rootComposite.pack();
		parent.getShell().pack();

		// Runs last because initialize touches the radio buttons, the tables and the firmware
		// labels built above.
		initialize(true);
	}

	/**
	 * Thin horizontal line spanning the single column of composite.
	 */
	private Label createSeparator(Composite parent) {
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		return separator;
	}

	/**
	 * Two-column grid: the no-firmware radio and the no-startup checkbox share the first row, and
	 * each library radio spans both columns below.
	 */
	private Composite createFirmwareSelectionArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// No firmware
		{
			noFirmRadio = new Button(composite, SWT.RADIO);
			noFirmRadio.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_NoFirmware_RadioButton_Label);
			noFirmRadio.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT sends selection events to the radio losing selection as well as the one
					// gaining it. Only the newly selected button refreshes the page, while both
					// republish the library type and empty-project flags.
					if (((Button) e.getSource()).getSelection()) {
						updateFirmwareSelectionControl();
					}
					updateLibrariesTypeProperty();
					updateEmptyProjectProperty();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// not used
				}
			});
		}

		// No start up file option
		noStartupCheckbox = new Button(composite, SWT.CHECK);
		{
			noStartupCheckbox.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_NoStartUpFile_Checkbox_Label);
			noStartupCheckbox.setToolTipText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_NoStartUpFile_Checkbox_Tooltip_Text);
			// Right-aligned so the checkbox sits at the far end of the no-firmware row.
			noStartupCheckbox.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1));
			noStartupCheckbox.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Update startup file to be included or not in build
					updateStartupProperty();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// not used
				}
			});
		}

		// STDperiph vendor firmware
		{
			stdPeriphRadio = new Button(composite, SWT.RADIO);
			stdPeriphRadio.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_StdPeriphFirmwareType_RadioButton_Label);
			stdPeriphRadio.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));
			stdPeriphRadio.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Same pattern as the no-firmware handler: only the button becoming selected
					// triggers the refresh.
					if (((Button) e.getSource()).getSelection()) {
						updateFirmwareSelectionControl();
					}
					updateLibrariesTypeProperty();
					updateEmptyProjectProperty();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// not used
				}
			});
		}

		// HAL vendor firmware
		{
			halRadio = new Button(composite, SWT.RADIO);
			halRadio.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_HalFirmwareType_RadioButton_Label);
			halRadio.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));
			halRadio.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Same pattern as the other two radio handlers.
					if (((Button) e.getSource()).getSelection()) {
						updateFirmwareSelectionControl();
					}
					updateLibrariesTypeProperty();
					updateEmptyProjectProperty();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// not used
				}
			});
		}

		return composite;
	}

	/**
	 * Two-column grid of icon and message, then the install button and the preference link, each
	 * spanning both columns.
	 */
	private Composite createInstallFirmArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Firmware install area
		{
			lFirmwareIcon = new Label(composite, SWT.NONE);
			// Five spaces reserve width for the icon before any image is set.
			lFirmwareIcon.setText("     "); //$NON-NLS-1$

			lFirmwareMsg = new Link(composite, SWT.NONE);
			lFirmwareMsg.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

			btnInstallFirmware = new Button(composite, SWT.PUSH);
			btnInstallFirmware.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			btnInstallFirmware.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_PushButton_Label);
			btnInstallFirmware.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// The install runs only if the license dialog returns true. The finder is then
					// marked out of date so updateInstallFirmwareControl searches the disk again
					// and sees the new package.
					LicenseDialog dialog = new LicenseDialog(Display.getDefault().getActiveShell());
					if (dialog.open()) {
						installFirmware(getSelectedFirmwareType());
						firmwareFinder.setAsOutDated();
						updateInstallFirmwareControl();
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			// The preference page is looked up by id only to show its label in the link text; the
			// same id opens the dialog when the link is clicked.
			IPreferenceNode node = getPreferenceNode("fr.ac6.mcu.ide.ui.properties.firmwareDownloadPreferencePage"); //$NON-NLS-1$
			Composite lnkFirmwareRepositoryPreferenceComposite = new Composite(composite, SWT.NONE);
			lnkFirmwareRepositoryPreferenceComposite.setLayout(new GridLayout(1, false));
			lnkFirmwareRepositoryPreferenceComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
			lnkFirmwareRepositoryPreference = new Link(lnkFirmwareRepositoryPreferenceComposite, SWT.NONE);
			// The node label is inserted into the link message through its MessageFormat argument.
			String result = MessageFormat.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_PreferencePage_Link_Label, node.getLabelText());
			lnkFirmwareRepositoryPreference.setText(result);
			lnkFirmwareRepositoryPreference.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					String pageId = "fr.ac6.mcu.ide.ui.properties.firmwareDownloadPreferencePage"; //$NON-NLS-1$
					PreferenceDialog prefDialog = PreferencesUtil.createPreferenceDialogOn(lnkFirmwareRepositoryPreference.getShell(), pageId, null, null);
					prefDialog.open();
					// The repository locations may have changed in the dialog, so the install area
					// is refreshed, which also rereads the finder's search path.
					updateInstallFirmwareControl();
				}
			});
		}

		return composite;
	}

	/**
	 * Walks every workbench preference node in pre-order, so nested pages are found too, and
	 * returns the first one with the given id, or null when none matches.
	 */
	private IPreferenceNode getPreferenceNode(String pageId) {
		@SuppressWarnings("unchecked")
		final List<IPreferenceNode> rootNodes = PlatformUI.getWorkbench().getPreferenceManager().getElements(PreferenceManager.PRE_ORDER);
		for (final IPreferenceNode node : rootNodes) {
			if (node.getId().equals(pageId)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Checkbox plus an info icon whose tooltip explains the extract option.
	 */
	private Composite createExtractModeArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Extract firmware into separate folder
		{
			extractFirmCheck = new Button(composite, SWT.CHECK);
			extractFirmCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			extractFirmCheck.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_ExtractInSeparateFolder_CheckButton_Label);

			// Unlike the area composite, the icon takes the remaining width so the checkbox keeps
			// its natural size.
			Label lTootip = createInfoToolTip(composite, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_ExtractInSeparateFolder_Tooltip_Text);
			lTootip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			extractFirmCheck.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Update extract firmware mode
					updateExtractFirmProperty();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// not used
				}
			});
		}

		return composite;
	}

	/**
	 * The checkbox sits on top, followed by an indented two-column grid that pairs each driver
	 * radio with an info icon.
	 */
	private Composite createExtraLibImportModeArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Extract firmware script option
		{
			populateFirmCheck = new Button(composite, SWT.CHECK);
			populateFirmCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			populateFirmCheck.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_AddLowLevelDrivers_CheckButton_Label);
			populateFirmCheck.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// The empty-project flag is the negation of this checkbox, so it is
					// republished first, then the library options follow the checkbox.
					updateEmptyProjectProperty();
					updatePopulateModeControl();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// not used
				}
			});
		}

		// Driver source tip
		Composite compositeOptions = new Composite(composite, SWT.NONE);
		{
			GridLayout gdOptions = new GridLayout(2, false);
			// The 30-pixel margin indents the driver radios under the checkbox they depend on.
			gdOptions.marginWidth = 30;
			compositeOptions.setLayout(gdOptions);
			compositeOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			driverInRadio = new Button(compositeOptions, SWT.RADIO);
			driverInRadio.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_DriverAsSource_RadioButton_Label);
			driverInRadio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			Label lTootip = createInfoToolTip(compositeOptions, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_DriverAsSource_Tooltip_Text);
			lTootip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			driverInRadio.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Both driver radios republish DRIVER_LOC; only the selected one decides the
					// value.
					updateDriverImportProperty();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// not used
				}
			});

			driverOutRadio = new Button(compositeOptions, SWT.RADIO);
			driverOutRadio.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_DriverAsStatic_RadioButton_Label);
			driverOutRadio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			lTootip = createInfoToolTip(compositeOptions, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_DriverAsStatic_Tooltip_Text);
			lTootip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			driverOutRadio.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					updateDriverImportProperty();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// not used
				}
			});
		}
		return composite;
	}

	/**
	 * A label and a single-column checkbox table. The table sits in its own composite because
	 * TableColumnLayout must be the layout of the table's parent.
	 */
	private Composite createTabDriversArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Driver list area
		{
			lSTDrivers = new Label(composite, SWT.NONE);
			lSTDrivers.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_AdditionalDrivers_List_Label);
			lSTDrivers.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

			// Table of driver
			Composite tableSTDriversComposite = new Composite(composite, SWT.NONE);
			TableColumnLayout tableSTDriversLayout = new TableColumnLayout();
			tableSTDriversComposite.setLayout(tableSTDriversLayout);
			tableSTDriversComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			// SWT.CHECK gives each row the checkbox that updateDriversProperty reads.
			TableViewer viewer = new TableViewer(tableSTDriversComposite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK | SWT.BORDER);
			tableSTDrivers = viewer.getTable();

			new TableColumn(tableSTDrivers, SWT.LEFT);
			// A single column of weight 1 takes the full table width.
			tableSTDriversLayout.setColumnData(tableSTDrivers.getColumn(0), new ColumnWeightData(1));

			// Toggling an item's checkbox also fires a selection event, so the drivers list is
			// republished on every check change.
			tableSTDrivers.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					updateDriversProperty();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// Nothing to do
				}
			});

		}
		return composite;
	}

	/**
	 * Built the same way as the drivers area, for the third-party utilities table.
	 */
	private Composite createTabUtilitiesArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Utilities list area
		{
			lThirdParties = new Label(composite, SWT.NONE);
			lThirdParties.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_AdditionalUtilities_List_Label);
			lThirdParties.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

			// Table of utility
			Composite tableThirdPartiesComposite = new Composite(composite, SWT.NONE);
			TableColumnLayout tableThirdPartiesLayout = new TableColumnLayout();
			tableThirdPartiesComposite.setLayout(tableThirdPartiesLayout);
			tableThirdPartiesComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

			TableViewer viewer = new TableViewer(tableThirdPartiesComposite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK | SWT.BORDER);
			tableThirdParties = viewer.getTable();

			new TableColumn(tableThirdParties, SWT.LEFT);
			tableThirdPartiesLayout.setColumnData(tableThirdParties.getColumn(0), new ColumnWeightData(1));

			// As with the drivers table, check toggles fire here and republish the utilities list.
			tableThirdParties.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					updateUtilitiesProperty();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// Nothing to do
				}
			});
		}

		return composite;
	}

	/**
	 * Warning icon and message row shown under the utilities table.
	 */
	private Composite createTabUtilitiesWarningMsgArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		{
			lIcon = new Label(composite, SWT.NONE);
			// The image is owned by resources, so it is freed with rootComposite.
			lIcon.setImage(resources.createImage(MCUIdePlugin.getImageDescriptor("icons/warning_icon.png"))); //$NON-NLS-1$

			lMsg = new Label(composite, SWT.NONE);
			lMsg.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_AdditionalUtilities_Warning_Label);
			lMsg.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));
		}
		return composite;
	}

	/**
	 * Icon-only label whose tooltip carries the explanation; the caller sets its layout data.
	 */
	private Label createInfoToolTip(Composite parent, String msg) {
		Label lTootip = new Label(parent, SWT.NONE);
		lTootip.setImage(resources.createImage(MCUIdePlugin.getImageDescriptor("icons/info_icon.png"))); //$NON-NLS-1$
		lTootip.setToolTipText(msg);
		return lTootip;
	}

	/**
	 * Initialize the project wizard page to its default state.
	 */
	private void initialize(boolean force) {
		// Set default properties values
		setDefaultProperties();
		// Clear current search manager
		firmwareFinder = null;
		// Reset radio selection
		if (force) {
			// Only a forced initialization moves the selection back to no firmware;
			// updateBoard(false) keeps the user's radio choice while still resetting the options
			// and properties.
			noFirmRadio.setSelection(true);
			stdPeriphRadio.setSelection(false);
			halRadio.setSelection(false);
		}
		// Set default options
		setPageOptionsDefaults();
		// Configure controls widgets
		updateFirmwareSelectionControl();
	}

	/**
	 * Set the default properties values for this page.
	 */
	@SuppressWarnings("nls")
	private void setDefaultProperties() {
		// These values match the no-firmware state: empty project, startup files kept, no
		// extraction, no library type, drivers as project sources, no drivers or utilities, and no
		// firmware location.
		MBSCustomPageManager.addPageProperty(pageID, EMPTY_PROJECT, "true");
		MBSCustomPageManager.addPageProperty(pageID, NO_STARTUP_FILES, "false");
		MBSCustomPageManager.addPageProperty(pageID, FIRMWARE_EXTRACT, "false");
		MBSCustomPageManager.addPageProperty(pageID, LIBRARY_TYPE, "");
		MBSCustomPageManager.addPageProperty(pageID, DRIVER_LOC, DriverLocationType.PROJECT.toString());
		MBSCustomPageManager.addPageProperty(pageID, LIST_DRIVERS, "");
		MBSCustomPageManager.addPageProperty(pageID, LIST_UTILITIES, "");
		// firmwareLoc has no constant; updateFirmwareLocalDirectoryProperty writes the same
		// literal key.
		MBSCustomPageManager.addPageProperty(pageID, "firmwareLoc", "");
	}

	/**
	 * Set the options at they default values
	 */
	private void setPageOptionsDefaults() {
		// Resets widget values only, leaving enabled states and properties alone; each caller
		// follows with a refresh that republishes the properties.
		extractFirmCheck.setSelection(false);
		// Populate starts checked, though updatePopulateFirmControl unchecks it when no script or
		// local directory exists.
		populateFirmCheck.setSelection(true);

		driverInRadio.setSelection(true);
		driverOutRadio.setSelection(false);

		// Remove all entries
		listSTDrivers.clear();
		listThirdParties.clear();

		// Clean existing tables
		tableSTDrivers.removeAll();
		// Tables are emptied together with the sets so the widgets never show names the sets no
		// longer hold.
		tableThirdParties.removeAll();
	}

	/**
	 * Update current board reference
	 */
	public void updateBoard() {
		// Forced variant called from outside: if the board changed, the selection goes back to no
		// firmware.
		updateBoard(true);
	}

	/**
	 * Update current board reference<br>
	 * Clean current configuration if current selected board if different from
	 * original one
	 */
	private void updateBoard(boolean force) {
		// Casts the previous page, so this page must follow a SetConfigWizardPage. A null board
		// returns early and leaves the page unchanged.
		Board newBoard = ((SetConfigWizardPage) getPreviousPage()).getBoard();
		if (newBoard == null) {
			return;
		}
		Board oldBoard = board;
		board = newBoard;

		// Each library radio is enabled only when the board has that firmware type; this runs on
		// every call, even when the board is the same.
		stdPeriphRadio.setEnabled(FirmwareUtilities.hasFirmware(board, Firmware.Type.STD_PERIPH_LIB));
		halRadio.setEnabled(FirmwareUtilities.hasFirmware(board, Firmware.Type.HAL_LIB));

		// Initialize page if board selection has changed
		if (!board.equals(oldBoard, MCUIdeProjectTargetPartsManager.BoardUsageType.NEW_PRJ_SETUP)) {
			initialize(force);
		}
	}

	/**
	 * Method used to recursively setting the Enable / Disable state to each Control which is in composite
	 * 
	 * @param composite
	 * @param enable
	 */
	private static void setEnabled(Composite composite, boolean enable) {
		// Recurses into nested composites and changes only leaf controls, so composites themselves
		// keep their state; the driver radios inside compositeOptions, for example, are reached
		// through extraLibImportModeArea.
		for (Control c : composite.getChildren()) {
			if (c instanceof Composite) {
				setEnabled((Composite) c, enable);
			} else {
				c.setEnabled(enable);
			}
		}
	}

	/**
	 * Enable or disable extra libraries importing options
	 * 
	 * @param enable
	 */
	private void setEnabledExtraLibOptions(boolean enable) {
		// Covers the driver radios, both tables with their labels, and the warning row, but not
		// populateFirmCheck, which stays usable to toggle these options.
		driverInRadio.setEnabled(enable);
		driverOutRadio.setEnabled(enable);
		setEnabled(tabDriversArea, enable);
		setEnabled(tabUtilitiesArea, enable);
		setEnabled(tabUtilitiesWarningMsgArea, enable);
		// In SWT a Table is itself a Composite, so the recursive setEnabled descends into it
		// instead of disabling it; these direct calls are what switch the tables.
		tableSTDrivers.setEnabled(enable);
		tableThirdParties.setEnabled(enable);
	}

	/**
	 * Enable or disable no-startup control
	 * 
	 * @param enable
	 */
	private void enableStartupControl(boolean enable) {
		// Kept separate because the startup option works opposite to the firmware options: on for
		// no firmware, off for a library.
		noStartupCheckbox.setEnabled(enable);
	}

	/**
	 * Enable or disable base controls: install, extract and libraries import areas<br>
	 * Clear library tables
	 * 
	 * @param enable
	 *            true to enable, false to disable
	 */
	private void setAllWidgetsEnabled(boolean enable) {
		// Area-wide switch used when changing between no firmware and a library mode;
		// updateExtractFirmControl and updatePopulateFirmControl then narrow it.
		setEnabled(firmwareInstallArea, enable);
		setEnabled(extractModeArea, enable);
		setEnabled(extraLibImportModeArea, enable);
		setEnabledExtraLibOptions(enable);
		// Switching modes always drops the library lists and table rows, whether enabling or
		// disabling.
		listSTDrivers.clear();
		listThirdParties.clear();

		tableSTDrivers.removeAll();
		tableThirdParties.removeAll();
	}

	/**
	 * This method is called when firmware selection group has changed<br>
	 * It controls if the firmware package is present or not and enables/disables option controls
	 */
	private void updateFirmwareSelectionControl() {
		// Hide firmware message and icon
		lFirmwareMsg.setVisible(false);
		// The message and icon stay hidden until updateInstallFirmwareControl has a result to
		// show.
		lFirmwareIcon.setVisible(false);

		// If board has not been set yet, set it right now
		if (board == null) {
			// Looks the board up on first use. updateBoard(false) may call initialize, which
			// re-enters this method with the board set, so on that first pass the steps below can
			// run twice.
			updateBoard(false);
		}
		
		// Clears checkboxes, radios and library tables before either branch so no option from the
		// previous mode survives.
		setPageOptionsDefaults();
		
		// If no firmware package mode then enable start up option and lock options
		if (noFirmRadio.getSelection()) {
			// No firmware needs nothing installed, so the page is complete at once, the startup
			// option is offered and the finder is dropped.
			setValid(true);
			enableStartupControl(true);
			setAllWidgetsEnabled(false);
			firmwareFinder = null;
			updatePageproperties();
		}
		// If mode selected that need firmware package then disable start up option and unlock options
		else if (halRadio.getSelection() || stdPeriphRadio.getSelection()) {
			// The page stays incomplete until updateInstallFirmwareControl finds the firmware
			// locally.
			setValid(false);
			setAllWidgetsEnabled(true);
			enableStartupControl(false);
			updateInstallFirmwareControl();
		}
		// Resize scrolled composite
		scrolledComposite.layout(true);
	}

	/**
	 * This method is called when firmware type select has changed<br>
	 * Update install area component depending on firmware selection and on firmware repository content
	 */
	private void updateInstallFirmwareControl() {
		// Update firmware manager
		updateFirmwareFinder();

		// Search for a local directory interface file according to selected firmware type
		if (firmwareFinder != null && !firmwareFinder.isUpToDate()) {
			// The disk search runs in the wizard container's progress runner, forked and
			// cancelable, so the dialog stays responsive; the later calls with a null monitor are
			// made only when isUpToDate reports true.
			try {
				IRunnableWithProgress finderRunnable = new IRunnableWithProgress() {

					@Override
					public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						firmwareFinder.getLocalDirectory(new IFirmwareFinderMonitorAdapter() {

							@Override
							public boolean isCanceled() {
								return monitor.isCanceled();
							}

							@Override
							public void startTask() {
								monitor.beginTask(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_SearchMonitor_Text, IProgressMonitor.UNKNOWN);
							}

							@Override
							public void endTask() {
								monitor.done();
							}

						});
						if (monitor.isCanceled()) {
							// The runnable runs on a worker thread, so the cancellation notice is
							// posted to the UI thread with asyncExec.
							getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									MessageDialog.openInformation(getWizard().getContainer().getShell(),
											UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_SearchMonitorStopInfoTitle_Label,
											UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_SearchMonitorStopInfoMessage_Text);
								}
							});
						}
					}
				};
				// The first argument forks the runnable to a worker thread, and the second allows
				// cancel; the call returns when the runnable ends.
				getWizard().getContainer().run(true, true, finderRunnable);
			} catch (InvocationTargetException e) {
				// Failures are only printed, and the method goes on with whatever state the finder
				// reached.
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Stays null when the search is not up to date, for example after a cancel, which leads to
		// the install or no-firmware branch below.
		Path localFirmwareDirectory = null;
		if (firmwareFinder != null && firmwareFinder.isUpToDate()) {
			localFirmwareDirectory = firmwareFinder.getLocalDirectory(null);
		}
		// If install interface found, select the firmware and present "DONE" message
		if (localFirmwareDirectory != null) {
			// Remove previous selection listener
			if (lFirmwareMsgSelectionAdapter != null) {
				// Only one click handler may be attached, so the previous one is removed before
				// the new one is added below.
				lFirmwareMsg.removeSelectionListener(lFirmwareMsgSelectionAdapter);
			}
			// The name shown defaults to the directory's last path segment and is replaced by the
			// firmware brand name when one is available.
			String firmwareName = firmwareFinder.getLocalDirectory(null).toFile().getName();
			if (firmwareFinder.getFirmware(null) != null) {
				String firmwareBrandName = firmwareFinder.getFirmware(null).getBrandName();
				if (firmwareBrandName != null) {
					firmwareName = firmwareBrandName;
				}
			}
			// The link variant of the message is used only where isDesktopSupported returns true,
			// since clicking it opens the folder through java.awt.Desktop.
			if (isDesktopSupported()) {
				// Firmware local directory tip
				lFirmwareMsg.setText(MessageFormat.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_DoneLink_Label, firmwareName));
			} else {
				// Firmware local directory tip
				lFirmwareMsg.setText(MessageFormat.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_DoneText_Label, firmwareName));
			}
			// Resets the color to normal, since the other branches paint the message dark red.
			lFirmwareMsg.setForeground(getControl().getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));

			// Add a selection listener
			lFirmwareMsgSelectionAdapter = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// Checks the folder at click time because it can be removed after the
						// search.
						File firmwareDirectory = firmwareFinder.getLocalDirectory(null).toFile();
						if (firmwareDirectory.exists() && firmwareDirectory.isDirectory()) {
							if (isDesktopSupported()) {
								Desktop.getDesktop().open(firmwareDirectory);
							}
						} else {
							// If the folder is missing, a warning is queued, the finder is marked
							// out of date and the area refreshed, so the search runs again.
							getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									MessageDialog.openWarning(getWizard().getContainer().getShell(),
											UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_InvalidDoneLinkWarningTitle_Label,
											UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_InvalidDoneLinkWarningMessage_Text);
								}
							});
							firmwareFinder.setAsOutDated();
							updateInstallFirmwareControl();
						}
					}
					catch (IOException e1) {
						// Desktop.open signals a failure to open the folder with IOException,
						// which is shown in an error dialog.
						MCUIdePlugin.errorDialog(getWizard().getContainer().getShell(), UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_PageTitle_Label, e1.getMessage(), e1);
						e1.printStackTrace();
					}
				}
			};
			lFirmwareMsg.addSelectionListener(lFirmwareMsgSelectionAdapter);
			// Disable install button
			lFirmwareIcon.setImage(resources.createImage(MCUIdePlugin.getImageDescriptor("icons/info_icon.png"))); //$NON-NLS-1$
			// The firmware is present, so installing is disabled and the page becomes complete.
			btnInstallFirmware.setEnabled(false);
			setValid(true);
		}
		// Otherwise, firmware package is not imported then if description
		// exists, propose "INSTALL" message and display warning or error otherwise
		else {
			// A firmware description without a local copy offers the install button; without a
			// description the page stays incomplete with an error icon and nothing to install.
			if (firmwareFinder.isTagFirmwareExist()) {
				// Install firmware tip
				lFirmwareMsg.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_DoIt_Label);
				lFirmwareMsg.setForeground(getControl().getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
				lFirmwareIcon.setImage(resources.createImage(MCUIdePlugin.getImageDescriptor("icons/warning_icon.png"))); //$NON-NLS-1$
				btnInstallFirmware.setEnabled(true);
				setValid(false);
			} else {
				lFirmwareMsg.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareNoFirmwareYet);
				lFirmwareMsg.setForeground(getControl().getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
				lFirmwareIcon.setImage(resources.createImage(MCUIdePlugin.getImageDescriptor("icons/error_icon.png"))); //$NON-NLS-1$
				btnInstallFirmware.setEnabled(false);
				setValid(false);
			}
		}
		// Show info or warning tip
		lFirmwareMsg.setVisible(true);
		lFirmwareIcon.setVisible(true);

		// Both read the finder state just computed, so they must follow the search;
		// updatePopulateFirmControl also refills the library tables.
		updateExtractFirmControl();
		updatePopulateFirmControl();

		// Update page properties
		updatePageproperties();
	}

	private boolean isDesktopSupported() {
		// Decides from os.name alone: any name containing "win" or "mac", ignoring case, counts as
		// supported, so "Windows 10" gives true and "Linux" gives false.
		String osName = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
		if (osName.contains("win")) { //$NON-NLS-1$
			return true;
		} else if (osName.contains("mac")) { //$NON-NLS-1$
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Update the firmware manager<br>
	 * A specific firmware manager has to be used according to library type selected by user<br>
	 * If library type has changed, then manager has to change accordingly
	 */
	private void updateFirmwareFinder() {
		// If no firmware hush firmwareSearch object (STD_PERIPH_LIB & HAL_LIB missing)
		if (getSelectedFirmwareType() == null) {
			// With no library type selected, the finder is dropped and nothing else is updated.
			firmwareFinder = null;
			return;
		}

		// If firmwareSearch object missing then create it
		if (firmwareFinder == null) {
			// A finder is built for the selected type on first use.
			firmwareFinder = FirmwareFinderFactory.createFirmwareFinder(getSelectedFirmwareType());
		}
		// Hush firmwareSearch object if library type changed
		else if (!firmwareFinder.getLibType().equals(getSelectedFirmwareType())) {
			// A finder is rebuilt when the selected type differs from its own, so a finder never
			// serves another library type.
			firmwareFinder = FirmwareFinderFactory.createFirmwareFinder(getSelectedFirmwareType());
		}

		// Update target
		firmwareFinder.setTarget(board);
		// Update path
		firmwareFinder.setSearchPath(MCUIdePlugin.getDefault().getPreferenceStore().getString("SystemWorkbench.userFirmwareRepositoryLocations").split(File.pathSeparator)); //$NON-NLS-1$
	}

	/**
	 * If local firmware is available, the user is proposed to extract it in a separate folder
	 */
	private void updateExtractFirmControl() {
		// Enable the extract option only if local directory is available
		if (firmwareFinder.isLocalDirectoryAvailable(null)) {
			setEnabled(extractModeArea, true);
		} else {
			setEnabled(extractModeArea, false);
		}
		// In any case, the option is unchecked at start
		extractFirmCheck.setSelection(false);
	}

	/**
	 * This method control if if user can choose or not an empty project with library stuff
	 */
	private void updatePopulateFirmControl() {
		// If local directory is available and script exists then allow the user to choose an empty project
		if (firmwareFinder.isLocalDirectoryAvailable(null) && FirmwareUtilities.firmwareScriptExists(board, getSelectedFirmwareType())) {
			setEnabled(extraLibImportModeArea, true);
			populateFirmCheck.setSelection(true);
		}
		// Disable otherwise
		else {
			setEnabled(extraLibImportModeArea, false);
			populateFirmCheck.setSelection(false);
		}
		// Update dependent library options
		updatePopulateModeControl();
	}

	/**
	 * Update Populate firmware widgets
	 */
	private void updatePopulateModeControl() {
		// Library options are enabled only if the populate option is enabled and checked
		if (populateFirmCheck.isEnabled() && populateFirmCheck.getSelection()) {
			setEnabledExtraLibOptions(true);
		} else {
			setEnabledExtraLibOptions(false);
		}
		// Refresh libraries tables' contents, and the lists published from them
		initLibrariesTable();
		// Fresh table items start unchecked, so republishing after the refill leaves both list
		// properties empty.
		updateDriversProperty();
		updateUtilitiesProperty();
	}

	/**
	 * Initialize the firmware libraries tables
	 */
	private void initLibrariesTable() {
		// Reset lists if needed
		listSTDrivers.clear();
		listThirdParties.clear();
		tableSTDrivers.removeAll();
		tableThirdParties.removeAll();

		// Fill up the lists and display in tables if possible
		final Firmware.Type libType = getSelectedFirmwareType();
		// Filling needs both a selected library type and a local firmware directory; otherwise the
		// tables stay empty.
		if (libType != null && firmwareFinder.isLocalDirectoryAvailable(null)) {
			try {
				IRunnableWithProgress scannerRunnable = new IRunnableWithProgress() {

					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_ScanMonitor_Text, IProgressMonitor.UNKNOWN);
						// Reading the script can take time, so it runs inside the progress runner.
						FirmwareScript fmwScript = FirmwareUtilities.getFirmwareScript(board, libType);
						if (fmwScript != null) {
							// The sets are replaced by the script's own sets rather than added to;
							// with no script the cleared sets stay empty.
							listSTDrivers = fmwScript.getSTLibraries();
							listThirdParties = fmwScript.getThirdParties();
						}
						monitor.done();
					}
				};
				// container.run returns only after the runnable ends, so the loops below see the
				// sets it assigned.
				getWizard().getContainer().run(true, true, scannerRunnable);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Build drivers list
			tableSTDrivers.removeAll();
			for (String driverName : listSTDrivers) {
				TableItem item = new TableItem(tableSTDrivers, SWT.NULL);
				item.setText(driverName);
			}

			// Build utility list
			tableThirdParties.removeAll();

			for (String tpName : listThirdParties) {
				TableItem item = new TableItem(tableThirdParties, SWT.NULL);
				item.setText(tpName);
			}

			// Lays out the tables so the new rows are shown.
			tableSTDrivers.layout();
			tableThirdParties.layout();

		} else {
			// Nothing to list without a type or a local directory; the tables were already emptied
			// above.
			return;
		}
	}

	/**
	 * Install the firmware library form the firmware repository
	 */
	private void installFirmware(final Firmware.Type libType) {
		// Refreshes the finder so its board and search path are current before the install.
		updateFirmwareFinder();
		FirmwareInstallerFactory factory = new FirmwareInstallerFactory();
		// The installer matches the library type currently selected with the radios.
		final FirmwareInstaller firmwareInstaller = factory.getFirmwareInstaller(getSelectedFirmwareType());
		firmwareInstaller.setTarget(board);

		// The first entry of the repository locations preference is the install destination and is
		// created if missing; "a:b" on Linux installs into a.
		File localFirmwareRepositoryFile = new File(MCUIdePlugin.getDefault().getPreferenceStore().getString("SystemWorkbench.userFirmwareRepositoryLocations").split(File.pathSeparator)[0]); //$NON-NLS-1$
		if (!localFirmwareRepositoryFile.exists()) {
			localFirmwareRepositoryFile.mkdirs();
		}

		// The full location list becomes the installer's search path for existing archives.
		String[] searchPaths = MCUIdePlugin.getDefault().getPreferenceStore().getString("SystemWorkbench.userFirmwareRepositoryLocations").split(File.pathSeparator); //$NON-NLS-1$
		List<String> searchPathList = new ArrayList<>();
		searchPathList.addAll(Arrays.asList(searchPaths));
		// For a board not marked as tested, when the plugin has an additional directory, its
		// firmwares subfolder is put first in the search path, once only.
		if (MCUIdePlugin.hasAdditional() && !board.isTested()) {
			String firmwareRepositoryBackDoor = MCUIdePlugin.getAdditionalFile() + File.separator + "firmwares"; //$NON-NLS-1$
			if (!searchPathList.contains(firmwareRepositoryBackDoor)) {
				searchPathList.add(0, firmwareRepositoryBackDoor);
			}
		}

		firmwareInstaller.setSearchPath(searchPathList);
		if (localFirmwareRepositoryFile != null) {
			firmwareInstaller.setFirmwareRepositoryPath(localFirmwareRepositoryFile.toPath());
		}
		try {
			IRunnableWithProgress installerRunnable = new IRunnableWithProgress() {

				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// The install runs on the worker thread. Each callback below maps one install
					// phase to a monitor task, and cancellation is polled through isCanceled.
					ReturnCode status = firmwareInstaller.install(new IFirmwareInstallerMonitorAdapter() {

						// Totals seen so far. monitor.worked takes increments, so each progress
						// callback reports the difference from the previous total.
						private long downloadedByteCount = 0;
						private long extractedFileCount;

						// Maps BASE and PATCH to their localized labels and any other nature to an
						// empty string.
						private String FirmwarePartNatureToString(FirmwarePartNature partNature) {
							if (partNature.equals(FirmwarePartNature.BASE)) {
								return UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareNature_BaseType_Text;
							} else if (partNature.equals(FirmwarePartNature.PATCH)) {
								return UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareNature_PatchType_Text;
							} else {
								return ""; //$NON-NLS-1$
							}
						}

						@Override
						public void startFirmwareLocalZipFinderTask(FirmwarePartNature partNature) {
							// Looking for a local archive has no known size, so the task is
							// indeterminate.
							monitor.beginTask(String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareZipFinder_StartMonitor_Text, FirmwarePartNatureToString(partNature)),
									IProgressMonitor.UNKNOWN);
						}

						@Override
						public void endFirmwareLocalZipFinderTask(FirmwarePartNature partNature) {
							monitor.done();
						}

						@Override
						public void startFirmwareDownloadTask(FirmwarePartNature partNature, long sourceFileSize) {
							// The file size becomes the total work. intValue narrows the long, so
							// only sizes up to Integer.MAX_VALUE map directly.
							monitor.beginTask(String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareDonwloadTask_StartMonitor_Text, FirmwarePartNatureToString(partNature)),
									new Long(sourceFileSize).intValue());
							downloadedByteCount = 0;
						}

						@Override
						public void workedFirmwareDownloadTask(FirmwarePartNature partNature, long byteCount, long totalByteCount, long speed) {
							// A count lower than the previous one means the download started over:
							// the task is begun again and the whole count is reported. Otherwise
							// only the increment is reported, so 4096 then 10240 adds 6144.
							if (byteCount < downloadedByteCount) {
								monitor.beginTask("", new Long(totalByteCount).intValue()); //$NON-NLS-1$
								monitor.worked(new Long(byteCount).intValue());
							} else {
								monitor.worked(new Long(byteCount - downloadedByteCount).intValue());
							}
							downloadedByteCount = byteCount;

							// The task name shows the part nature, progress and speed in readable
							// units.
							monitor.setTaskName(String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareDonwloadTask_ProgressMonitor_Text,
									FirmwarePartNatureToString(partNature), DownloadUtils.getReadableSize(byteCount), DownloadUtils.getReadableSize(totalByteCount),
									DownloadUtils.getReadableSpeed(speed)));
						}

						@Override
						public void endFirmwareDownloadTask(FirmwarePartNature partNature) {
							monitor.done();
						}

						@Override
						public void startFirmwareUnZipTask(FirmwarePartNature partNature, long totalFileCount) {
							monitor.beginTask(String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareUnZipTask_StartMonitor_Text, FirmwarePartNatureToString(partNature)),
									new Long(totalFileCount).intValue());
							// Reset so the increments of this unzip start from zero.
							extractedFileCount = 0;
						}

						@Override
						public void workedFirmwareUnZipTask(FirmwarePartNature partNature, long extractedFileCount, long totalFileCount) {
							monitor.setTaskName(String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareUnzipTask_ProgressMonitor_Text,
									FirmwarePartNatureToString(partNature), extractedFileCount, totalFileCount));
							// Reports the increment since the last callback, so 30 then 45 files
							// adds 15; the parameter shadows the field, hence
							// this.extractedFileCount.
							monitor.worked(new Long(extractedFileCount - this.extractedFileCount).intValue());
							this.extractedFileCount = extractedFileCount;
						}

						@Override
						public void endFirmwareUnZipTask(FirmwarePartNature partNature) {
							monitor.done();
						}

						@Override
						public void startPostInstallCleanUpTask() {
							monitor.beginTask(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareCleanUpTask_StartMonitor_Text, IProgressMonitor.UNKNOWN);
						}

						@Override
						public void endPostInstallCleanUpTask() {
							monitor.done();
						}

						@Override
						public boolean isCanceled() {
							return monitor.isCanceled();
						}
					});
					// Error dialogs are shown only for runs that were not canceled; a canceled run
					// gets an information dialog instead.
					if (!monitor.isCanceled()) {
						if (!status.equals(ReturnCode.SUCCESS)) {
							// Dialogs must open on the UI thread, so they are posted with
							// asyncExec from the worker.
							getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									// Each listed ReturnCode opens an error dialog with the code's
									// name in the message. Download timeout, unknown host,
									// connection failure and FAIL use the remote-host connection
									// text; the others use the internal error text. A code not
									// listed here shows nothing.
									if (status.equals(ReturnCode.ERROR__FIRMWARE_INPUT_INCORRECT_REPOSITORY_PATH)) {
										MessageDialog.openError(getWizard().getContainer().getShell(),
												UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,
												String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,
														ReturnCode.ERROR__FIRMWARE_INPUT_INCORRECT_REPOSITORY_PATH.toString()));
									} else if (status.equals(ReturnCode.ERROR__FIRWARE_INPUT_INCORRECT_DESCRIPTION)) {
										MessageDialog.openError(getWizard().getContainer().getShell(),
												UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,
												String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,
														ReturnCode.ERROR__FIRWARE_INPUT_INCORRECT_DESCRIPTION.toString()));
									} else if (status.equals(ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE)) {
										MessageDialog.openError(getWizard().getContainer().getShell(),
												UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,
												String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,
														ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE.toString()));
									} else if (status.equals(ReturnCode.ERROR__UNZIP_ISSUE)) {
										MessageDialog.openError(getWizard().getContainer().getShell(),
												UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,
												String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,
														ReturnCode.ERROR__UNZIP_ISSUE.toString()));
									} else if (status.equals(ReturnCode.ERROR__UNZIP_INCORRECT_FILE)) {
										MessageDialog.openError(getWizard().getContainer().getShell(),
												UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,
												String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,
														ReturnCode.ERROR__UNZIP_INCORRECT_FILE.toString()));
									} else if (status.equals(ReturnCode.ERROR__DOWNLOAD_TASK_START_ISSUE)) {
										MessageDialog.openError(getWizard().getContainer().getShell(),
												UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,
												String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,
														ReturnCode.ERROR__DOWNLOAD_TASK_START_ISSUE.toString()));
									} else if (status.equals(ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_TIMEOUT_ISSUE)) {
										MessageDialog.openError(getWizard().getContainer().getShell(),
												UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,
												String.format(
														UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorRemoteHostConnectionErrorMessage_Text,
														ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_TIMEOUT_ISSUE.toString()));
									} else if (status.equals(ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_UNKOWN_ISSUE)) {
										MessageDialog.openError(getWizard().getContainer().getShell(),
												UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,
												String.format(
														UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorRemoteHostConnectionErrorMessage_Text,
														ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_UNKOWN_ISSUE.toString()));
									} else if (status.equals(ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_URL_ISSUE)) {
										MessageDialog.openError(getWizard().getContainer().getShell(),
												UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,
												String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,
														ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_URL_ISSUE.toString()));
									} else if (status.equals(ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_PROTOCOL_ISSUE)) {
										MessageDialog.openError(getWizard().getContainer().getShell(),
												UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,
												String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,
														ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_PROTOCOL_ISSUE.toString()));
									} else if (status.equals(ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_CONNECTION_ISSUE)) {
										MessageDialog.openError(getWizard().getContainer().getShell(),
												UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,
												String.format(
														UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorRemoteHostConnectionErrorMessage_Text,
														ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_CONNECTION_ISSUE.toString()));
									} else if (status.equals(ReturnCode.FAIL)) {
										MessageDialog.openError(getWizard().getContainer().getShell(),
												UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,
												String.format(
														UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorRemoteHostConnectionErrorMessage_Text,
														ReturnCode.FAIL.toString()));
									}
								}
							});
						}
					} else {
						// Posted to the UI thread, like the error dialogs.
						getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								MessageDialog.openInformation(getWizard().getContainer().getShell(),
										UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorStopInfoTitle_Label,
										UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorMonitorStopInfoMessage_Text);
							}
						});
					}
				}
			};
			// Shows a progress bar that blocks the wizard until the install ends; the button
			// handler then marks the finder out of date and refreshes.
			getWizard().getContainer().run(true, true, installerRunnable);

		} catch (InvocationTargetException e) {
			// InvocationTargetException wraps a failure thrown inside the runnable. This catch
			// runs on the UI thread, so its cause is shown directly.
			MessageDialog.openError(getWizard().getContainer().getShell(),
					UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,
					String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text, e.getCause()));
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns current selected firmware library type<br>
	 * 
	 * @return STD_PERIPH_LIB, HAL_LIB or null
	 */
	private Firmware.Type getSelectedFirmwareType() {
		// Null means no firmware. The std-periph radio is checked first, though the radio group
		// lets only one be selected.
		Firmware.Type libType = null;
		if (stdPeriphRadio.getSelection()) {
			libType = Firmware.Type.STD_PERIPH_LIB;
		}
		// HAL vendor firmware
		else if (halRadio.getSelection()) {
			libType = Firmware.Type.HAL_LIB;
		}
		return libType;
	}

	@Override
	public Control getControl() {
		// Stays null until createControl runs, which is what exists() relies on.
		return rootComposite;
	}

	@Override
	public String getDescription() {
		return UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_PageDescription_Label;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public Image getImage() {
		// wizard is the inherited field holding the owning wizard.
		return wizard.getDefaultPageImage();
	}

	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public String getTitle() {
		return UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_PageTitle_Label;
	}

	/**
	 * not used
	 */
	@Override
	public void performHelp() {
	}

	/**
	 * not used
	 */
	@Override
	public void setDescription(String description) {
	}

	/**
	 * not used
	 */
	@Override
	public void setImageDescriptor(ImageDescriptor image) {
	}

	/**
	 * not used
	 */
	@Override
	public void setTitle(String title) {
	}

	/**
	 * Shows or hides this page
	 */
	@Override
	public void setVisible(boolean visible) {
		// Only the root composite's visibility changes; the widget states persist while the page
		// is hidden.
		rootComposite.setVisible(visible);
	}

	/**
	 * The widgets and images go with rootComposite when the wizard's shell is disposed, so nothing
	 * is released here.
	 */
	@Override
	public void dispose() {
	}

	/**
	 * @see SetProjectStructureWizardPageAbstract#EMPTY_PROJECT
	 */
	@SuppressWarnings("nls")
	private void updateEmptyProjectProperty() {
		// Gives "true" when no firmware is chosen or the page is invalid; otherwise the opposite
		// of the populate checkbox, so a HAL_LIB found locally with populate checked gives
		// "false".
		MBSCustomPageManager.addPageProperty(pageID, EMPTY_PROJECT,
				noFirmRadio.getSelection() || !isValid ? "true" : new Boolean(!populateFirmCheck.getSelection()).toString());
	}

	/**
	 * @see SetProjectStructureWizardPageAbstract#NO_STARTUP_FILES
	 */
	@SuppressWarnings("nls")
	private void updateStartupProperty() {
		// Startup files are left out only in no-firmware mode; with a library selected the value
		// is "false" whatever the checkbox holds.
		MBSCustomPageManager.addPageProperty(pageID, NO_STARTUP_FILES,
				(noFirmRadio.getSelection() && noStartupCheckbox.getSelection()) ? "true" : "false");
	}

	/**
	 * @see SetProjectStructureWizardPageAbstract#FIRMWARE_EXTRACT
	 */
	@SuppressWarnings("nls")
	private void updateExtractFirmProperty() {
		// Reads the checkbox directly, so a disabled but checked box would still give "true".
		MBSCustomPageManager.addPageProperty(pageID, FIRMWARE_EXTRACT, extractFirmCheck.getSelection() ? "true" : "false");
	}

	/**
	 * @see SetProjectStructureWizardPageAbstract#LIBRARY_TYPE
	 */
	private void updateLibrariesTypeProperty() {
		// Writes only while a library type is selected, so going back to no firmware keeps the
		// previous value; only setDefaultProperties resets it to empty.
		if (getSelectedFirmwareType() != null) {
			MBSCustomPageManager.addPageProperty(pageID, LIBRARY_TYPE, getSelectedFirmwareType() == null ? "" : getSelectedFirmwareType().toString()); //$NON-NLS-1$
		}
	}

	/**
	 * @see SetProjectStructureWizardPageAbstract#DRIVER_LOC
	 */
	private void updateDriverImportProperty() {
		// If neither radio is selected, the property keeps its old value.
		if (driverInRadio.getSelection()) {
			// Drivers as sources in the project
			MBSCustomPageManager.addPageProperty(pageID, DRIVER_LOC, DriverLocationType.PROJECT.toString());
		} else if (driverOutRadio.getSelection()) {
			// Drivers as a static library
			MBSCustomPageManager.addPageProperty(pageID, DRIVER_LOC, DriverLocationType.STATIC.toString());
		}
	}

	/**
	 * @see SetProjectStructureWizardPageAbstract#LIST_DRIVERS
	 */
	private void updateDriversProperty() {
		// Joins the text of each checked item, each followed by a colon, in table order: checked A
		// and C out of A, B, C give "A:C:", and nothing checked gives an empty string.
		String listDrivers = "";
		for (TableItem item : tableSTDrivers.getItems()) {
			if (item.getChecked()) {
				listDrivers += item.getText() + ":";
			}
		}
		MBSCustomPageManager.addPageProperty(pageID, LIST_DRIVERS, listDrivers);
	}

	/**
	 * @see SetProjectStructureWizardPageAbstract#LIST_UTILITIES
	 */
	private void updateUtilitiesProperty() {
		// Same colon-terminated format as updateDriversProperty, built from the utilities table.
		String listUtilities = "";
		for (TableItem item : tableThirdParties.getItems()) {
			if (item.getChecked()) {
				listUtilities += item.getText() + ":";
			}
		}
		MBSCustomPageManager.addPageProperty(pageID, LIST_UTILITIES, listUtilities);
	}

	/**
	 * Stores the local firmware directory path, or an empty string if none.
	 */
	@SuppressWarnings("nls")
	private void updateFirmwareLocalDirectoryProperty() {
		// No path is published while the page is invalid or no finder exists, so firmwareLoc names
		// only a directory the page has accepted; a null result from the finder also gives an
		// empty string.
		Path firmwareDirectory = isValid ? (firmwareFinder == null ? null : firmwareFinder.getLocalDirectory(null)) : null;
		if (firmwareDirectory == null) {
			MBSCustomPageManager.addPageProperty(pageID, "firmwareLoc", "");
		} else {
			MBSCustomPageManager.addPageProperty(pageID, "firmwareLoc", firmwareDirectory.toFile().getAbsolutePath());
		}
	}

	public boolean exists() {
		// True once createControl has built rootComposite.
		if (getControl() != null) {
			return true;
		}
		return false;
	}
}
