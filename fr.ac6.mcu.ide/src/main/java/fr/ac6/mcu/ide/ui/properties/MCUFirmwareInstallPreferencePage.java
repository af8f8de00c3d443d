/*
 * Preference page that edits firmware repository directories, whether detected Cube tool
 * repositories are merged into that list automatically, an optional cap on downloader threads, and
 * a connection test against remote firmware repositories. The field editors read and write the
 * plugin preference store, and propertyChange keeps dependent controls in step when one of them
 * changes. The static initDefaults and updateCubeLinkRepositoryPaths work on the same store
 * without the page, storing the repository list as paths joined with File.pathSeparator plus a
 * trailing separator. The test button runs a FirmwareRemoteRepositoryChecker whose monitor
 * callbacks drive three RemoteCheckItem rows. Those rows post every widget change to the display
 * thread and skip it if their widgets are already disposed.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.utils.cubelink.CubeConstants.CubeTool;
import fr.ac6.mcu.ide.utils.cubelink.CubeLinker;
import fr.ac6.mcu.ide.utils.firmware.remotechecker.FirmwareRemoteRepositoryChecker;
import fr.ac6.mcu.ide.utils.firmware.remotechecker.FirmwareRemoteRepositoryCheckerMonitorAdapter;
import fr.ac6.mcu.ide.utils.ui.fieldeditors.CheckedPathEditor;
import fr.ac6.mcu.ide.utils.ui.fieldeditors.SpinnerFieldEditor;
import fr.ac6.mcu.utils.download.DownloadUtils;
import fr.ac6.mcu.utils.strings.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * This class represents a preference page that is contributed to the Preferences dialog. By subclassing
 * <samp>FieldEditorPreferencePage</samp>, we can use the field support built into JFace that allows us to create a
 * page that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference store that belongs to the main plugin
 * class. That way, preferences can be accessed directly via the preference store.
 */
public class MCUFirmwareInstallPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage,
IPropertyChangeListener
{

	public static final String PAGE_ID = "fr.ac6.mcu.ide.ui.properties.firmwareDownloadPreferencePage";

	// preference constants
	public static final String PREF_USER_FIRMWARE_DOWNLOAD_DIR = "SystemWorkbench.userFirmwareDownloadLocation"; // legacy firmware download directory property
	// This property is also used to check for auto-linker hack to do (merge if needed default and ST user repositories into firmware install repositories)
	public static final String PREF_USER_FIRMWARE_REPOSITORY_DIRS = "SystemWorkbench.userFirmwareRepositoryLocations";
	/**
	 * Preference key for the auto-sharing flag; it defaults to true. While it is set, detected
	 * Cube repositories are merged into the list and cannot be removed from it.
	 */
	public static final String PREF_USER_FIRMWARE_AUTOSHARING_ISENABLED = "SystemWorkbench.userFirmwareRepositoriesAutoSharingEnabler";
	/**
	 * Preference keys for the thread-limit switch (default false) and the thread count (default 4,
	 * spinner range 1 to 4).
	 */
	public static final String PREF_USER_DOWNLOADER_THREAD_COUNT_LIMIT_ISENABLED = "SystemWorkbench.userDownloaderThreadCountLimitEnabler";
	public static final String PREF_USER_DOWNLOADER_THREAD_COUNT = "SystemWorkbench.userDownloaderThreadCount";

	// widgets
	private BooleanFieldEditor firmwareSharingHelperBooleanEditor;
	/**
	 * Path list editor for PREF_USER_FIRMWARE_REPOSITORY_DIRS; propertyChange and
	 * setRemoveButtonEnabledState read and rewrite its items.
	 */
	private CheckedPathEditor firmwareRepositoryListEditor;
	
	/**
	 * Id of the platform network connections preference page, opened by the link in the connection
	 * settings group.
	 */
	private static String PAGE_ID_NATIVE_NETWORKCONNECTIONS_PREFERENCEPAGE = "org.eclipse.ui.net.NetPreferences";
	private BooleanFieldEditor limitThreadCountBooleanEditor;
	private SpinnerFieldEditor threadCountSpinnerEditor;
	private Composite threadCountComposite;
	/**
	 * Result rows of the connection test: ping status, average speed and maximum speed. The
	 * monitor in createFieldEditors updates them.
	 */
	private RemoteCheckItem statusRemoteCheckItem;
	private RemoteCheckItem averageSpeedRemoteCheckItem;
	private RemoteCheckItem maxSpeedRemoteCheckItem;

	public MCUFirmwareInstallPreferencePage()
	{
		// GRID style lays the field editors out in a grid on the field editor parent.
		super(FieldEditorPreferencePage.GRID);
		// This is the same store that initDefaults and updateCubeLinkRepositoryPaths reach through
		// MCUIdePlugin.getDefault(), so all of them share one set of values.
		setPreferenceStore(MCUIdePlugin.getDefault().getPreferenceStore());
		setDescription(UiMessages.PreferencePage_FirmwareInstall_PageDescription_Label);
	}

	public void init(IWorkbench workbench)
	{
	}

	/**
	 * Creates the field editors and the other controls of the page.
	 */
	@Override
	protected void createFieldEditors()
	{
		Composite parent = this.getFieldEditorParent();
		// Two-column grid that holds every control on the page. Most rows are built as pairs of
		// cells, and spacer pairs are added to keep that pairing.
		Composite pageArea = new Composite(parent, SWT.FILL);
		{
			GridLayout layout = new GridLayout(2, false);
			pageArea.setLayout(layout);
			pageArea.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true));
		}
		
		// Each pair of empty labels fills one whole row of the two-column grid and leaves a blank
		// line.
		new Label(pageArea, SWT.NONE); // Spacer
		new Label(pageArea, SWT.NONE); // Spacer

		firmwareSharingHelperBooleanEditor = new BooleanFieldEditor(
			PREF_USER_FIRMWARE_AUTOSHARING_ISENABLED,
			UiMessages.PreferencePage_FirmwareInstall_AutoLink_BooleanEditor_Label,
			SWT.CHECK,
			pageArea);
		addField(firmwareSharingHelperBooleanEditor);

		new Label(pageArea, SWT.NONE); // Spacer
		new Label(pageArea, SWT.NONE); // Spacer

		firmwareRepositoryListEditor = new CheckedPathEditor(
			PREF_USER_FIRMWARE_REPOSITORY_DIRS,
			UiMessages.PreferencePage_FirmwareInstall_PathEditor_Label,
			UiMessages.PreferencePage_FirmwareInstall_PathEditor_DirChooser_Label,
			pageArea);
		addField(firmwareRepositoryListEditor);
		{
			// Layout of the list and of its button box
			firmwareRepositoryListEditor.getListControl(pageArea).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			{
				// Button box width is the larger of the standard dialog button width and the box's
				// natural width, so long labels are not clipped.
				GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
				gd.widthHint = Math.max(this.convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH),
					firmwareRepositoryListEditor.getButtonBoxControl(pageArea).computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
				firmwareRepositoryListEditor.getButtonBoxControl(pageArea).setLayoutData(gd);
			}
			// Sets editor values
			firmwareRepositoryListEditor.setEmptyListAllowed(false);
			// With empty and duplicate lists both refused, the editor can become invalid;
			// propertyChange copies its IS_VALID state onto the page, which blocks OK and Apply.
			firmwareRepositoryListEditor.setDuplicatedItemsListAllowed(false);
			firmwareRepositoryListEditor.setErrorMessage(UiMessages.PreferencePage_FirmwareInstall_PathEditor_ErrorMessage_Text);
		}
		{
			// Explanatory note under the list, spanning both grid columns.
			Composite firmwareRepositoryListEditorNotes = createNoteComposite(
				JFaceResources.getDialogFont(),
				pageArea,
				UiMessages.PreferencePage_Notes_Label,
				UiMessages.PreferencePage_FirmwareInstall_PathEditor_Note_Text);
			firmwareRepositoryListEditorNotes.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		}
		// Merges newly detected Cube repositories into the stored list before the page loads its
		// field values. FieldEditorPreferencePage loads the editors after createFieldEditors
		// returns, so the list shows the merged value. This write goes to the store at once, not
		// on Apply.
		updateCubeLinkRepositoryPaths();
		// The Remove button state depends on the current selection, so it is recomputed on every
		// selection change.
		firmwareRepositoryListEditor.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setRemoveButtonEnabledState();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				setRemoveButtonEnabledState();
			}
		});
		// A Remove click changes the list and its selection, so the button state is recomputed
		// afterwards.
		firmwareRepositoryListEditor.getRemoveButton().addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setRemoveButtonEnabledState();
			}

		});

		new Label(pageArea, SWT.NONE); // Spacer
		new Label(pageArea, SWT.NONE); // Spacer

		Label separator = new Label(pageArea, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1);
		gd.heightHint = 20;
		separator.setLayoutData(gd);

		// Left cell of the next row. The spacer after this block fills the right cell, so the
		// check group and the test button share the row below.
		Composite connectionSetttingsComposite = new Composite(pageArea, SWT.FILL);
		{
			GridLayout connectionSetttingsLayout = new GridLayout(1, false);
			connectionSetttingsComposite.setLayout(connectionSetttingsLayout);
			connectionSetttingsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			Group connectionSetttingsGroup = new Group(connectionSetttingsComposite, SWT.FILL);
			connectionSetttingsGroup.setText(UiMessages.PreferencePage_FirmwareInstall_RemoteConnectionSetup_Group_Label);
			GridLayout connectionSetttingsGroupLayout = new GridLayout(1, false);
			connectionSetttingsGroup.setLayout(connectionSetttingsGroupLayout);
			connectionSetttingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

			threadCountComposite = new Composite(connectionSetttingsGroup, SWT.NONE);
			{
				GridLayout threadCountLayout = new GridLayout(1, false);
				threadCountComposite.setLayout(threadCountLayout);
				threadCountComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true));

			}

			// Turning this on enables the spinner and turning it off restores the spinner default
			// (see propertyChange).
			limitThreadCountBooleanEditor = new BooleanFieldEditor(PREF_USER_DOWNLOADER_THREAD_COUNT_LIMIT_ISENABLED,
				UiMessages.PreferencePage_FirmwareInstall_RemoteConnectionSetup_LimitThreadCountBooleanEditor_Label,
				threadCountComposite);
			addField(limitThreadCountBooleanEditor);
			{
				// Spinner for the maximum downloader thread count, placed in the same composite as
				// the switch.
				threadCountSpinnerEditor = new SpinnerFieldEditor(
					PREF_USER_DOWNLOADER_THREAD_COUNT,
					UiMessages.PreferencePage_FirmwareInstall_RemoteConnectionSetup_MaxThreadCountSpinner_Label,
					2,
					threadCountComposite,
					25);

				// Accepted values are 1 to 4; the default of 4 set in initDefaults is the top of
				// this range.
				threadCountSpinnerEditor.setValidRange(1, 4);
				threadCountComposite.layout();
				addField(threadCountSpinnerEditor);
				// The field editors are not loaded yet, so the stored boolean sets the spinner's
				// first enabled state. After that, propertyChange and performDefaults keep it in
				// step with the check box.
				threadCountSpinnerEditor.setEnabled(MCUIdePlugin.getDefault().getPreferenceStore().getBoolean(PREF_USER_DOWNLOADER_THREAD_COUNT_LIMIT_ISENABLED), threadCountComposite);
			}

			new Label(connectionSetttingsGroup, SWT.NONE);// Spacer

			// The container is cast to IWorkbenchPreferenceContainer so the link can switch to the
			// network page inside the same preferences dialog.
			PreferenceLinkArea networkConnectionsLinkArea = new PreferenceLinkArea(connectionSetttingsGroup, SWT.NONE, PAGE_ID_NATIVE_NETWORKCONNECTIONS_PREFERENCEPAGE, UiMessages.PreferencePage_SystemWorkbench_NetworkConnections_Link_Label, (IWorkbenchPreferenceContainer)getContainer(), null);
			networkConnectionsLinkArea.getControl().setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		}

		new Label(pageArea, SWT.NONE); // Spacer

		Composite connectionCheckComposite = new Composite(pageArea, SWT.FILL);
		{
			GridLayout connectionCheckLayout = new GridLayout(1, false);
			connectionCheckComposite.setLayout(connectionCheckLayout);
			GridData connectionCheckGridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
			connectionCheckComposite.setLayoutData(connectionCheckGridData);

			Group connectionCheckGroup = new Group(connectionCheckComposite, SWT.LEFT);
			connectionCheckGroup.setText(UiMessages.PreferencePage_FirmwareInstall_RemoteConnectionCheck_Group_Label);
			GridLayout connectionCheckGroupLayout = new GridLayout(2, false);
			connectionCheckGroup.setLayout(connectionCheckGroupLayout);
			connectionCheckGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

			// Each RemoteCheckItem adds a label cell and a result cell, matching the two columns
			// of this group. Every row starts in the unknown state, shown in black.
			statusRemoteCheckItem = new RemoteCheckItem(connectionCheckGroup, 
				UiMessages.PreferencePage_FirmwareInstall_RemoteConnectionCheck_ConnectionStatus_Label,
				UiMessages.PreferencePage_FirmwareInstall_RemoteConnectionCheck_UnknownState_Text,
				SWT.COLOR_BLACK);

			averageSpeedRemoteCheckItem = new RemoteCheckItem(connectionCheckGroup,
				UiMessages.PreferencePage_FirmwareInstall_RemoteConnectionCheck_AverageSpeed_Label,
				UiMessages.PreferencePage_FirmwareInstall_RemoteConnectionCheck_UnknownState_Text,
				SWT.COLOR_BLACK);
			
			maxSpeedRemoteCheckItem = new RemoteCheckItem(connectionCheckGroup,
				UiMessages.PreferencePage_FirmwareInstall_RemoteConnectionCheck_MaxSpeed_Label,
				UiMessages.PreferencePage_FirmwareInstall_RemoteConnectionCheck_UnknownState_Text,
				SWT.COLOR_BLACK);
		}

		Button testConnectionButton = new Button(pageArea, SWT.PUSH);
		{
			testConnectionButton.setText(UiMessages.PreferencePage_FirmwareInstall_RemoteConnectionCheck_TestButton_Label);
			GridData testConnectionButtonGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			testConnectionButtonGridData.widthHint = Math.max(this.convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH),
				testConnectionButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
			testConnectionButton.setLayoutData(testConnectionButtonGridData);
		}
		// One click runs one check. The button stays disabled until endPerformanceTestTask
		// re-enables it, which prevents overlapping checks started from this page.
		testConnectionButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				testConnectionButton.setEnabled(false);
				// The status row switches to its progress bar. The speed rows are reset and show
				// their bars only once startPerformanceTestTask is called.
				statusRemoteCheckItem.setProgressBarCompositeVisible(true);
				averageSpeedRemoteCheckItem.reset();
				maxSpeedRemoteCheckItem.reset();

				// A new checker is created for each click; the monitor below reads its status and
				// speeds once each phase ends.
				FirmwareRemoteRepositoryChecker firmwareRemoteRepositoriesChecker = new FirmwareRemoteRepositoryChecker();

				firmwareRemoteRepositoriesChecker.doCheck(new FirmwareRemoteRepositoryCheckerMonitorAdapter()
				{
					// Number of ping callbacks seen so far. Each call moves the status bar one
					// step against the server count from startPingTask; with 3 servers the bar
					// reaches 1/3, 2/3 and 3/3.
					private int testedServerCount = 0;

					@Override
					public void workedPingTask()
					{
						statusRemoteCheckItem.setProgressBarSelection(++testedServerCount);
					}

					@Override
					public void workedPerformanceTestTask(long byteCount)
					{
						// The byte count becomes the bar position against the file size set as
						// maximum. Long.intValue keeps only the low 32 bits, so values above
						// Integer.MAX_VALUE wrap.
						averageSpeedRemoteCheckItem.setProgressBarSelection(new Long(byteCount).intValue());
						maxSpeedRemoteCheckItem.setProgressBarSelection(new Long(byteCount).intValue());
					}

					@Override
					public void startPingTask(int serverCount)
					{
						statusRemoteCheckItem.setProgressBarMaximum(serverCount);
					}
					
					@Override
					public void startPerformanceTestTask(long sourceFileSize)
					{
						// Both speed rows share the same scale (the source file size) and show
						// their progress bars from here on.
						averageSpeedRemoteCheckItem.setProgressBarMaximum(new Long(sourceFileSize).intValue());
						maxSpeedRemoteCheckItem.setProgressBarMaximum(new Long(sourceFileSize).intValue());
						averageSpeedRemoteCheckItem.setProgressBarCompositeVisible(true);
						maxSpeedRemoteCheckItem.setProgressBarCompositeVisible(true);
					}

					@Override
					public boolean isCanceled()
					{
						// A click on any one of the three stop links cancels the whole check.
						if (statusRemoteCheckItem.isCanceled() || 
							averageSpeedRemoteCheckItem.isCanceled() || 
							maxSpeedRemoteCheckItem.isCanceled())
						{
							return true;
						}
						else
						{
							return false;
						}
					}
					
					@Override
					public void endPingTask()
					{
						if (!statusRemoteCheckItem.isCanceled())
						{
							// A null status means no result, and setValue(null) puts back the
							// default text. Otherwise true shows the success text in green and
							// false the failure text in red.
							if (firmwareRemoteRepositoriesChecker.getStatus() == null)
							{
								statusRemoteCheckItem.setValue(null);
							}
							else
							{
								statusRemoteCheckItem.setValue(
									firmwareRemoteRepositoriesChecker.getStatus() ?
										UiMessages.PreferencePage_FirmwareInstall_RemoteConnectionCheck_SuccessState_Text :
										UiMessages.PreferencePage_FirmwareInstall_RemoteConnectionCheck_FailState_Text,
									firmwareRemoteRepositoriesChecker.getStatus() ? 
										SWT.COLOR_GREEN : SWT.COLOR_RED);
							}
						}
						else
						{
							// On cancel the row goes back to its default text and its cancel flag
							// is cleared for the next run.
							statusRemoteCheckItem.reset();
						}
						// Whatever the outcome, the status row switches from its progress bar back
						// to its text.
						statusRemoteCheckItem.setProgressBarCompositeVisible(false);
					}
					
					@Override
					public void endPerformanceTestTask()
					{
						// Speeds are shown only when neither speed row was canceled; in the other
						// case both rows go back to their defaults.
						if (!averageSpeedRemoteCheckItem.isCanceled() &&
							!maxSpeedRemoteCheckItem.isCanceled())
						{
							averageSpeedRemoteCheckItem.setValue(DownloadUtils.getReadableSpeed(firmwareRemoteRepositoriesChecker.getAverageSpeed()));
							maxSpeedRemoteCheckItem.setValue(DownloadUtils.getReadableSpeed(firmwareRemoteRepositoriesChecker.getMaxSpeed()));
						}
						else
						{
							averageSpeedRemoteCheckItem.reset();
							maxSpeedRemoteCheckItem.reset();
						}
						averageSpeedRemoteCheckItem.setProgressBarCompositeVisible(false);
						maxSpeedRemoteCheckItem.setProgressBarCompositeVisible(false);

						// The button is re-enabled through asyncExec on the display thread. The
						// dispose checks cover the workbench closing and the page closing before
						// the runnable runs.
						if (PlatformUI.getWorkbench().getDisplay().isDisposed())
						{
							return;
						}
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
						{
							public void run() 
							{
								if (testConnectionButton.isDisposed())
								{
									return;
								}
								testConnectionButton.setEnabled(true);
							}
						});
					}
				});
			}
		});
		// Applies the dialog font to the controls created directly here, so they match the rest of
		// the dialog.
		Dialog.applyDialogFont(pageArea);

	}

	/**
	 * This static method allows to initialize default preferences if needed with only reference to preference store instance.
	 * This is useful when you need to setup default preferences without referencing the preference page control.
	 * The method is also called in preference page control so that preference store field are initialized from this common step.
	 */
	public static void initDefaults(IPreferenceStore prefs)
	{
		// Only setDefault is called, so values the user has already stored are kept and only the
		// fallbacks change.
		String defaultFirmwareRepository = null;
		// Initialize default preferences with default preference values
		{
			prefs.setDefault(PREF_USER_FIRMWARE_AUTOSHARING_ISENABLED, true);

			// If the legacy download directory preference has a default value, it is used as default repository,
			// otherwise the default IDE workspace firmware directory is used
			if (!prefs.getDefaultString(PREF_USER_FIRMWARE_DOWNLOAD_DIR).equals(""))
			{
				// getDefaultString returns an empty string when no default is set, so a non-empty
				// value means the legacy key has one and it is reused.
				defaultFirmwareRepository = prefs.getDefaultString(PREF_USER_FIRMWARE_DOWNLOAD_DIR);
			}
			else
			{
				// Without a legacy default, the plugin's default firmware directory becomes the
				// first repository in the list.
				defaultFirmwareRepository = MCUIdePlugin.getDefaultFirmwareDirectoryLocation();
			}
			// Default repository list: the default repository merged with the auto-detected CubeTool repositories
			prefs.setDefault(PREF_USER_FIRMWARE_REPOSITORY_DIRS, StringUtils.join(File.pathSeparator, addCubeLinkRepositoryPaths(new String[]{defaultFirmwareRepository})) + File.pathSeparator);

			// Thread limiting is off by default. The default count of 4 is what the spinner
			// returns to when limiting is switched off.
			prefs.setDefault(PREF_USER_DOWNLOADER_THREAD_COUNT_LIMIT_ISENABLED, false);
			prefs.setDefault(PREF_USER_DOWNLOADER_THREAD_COUNT, 4);
		}

	}

	/**
	 * Implement {@link IPropertyChangeListener#propertyChange(PropertyChangeEvent)}, this is called when one of the field in the page has been modified
	 */
	public void propertyChange(PropertyChangeEvent event)
	{
		// The page receives property events from its field editors; each branch below handles one
		// source editor.
		if (event.getSource().equals(firmwareSharingHelperBooleanEditor))
		{
			// Turning sharing on merges detected Cube repositories into the items shown in the
			// editor, not into the store; the store changes only when the page is applied.
			if ((Boolean)event.getNewValue())
			{
				String[] cubeRepositoryList = addCubeLinkRepositoryPaths(firmwareRepositoryListEditor.getListItems());
				firmwareRepositoryListEditor.removeAllListItems();
				for (String cubeRepository: cubeRepositoryList)
				{
					firmwareRepositoryListEditor.add(cubeRepository);
				}
				// Rebuilding the items does not check them again, so refreshState is called
				// afterwards to update the editor's validity and buttons.
				firmwareRepositoryListEditor.refreshState();
			}
			// Runs in both directions: turning sharing off lets Cube entries be removed again.
			setRemoveButtonEnabledState();
		}
		if (event.getSource().equals(firmwareRepositoryListEditor))
		{
			// The page's validity follows the list editor's validity, for example false after the
			// last entry is removed.
			if (event.getProperty().equals(FieldEditor.IS_VALID))
			{
				if (!(Boolean)event.getNewValue())
				{
					setValid(false);
				}
				else
				{
					setValid(true);
				}
			}
		}
		// Switching the limit off resets the spinner to its default value; in both directions the
		// spinner is enabled only while the check box is set.
		if (event.getSource().equals(limitThreadCountBooleanEditor))
		{
			if (!(Boolean) event.getNewValue())
			{
				threadCountSpinnerEditor.loadDefault();
			}
			threadCountSpinnerEditor.setEnabled(limitThreadCountBooleanEditor.getBooleanValue(), threadCountComposite);
		}
	}

	private void setRemoveButtonEnabledState()
	{
		// While sharing is on, a selected entry that is a detected Cube repository cannot be
		// removed. Only the first selected item is checked. For example, with the MX repository
		// selected, Remove is disabled.
		if (firmwareSharingHelperBooleanEditor.getBooleanValue())
		{
			if (firmwareRepositoryListEditor.getListItemsSelectionCount() > 0)
			{
				String selectedPath = firmwareRepositoryListEditor.getSelection()[0];
				// Merging into an empty array gives just the detected Cube repository paths.
				if (Arrays.asList(addCubeLinkRepositoryPaths(new String[] {})).contains(selectedPath))
				{
					firmwareRepositoryListEditor.getRemoveButton().setEnabled(false);
					return;
				}
			}
		}
		// Otherwise Remove is enabled exactly when some item is selected, since
		// getListSelectionIndex is -1 when none is.
		firmwareRepositoryListEditor.getRemoveButton().setEnabled(firmwareRepositoryListEditor.getListSelectionIndex() >= 0);
	}

	/**
	 * This method retrieves all ST firmware repositories on the system and merge it in the specified string array.
	 * It returns a new string array containing the merged paths of specified and ST repositories.
	 * It is guaranteed that no duplicate item will be present in the returned array.
	 * 
	 * @return the specified array merged with all ST firmware repositories installed on the system
	 */
	private static String[] addCubeLinkRepositoryPaths(String[] sourceInstallRepositoryArray)
	{
		// The input entries are copied in order. Up to four detected directories are then appended
		// in a fixed order: MX, MX test server, updater, updater test server. Each is added only
		// when its absolute path string is not already in the list.
		List<String> installRepositoryList = new ArrayList<String>();
		// A null input gives a list of only the detected directories.
		if (sourceInstallRepositoryArray != null)
		{
			installRepositoryList.addAll(Arrays.asList(sourceInstallRepositoryArray));
		}
		// A null directory means that tool has no repository to report, and that tool adds
		// nothing.
		File cubeMxFirmwareRepositoryDir = new CubeLinker(CubeTool.MX).getFirmwareRepository();
		if ((cubeMxFirmwareRepositoryDir != null) && !installRepositoryList.contains(cubeMxFirmwareRepositoryDir.getAbsolutePath()))
		{
			installRepositoryList.add(cubeMxFirmwareRepositoryDir.getAbsolutePath());
		}
		File cubeMxTestModeFirmwareRepositoryDir = new CubeLinker(CubeTool.MX_TESTSERVERMODE).getFirmwareRepository();
		if ((cubeMxTestModeFirmwareRepositoryDir != null) && !installRepositoryList.contains(cubeMxTestModeFirmwareRepositoryDir.getAbsolutePath()))
		{
			installRepositoryList.add(cubeMxTestModeFirmwareRepositoryDir.getAbsolutePath());
		}
		File cubeUpdaterFirmwareRepositoryDir = new CubeLinker(CubeTool.UPDATER).getFirmwareRepository();
		if ((cubeUpdaterFirmwareRepositoryDir != null) && !installRepositoryList.contains(cubeUpdaterFirmwareRepositoryDir.getAbsolutePath()))
		{
			installRepositoryList.add(cubeUpdaterFirmwareRepositoryDir.getAbsolutePath());
		}
		File cubeUpdaterTestModeFirmwareRepositoryDir = new CubeLinker(CubeTool.UPDATER_TESTSERVERMODE).getFirmwareRepository();
		if ((cubeUpdaterTestModeFirmwareRepositoryDir != null) && !installRepositoryList.contains(cubeUpdaterTestModeFirmwareRepositoryDir.getAbsolutePath()))
		{
			installRepositoryList.add(cubeUpdaterTestModeFirmwareRepositoryDir.getAbsolutePath());
		}
		// Input entries always come first, so callers can detect additions by comparing lengths.
		return installRepositoryList.toArray(new String[0]);
	}

	/**
	 * This method updates the firmware repository list preference with the auto-detected ST CubeTools firmware repositories.
	 */
	public static boolean updateCubeLinkRepositoryPaths()
	{

		// Works without the page being open. It needs only the plugin store, whose defaults are
		// set first so that the flag and the list have values.
		IPreferenceStore prefs = MCUIdePlugin.getDefault().getPreferenceStore();

		initDefaults(prefs);
		
		// With sharing off the stored list is left as it is and false is returned.
		if (!MCUIdePlugin.getDefault().getPreferenceStore().getBoolean(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_AUTOSHARING_ISENABLED))
		{
			return false;
		}

		// Get current firmware repositories
		String currentInstallRepositoryDirs = MCUIdePlugin.getDefault().getPreferenceStore().getString(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_DIRS);
		// The stored list always ends with a trailing separator (see the join below and in
		// initDefaults); String.split drops trailing empty strings, so "a:b:" gives ["a","b"] and
		// the length comparison below is not thrown off by that separator.
		String[] currentInstallRepositoryArray = currentInstallRepositoryDirs.split(File.pathSeparator);

		// Because the merge only appends, a longer result means new Cube repositories were found.
		// For example, stored "a:b:" gives ["a","b"]; if one new directory c is detected, the
		// result has 3 entries, "a:b:c:" is stored and true is returned.
		String[] upToDateInstallRepositoryArray = addCubeLinkRepositoryPaths(currentInstallRepositoryArray);

		// If one or more CubeTool repository has been auto-detected, we update current firmware repositories with these ones
		if (currentInstallRepositoryArray.length != upToDateInstallRepositoryArray.length)
		{
			// Stored with a trailing separator, in the same format initDefaults uses.
			prefs.setValue(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_DIRS, StringUtils.join(File.pathSeparator, upToDateInstallRepositoryArray) + File.pathSeparator);
			
			// Indicates that new repository has been auto-detected
			return true;
		}
		
		// Indicates no new repository has been auto-detected
		return false;

	}

	/**
	 * One result row of the connection test: a label cell and a result cell. The result cell's
	 * StackLayout shows either the value text or a progress bar with a stop link.
	 */
	private class RemoteCheckItem
	{
		private String label;
		private String defaultValue;
		private int defaultColor;

		Composite itemResultComposite = null;
		StackLayout itemResultLayout = null;
		private Label itemResultLabel = null;
		private Composite itemResultTextComposite = null;
		private ProgressBar itemResultProgressBar = null;
		private Composite itemResultProgressBarComposite = null;
		private ImageHyperlink cancelMonitorBtn = null;

		/**
		 * Set when the stop link is clicked and cleared by reset; the check monitor reads it
		 * through isCanceled().
		 */
		private boolean isCanceled = false;
		
		/**
		 * Until the runnable queued by reset runs, the stack has no top control, so the result
		 * cell shows nothing.
		 */
		public RemoteCheckItem(Composite parent, String label, String defaultValue, int defaultColor)
		{
			this.label = label;
			this.defaultValue = defaultValue;
			this.defaultColor = defaultColor;

			createControl(parent);
			reset();
		}

		public void createControl(Composite parent)
		{
			// Creates exactly two cells in the parent grid: the label and the stacked result cell.
			Label itemLabel = new Label(parent, SWT.NONE);
			{
				itemLabel.setText(label);
				itemLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			}
			itemResultComposite = new Composite(parent, SWT.NONE);
			{
				itemResultLayout = new StackLayout();
				itemResultComposite.setLayout(itemResultLayout);
				itemResultComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			}
			itemResultTextComposite = new Composite(itemResultComposite, SWT.NONE);
			{
				itemResultTextComposite.setLayout(new GridLayout(1, false));
				itemResultTextComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				
			}
			itemResultLabel = new Label(itemResultTextComposite, SWT.NONE);
			{
				itemResultLabel.setText(defaultValue);
				itemResultLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			}


			itemResultProgressBarComposite = new Composite(itemResultComposite, SWT.NONE);
			{
				itemResultProgressBarComposite.setLayout(new GridLayout(2, false));
				itemResultProgressBarComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			}
			itemResultProgressBar = new ProgressBar(itemResultProgressBarComposite, SWT.NONE);
			{
				itemResultProgressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			}
			cancelMonitorBtn = new ImageHyperlink(itemResultProgressBarComposite, SWT.NONE);
			{
				// Stop icon from the workbench shared images; clicking it only sets the flag, and
				// the check notices it through the monitor.
				cancelMonitorBtn.setImage(
					PlatformUI.getWorkbench().getSharedImages().getImage("IMG_ELCL_STOP"));
	
				cancelMonitorBtn.addHyperlinkListener(new IHyperlinkListener()
				{
					@Override
					public void linkExited(HyperlinkEvent e)
					{}
					
					@Override
					public void linkEntered(HyperlinkEvent e)
					{}
					
					@Override
					public void linkActivated(HyperlinkEvent e)
					{
						isCanceled = true;
					}
				});
			}
		}

		/**
		 * The cancel flag is cleared at once. The widgets return to the default text and color,
		 * show the text, and have the bar set to 0 later, on the display thread.
		 */
		public void reset()
		{
			isCanceled = false;

			if (PlatformUI.getWorkbench().getDisplay().isDisposed())
			{
				return;
			}
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
			{
				public void run() 
				{
					if (isDisposed())
					{
						return;
					}
					setValue(defaultValue, defaultColor);
					setProgressBarCompositeVisible(false);
					itemResultProgressBar.setSelection(0);
				}
			});
		}
		
		/**
		 * Uses the row's default color; a null value shows the default text.
		 */
		public void setValue(String value)
		{
			setValue(value, defaultColor);
		}
		public void setValue(String value, int color)
		{
			if (PlatformUI.getWorkbench().getDisplay().isDisposed())
			{
				return;
			}
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
			{
				public void run() 
				{
					if (isDisposed())
					{
						return;
					}
					// color is an SWT.COLOR_* constant turned into a Color by the page shell's
					// display.
					itemResultLabel.setForeground(getShell().getDisplay().getSystemColor(color));
					if (value == null)
					{
						itemResultLabel.setText(defaultValue);
					}
					else
					{
						itemResultLabel.setText(value);
					}
				}
			});
		}

		/**
		 * Sets a 0-based scale and clears the current position, so the selections that follow are
		 * read against maxValue.
		 */
		public void setProgressBarMaximum(int maxValue)
		{
			if (PlatformUI.getWorkbench().getDisplay().isDisposed())
			{
				return;
			}
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
			{
				public void run() 
				{
					if (isDisposed())
					{
						return;
					}
					itemResultProgressBar.setMinimum(0);
					itemResultProgressBar.setMaximum(maxValue);
					itemResultProgressBar.setSelection(0);
				}
			});
		}

		/**
		 * Values outside the bar's range are handled by the ProgressBar itself; the progress
		 * callbacks pass them through unchanged.
		 */
		public void setProgressBarSelection(int value)
		{
			if (PlatformUI.getWorkbench().getDisplay().isDisposed())
			{
				return;
			}
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
			{
				public void run() 
				{
					if (isDisposed())
					{
						return;
					}
					itemResultProgressBar.setSelection(value);
				}
			});
		}

		/**
		 * Swaps which child the StackLayout shows. layout() is needed for the change to appear.
		 */
		public void setProgressBarCompositeVisible(boolean isVisible)
		{
			if (PlatformUI.getWorkbench().getDisplay().isDisposed())
			{
				return;
			}
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
			{
				public void run() 
				{
					if (isDisposed())
					{
						return;
					}
					if (isVisible)
					{
						itemResultLayout.topControl = itemResultProgressBarComposite;
					}
					else
					{
						itemResultLayout.topControl = itemResultTextComposite;
					}
					itemResultComposite.layout();
				}
			});
		}

		/**
		 * True if any of the four result widgets is disposed. Each queued runnable checks this
		 * first, so a runnable that runs after the page has closed does nothing.
		 */
		private boolean isDisposed()
		{
			if (itemResultLabel.isDisposed())
			{
				return true;
			}
			else if (itemResultTextComposite.isDisposed())
			{
				return true;
			}
			else if (itemResultProgressBar.isDisposed())
			{
				return true;
			}
			else if (itemResultProgressBarComposite.isDisposed())
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		public boolean isCanceled()
		{
			return isCanceled;
		}
	}

	/**
	 * BooleanFieldEditor.loadDefault does not fire a property event, so propertyChange does not
	 * run here. The spinner's enabled state is set directly before the superclass loads the
	 * defaults of every field.
	 */
	@Override
	protected void performDefaults()
	{
		limitThreadCountBooleanEditor.loadDefault();
		threadCountSpinnerEditor.setEnabled(limitThreadCountBooleanEditor.getBooleanValue(), threadCountComposite);
		super.performDefaults();
	}

}
