/*
 * Builds and runs a modal SWT dialog in which the user defines a custom board, either from scratch
 * or by importing a board definition XML file. In update mode it completes an existing named board
 * instead: the name is locked, and so is the MCU when the board has one. open() lays out the
 * widgets and calls initialize(), which seeds them from the setDefault* values or the source
 * board. It then runs its own event loop until the shell is disposed. Edits to the name, path, MCU
 * and debug combos lead to updateValidity(), which checks the name against known boards and
 * rebuilds a candidate Board through createNewBoard(); getBoard() returns that board. Combo
 * listeners cascade from family to MCU list to debug interface and probe, and isInitializeOnGoing
 * mutes them while initialize() sets values in code.
 */
package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.ITargetPart.MarketingStatus;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.parser.TargetsParser;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.SAXException;

/**
 * Extends the plain SWT Dialog, which only holds the parent shell; this class creates and owns its
 * own Shell in open().
 */
public class NewBoardDialog extends Dialog {

	/*--- Labels ---*/
	private final String pageTitle;

	private static final String DEFINE_BOARD_LABEL = UiMessages.BoardTargetDefinition_ModeSelectionNew_RadioButton_Label;
	private static final String IMPORT_BOARD_LABEL = UiMessages.BoardTargetDefinition_ModeSelectionImport_RadioButton_Label;
	private static final String CHIP_GROUP_LABEL = UiMessages.BoardTargetDefinition_BoardSelection_Group_Label;
	private static final String SELECT_SERIE_LABEL = UiMessages.BoardTargetDefinition_Serie_Combo_Label;
	private static final String SELECT_MCU_LABEL = UiMessages.BoardTargetDefinition_Mcu_Combo_Label;
	/*--- Attributes ---*/
	private Shell shell;
	/**
	 * The radio buttons, the obsolete warning widgets, textPath and bBrowse are created only
	 * outside update mode and stay null in it. The methods that touch them either check
	 * isUpdateMode or are reached only from widgets that exist outside it.
	 */
	private Button radioNew;
	private Button radioFrom;
	/*-- Board to create --*/
	private Composite obsoleteMcuWarningComposite;
	/**
	 * Kept so the warning row can be dropped from the layout through its exclude flag, not just
	 * hidden.
	 */
	private GridData obsoleteMcuWarningGridData;
	private Label lObsoleteMcuWarningMsg;
	/**
	 * Starts true so import mode shows no warning before a file is chosen. It becomes false when
	 * parsing fails, or when the file has no board, no MCU or an obsolete MCU.
	 */
	private boolean isImportedBoardValid = true;
	private Text textPath;
	private Button bBrowse;
	private Composite duplicatedBoardNameWarningComposite;
	private GridData duplicatedBoardNameWarningGridData;
	private Text textName;
	private ComboViewer comboParentFamily;
	private ComboViewer comboMcu;
	private ComboViewer comboDbgDEV;
	private ComboViewer comboDbgIF;
	private Button btnOk;
    private Button btnCancel;
	/**
	 * Holds the last updateValidity result; OK acts only when it is true, and open() returns it.
	 * Cancel and closing the window set it false.
	 */
	private boolean isValid = false;
    /**
     * family, mcu, dbgDev and dbgIf are starting selections that only initialize() reads. They
     * come from the setDefault* methods before open(), or from the source board in update mode; no
     * listener writes them afterwards.
     */
    private Family family;
    private Mcu mcu;
    private DebugDevice dbgDev;
    private DebugInterface dbgIf;
	/**
	 * Result for getBoard(). Each createNewBoard call whose Board constructor succeeds sets it to
	 * the candidate, or to null when the debug usage check rejects it.
	 */
	private Board board;
	/**
	 * First board of the last parsed definition file.
	 */
	private Board tmpBoard;
	private Board sourceBoard;
	/**
	 * True only while initialize() runs; every combo listener does nothing then, so selections
	 * made in code neither cascade nor revalidate half-built state.
	 */
	private boolean isInitializeOnGoing = false;
	/**
	 * Passed to every family and MCU list query.
	 */
	private boolean doPresentObsoleteTargets = false;
	private boolean isFamilyChoiceEnabled;
	/**
	 * May be null; then only the supported board set is searched for duplicate names.
	 */
	private IProject project;
	/**
	 * True only when the second constructor got a board with a non-empty name.
	 */
	private boolean isUpdateMode;

	/*--- Constructors ---*/

	public NewBoardDialog(Shell parent, boolean doPresentObsoleteTargets, boolean isFamilyChoiceEnabled, IProject project) {
		// New-board mode: with no source board the dialog shows the new/import choice and an
		// editable name, and isFamilyChoiceEnabled sets whether the family combo is enabled.
		super(parent);
		this.doPresentObsoleteTargets = doPresentObsoleteTargets;
    	this.isFamilyChoiceEnabled = isFamilyChoiceEnabled;
    	this.sourceBoard = null;
    	this.project = project;
		this.pageTitle = UiMessages.BoardTargetDefinition_NewBoard_DialogTitle_Label;
		this.isUpdateMode = false;
	}

	/**
	 * Complete-board mode. The source board is kept, and update mode turned on, only when the
	 * board has a non-empty name. A null or unnamed board gives the new-board layout with the
	 * family combo enabled, still under the complete-board title.
	 */
	public NewBoardDialog(Shell parent, Board sourceBoard, boolean doPresentObsoleteTargets, IProject project) {
		super(parent);
		this.doPresentObsoleteTargets = doPresentObsoleteTargets;
    	this.isFamilyChoiceEnabled = true;

    	if (sourceBoard != null && sourceBoard.getName() != null && !sourceBoard.getName().isEmpty()) {
			this.sourceBoard = sourceBoard;
    		this.isUpdateMode = true;
		}
		else {
			this.sourceBoard = null;
			this.isUpdateMode = false;
		}
    	this.project = project;
		this.pageTitle = UiMessages.BoardTargetDefinition_CompleteBoard_DialogTitle_Label;
	}

	private String getTitle() {
		return this.pageTitle;
	}

	/**
	 * Runs its own event loop and blocks until the shell is disposed by OK, Cancel or the window's
	 * close button. The result is the isValid flag, so it must stay in step with what getBoard()
	 * returns.
	 */
	public boolean open() {
		Shell parent = this.getParent();
		Display display = parent.getDisplay();

		// APPLICATION_MODAL blocks input to the application's other shells while this one is open;
		// RESIZE lets the user widen it past its packed size.
		this.shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		this.shell.setText(getTitle());
		// The dialog's images are released with its shell
		LocalResourceManager resources = new LocalResourceManager(JFaceResources.getResources(), this.shell);
        this.shell.setImage(resources.createImage(MCUIdePlugin.getImageDescriptor("icons/openstm32_icon_16.png")));
		// pack() below still sizes the shell to its contents, but never below 520 by 200 pixels.
		this.shell.setMinimumSize(520, 200);

		///// Main layout /////////
		GridLayout mainlayout = new GridLayout();
		mainlayout.marginHeight = 10;
		mainlayout.marginWidth = 10;

		this.shell.setLayout(mainlayout);

		////// Choice composite - New or copy //////
		if (!isUpdateMode) {
			////// Composite "from" ///////
			// Label
			Label lSource = new Label(this.shell, SWT.NONE);
			lSource.setText(UiMessages.BoardTargetDefinition_ModeSelection_Label_Text);

			///// Composite for selection /////
			Composite choiceComposite = new Composite(this.shell, SWT.NONE);

			// Two equal columns place the two radio buttons side by side.
			GridLayout choiceLayout = new GridLayout();
			choiceLayout.numColumns = 2;
			choiceLayout.makeColumnsEqualWidth = true;

			choiceComposite.setLayout(choiceLayout);
			choiceComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

			////// Radio buttons ///////
			this.radioNew = new Button(choiceComposite, SWT.RADIO);
			this.radioNew.setText(DEFINE_BOARD_LABEL);
			// SWT sends a selection event to the radio being cleared as well as to the one being
			// set. The getSelection check makes updateChoice run once per switch, for the newly
			// chosen button.
			this.radioNew.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					if (NewBoardDialog.this.radioNew.getSelection())
						updateChoice();
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			this.radioFrom = new Button(choiceComposite, SWT.RADIO);
			this.radioFrom.setText(IMPORT_BOARD_LABEL);
			this.radioFrom.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					if (NewBoardDialog.this.radioFrom.getSelection())
						updateChoice();
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			// Separation
			Label separator = new Label(this.shell, SWT.HORIZONTAL | SWT.SEPARATOR);
			separator.setLayoutData(new GridData(GridData.FILL_BOTH));
		}

		// Three columns: a label, then either a field and a button, or a field spanning two
		// columns. The same layout object also serves the family and MCU group below.
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;

		if (!isUpdateMode) {
			////// Composite "to" - Import ///////
			Composite importComposite = new Composite(this.shell, SWT.NONE);
			importComposite.setLayout(layout);
			importComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			// Obsolete MCU Warning
			this.obsoleteMcuWarningComposite = new Composite(importComposite, SWT.NONE);
			this.obsoleteMcuWarningComposite.setLayout(new GridLayout(2,false));
			// Spans all three columns so the warning takes a row of its own above the path field.
			this.obsoleteMcuWarningGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1);
			this.obsoleteMcuWarningComposite.setLayoutData(this.obsoleteMcuWarningGridData);
			//      - Warning icon
			Label lObsoleteMcuWarningIcon = new Label(this.obsoleteMcuWarningComposite, SWT.NONE);
			lObsoleteMcuWarningIcon.setImage(resources.createImage(MCUIdePlugin.getImageDescriptor("icons/error_icon.png")));
			//      - Message
			this.lObsoleteMcuWarningMsg = new Label(this.obsoleteMcuWarningComposite, SWT.NONE);
			// The text is filled in later by updateComboDataBasedOnBoardDefinitionFile, according
			// to why the import failed.
			this.lObsoleteMcuWarningMsg.setText("");
			this.lObsoleteMcuWarningMsg.setForeground(this.shell.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));

			Label lFile = new Label(importComposite, SWT.NONE);
			lFile.setText(UiMessages.BoardTargetDefinition_SelectBoardDefinitionFile_Label_Text);
			GridData fLabelLayoutData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
			lFile.setLayoutData(fLabelLayoutData);

			// Board file path
			this.textPath = new Text(importComposite, SWT.BORDER);

			GridData pathTextData = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
			this.textPath.setLayoutData(pathTextData);
			// Clearing the name first keeps a name from a previously loaded file from surviving a
			// path change. A non-empty path that is not a file leaves isImportedBoardValid as it
			// was. An empty path resets it to true so the warning is hidden.
			this.textPath.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					final String path = NewBoardDialog.this.textPath.getText();
					if (!path.isEmpty()) {
						// Clearing the name also fires the name field's own modify listener, which
						// refreshes the duplicate-name warning.
						NewBoardDialog.this.textName.setText("");
						final File file = new File(path);
						if (file != null && file.isFile())
							updateComboDataBasedOnBoardDefinitionFile(file);
					}
					else {
						isImportedBoardValid = true;
					}
					// Runs after any parsing, so the warning reflects the file just read, or is
					// hidden once the path is emptied.
					updateObsoleteMcuWarningMsg(!isImportedBoardValid);
					updateValidity();
				}
			});

			// Board file browser
			this.bBrowse = new Button(importComposite, SWT.PUSH);
			this.bBrowse.setText(UiMessages.SystemWorkbench_Browse_PushButton_Label);
			this.bBrowse.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					final FileDialog dialog = new FileDialog(NewBoardDialog.this.shell.getShell(), SWT.NONE);
					dialog.setText(UiMessages.BoardTargetDefinition_SelectBoardDefinitionFile_DialogTitle_Label);
					final String[] filterExt = { "*.xml" };
					dialog.setFilterExtensions(filterExt);
					final String filepath = dialog.open();
					// Only .xml paths are taken. Setting the text fires the path listener above,
					// which does the parsing, so browsed and hand-typed paths follow the same
					// route.
					if ((filepath != null) && (filepath.endsWith(".xml")))
						NewBoardDialog.this.textPath.setText(filepath);
				}
			});
			// Separation
			Label separator2 = new Label(this.shell, SWT.HORIZONTAL | SWT.SEPARATOR);
			separator2.setLayoutData(new GridData(GridData.FILL_BOTH));
		}
		////// Board composite - Define ///////
		Composite defineComposite = new Composite(this.shell, SWT.NONE);
		GridLayout defineLayout = new GridLayout();
		defineLayout.numColumns = 3;
		defineComposite.setLayout(defineLayout);
		defineComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Duplicate Warning
		this.duplicatedBoardNameWarningComposite = new Composite(defineComposite, SWT.NONE);
		this.duplicatedBoardNameWarningComposite.setLayout(new GridLayout(2,false));
		// Built in both modes, but its modify listener exists only outside update mode;
		// initialize() hides it first.
		this.duplicatedBoardNameWarningGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1);
		this.duplicatedBoardNameWarningComposite.setLayoutData(this.duplicatedBoardNameWarningGridData);
		//      - Warning icon
		Label lDuplicatedBoardNameWarningIcon = new Label(this.duplicatedBoardNameWarningComposite, SWT.NONE);
		lDuplicatedBoardNameWarningIcon.setImage(resources.createImage(MCUIdePlugin.getImageDescriptor("icons/error_icon.png")));
		//      - Message
		Label lDuplicatedBoardNameWarningMsg = new Label(this.duplicatedBoardNameWarningComposite, SWT.NONE);
		lDuplicatedBoardNameWarningMsg.setText(UiMessages.BoardTargetDefinition_Boardname_Info_Label);
		lDuplicatedBoardNameWarningMsg.setForeground(this.shell.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));

		// Name
		Label lName = new Label(defineComposite, SWT.NONE);
		lName.setText(UiMessages.BoardTargetDefinition_Boardname_Text_Label);
		GridData nLabelLayoutData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		lName.setLayoutData(nLabelLayoutData);

		// Name text box
		this.textName = new Text(defineComposite, SWT.BORDER);
		// Spans the field and button columns so the name box lines up with the combos.
		GridData nameTextData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		this.textName.setLayoutData(nameTextData);
		if (!this.isUpdateMode) {
			// Board names only accept letters, digits, '-', '_' and '.'
			this.textName.addListener(SWT.Verify, new Listener() {
				@Override
				public void handleEvent(final Event e) {
					// Verify runs before each insertion, with e.text holding only the inserted
					// text. One disallowed character cancels the whole insertion, so pasting "my
					// board" is refused entirely because of the space. Deletions carry empty text
					// and always pass.
					final String string = e.text;
					final char[] chars = new char[string.length()];
					string.getChars(0, chars.length, chars, 0);
					for (int i = 0; i < chars.length; i++) {
						if (!(('0' <= chars[i] && chars[i] <= '9') || ('a' <= chars[i] && chars[i] <= 'z')
								|| ('A' <= chars[i] && chars[i] <= 'Z') || (chars[i] == '-') || (chars[i] == '_') || (chars[i] == '.'))) {
							e.doit = false;
							return;
						}
					}
				}
			});
			this.textName.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// The warning covers both existing boards and names in Board's generic name
					// set; validity is checked separately in updateValidity.
					updateDuplicatedBoardNameWarningMsg(isBoardExists(NewBoardDialog.this.textName.getText()) || (Board.getGenericNameSet().contains(NewBoardDialog.this.textName.getText())));
					updateValidity();
				}
			});
		}

		// Family and MCU selector
		// Target selection group
		Group groupParent = new Group(defineComposite, SWT.NULL);
		groupParent.setText(CHIP_GROUP_LABEL);
		groupParent.setLayout(layout);
		// Spans all three columns of defineComposite and reuses the three-column layout, so its
		// labels and combos form their own grid.
		groupParent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		// Parent Combobox label
		Label lParentFamily = new Label(groupParent, SWT.NONE);
		lParentFamily.setText(SELECT_SERIE_LABEL);
		GridData fsLabelLayoutData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		lParentFamily.setLayoutData(fsLabelLayoutData);

		// Parent Combobox
		this.comboParentFamily = new ComboViewer(groupParent, SWT.READ_ONLY | SWT.BORDER);
		// ArrayContentProvider accepts arrays and collections. The inputs given here are Sets,
		// which initialize() relies on when it casts getInput() back to Set.
		this.comboParentFamily.setContentProvider(ArrayContentProvider.getInstance());
		this.comboParentFamily.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// A family with a marketing status is named with getName(true), one without with
				// getName(false); any other element gets a null label.
				if (element instanceof Family) {
					Family family = (Family) element;
					if (family.getMarketingStatus() != null)
						return family.getName(true);
					else
						return family.getName(false);
				}
				return null;
			}
		});
		// Sorts with Family's own compareTo; every element must be a Family or the cast fails.
		this.comboParentFamily.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				Family f1 = (Family) e1;
				Family f2 = (Family) e2;
				return f1.compareTo(f2);
			}
		});
		GridData panelOneLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		this.comboParentFamily.getCombo().setLayoutData(panelOneLayoutData);
		this.comboParentFamily.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				// A family change first narrows the MCU list to that family. It then resets the
				// interface list and selection to the family's, and the probe to the default. It
				// calls no updateValidity itself; the debug combo selections it makes fire their
				// listeners, which do.
				if (!NewBoardDialog.this.isInitializeOnGoing) {
					IStructuredSelection selection = (IStructuredSelection)event.getSelection();
					Family family = null;
					if (selection != null) {
						// An empty selection yields a null family: the MCU list is left as it is,
						// and the interface list falls back to every DebugInterface value.
						family = (Family) selection.getFirstElement();
						updateMcusFromFamilyCombo(family);
					}
					updateDebugInterfaceFromFamilyCombo(family);
				}
			}
		});

		// MCU Combobox label
		Label lMcu = new Label(groupParent, SWT.NONE);
		lMcu.setText(SELECT_MCU_LABEL);
		GridData mcuLabelLayoutData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		lMcu.setLayoutData(mcuLabelLayoutData);

		// MCU Combobox
		this.comboMcu = new ComboViewer(groupParent, SWT.READ_ONLY | SWT.BORDER);
		this.comboMcu.setContentProvider(ArrayContentProvider.getInstance());
		this.comboMcu.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Mcu) {
					Mcu mcu = (Mcu) element;
					if (mcu.getMarketingStatus() != null)
						return mcu.getName(true);
					else
						return mcu.getName(false);
				}
				return null;
			}
		});
		this.comboMcu.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				Mcu mcu1 = (Mcu) e1;
				Mcu mcu2 = (Mcu) e2;
				return mcu1.compareTo(mcu2);
			}
		});
		GridData mcuLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		this.comboMcu.getCombo().setLayoutData(mcuLayoutData);
		this.comboMcu.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				// A chosen MCU replaces the interface list with its own and selects its default
				// interface and the default probe. A cleared MCU falls back to the selected
				// family's lists.
				if (!NewBoardDialog.this.isInitializeOnGoing) {
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					updateDebugInterfaceFromMcuCombo((Mcu) selection.getFirstElement());
					updateValidity();
				}
			}
		});

		// Debug device Combobox label
		Label lDbgDEV = new Label(defineComposite, SWT.NONE);
		lDbgDEV.setText(UiMessages.BoardTargetDefinition_DebugDevice_Combo_Label);
		GridData lDbgDEVLayoutData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		lDbgDEV.setLayoutData(lDbgDEVLayoutData);

		// Debug device Combobox
		this.comboDbgDEV = new ComboViewer(defineComposite, SWT.READ_ONLY | SWT.BORDER);
		this.comboDbgDEV.setContentProvider(ArrayContentProvider.getInstance());
		// Shows each probe by its decoration label; the interface combo below does the same for
		// interfaces.
		this.comboDbgDEV.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof DebugDevice) {
					DebugDevice dbgDev = (DebugDevice) element;
					return dbgDev.getDecorationLabel();
				}
				return null;
			}
		});
		this.comboDbgDEV.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				DebugDevice dbgDev1 = (DebugDevice) e1;
				DebugDevice dbgDev2 = (DebugDevice) e2;
				return dbgDev1.compareTo(dbgDev2);
			}
		});
		GridData dbgDevLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		this.comboDbgDEV.getCombo().setLayoutData(dbgDevLayoutData);
		// Device and interface changes only revalidate; they never change the other combos.
		this.comboDbgDEV.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				if (!NewBoardDialog.this.isInitializeOnGoing) {
					updateValidity();
				}
			}
		});
		// Enabled by default. In new mode updateChoice disables it when "import" is selected; in
		// update mode initialize disables it if the source board has a single debug device.

		// Debug interface Combobox label
		Label lDbgIF = new Label(defineComposite, SWT.NONE);
		lDbgIF.setText(UiMessages.BoardTargetDefinition_DebugInterface_Combo_Label);
		GridData lDbgIFLayoutData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		lDbgIF.setLayoutData(lDbgIFLayoutData);

		// Debug interface Combobox
		this.comboDbgIF = new ComboViewer(defineComposite, SWT.READ_ONLY | SWT.BORDER);
		this.comboDbgIF.setContentProvider(ArrayContentProvider.getInstance());
		this.comboDbgIF.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof DebugInterface) {
					DebugInterface dbgIf = (DebugInterface) element;
					return dbgIf.getDecorationLabel();
				}
				return null;
			}
		});
		this.comboDbgIF.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				DebugInterface dbgIf1 = (DebugInterface) e1;
				DebugInterface dbgIf2 = (DebugInterface) e2;
				return dbgIf1.compareTo(dbgIf2);
			}
		});
		GridData dbgIFLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		this.comboDbgIF.getCombo().setLayoutData(dbgIFLayoutData);
		this.comboDbgIF.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				if (!NewBoardDialog.this.isInitializeOnGoing) {
					updateValidity();
				}
			}
		});

		////// Separator //////
		Label separator3 = new Label(this.shell, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator3.setLayoutData(new GridData(GridData.FILL_BOTH));

		////// Buttons composite - OK / Cancel //////
		Composite btnComposite = new Composite(this.shell, SWT.NONE);
		GridLayout btnLayout = new GridLayout();
		btnLayout.numColumns = 2;
		btnLayout.makeColumnsEqualWidth = true;

		btnComposite.setLayout(btnLayout);
		btnComposite.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false));

		////// OK button - generate ///////
		this.btnOk = new Button(btnComposite, SWT.PUSH);
		// Labels come from JFace's shared resource bundle, so they follow the platform's language.
		this.btnOk.setText(JFaceResources.getString("ok"));
		this.btnOk.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		this.btnOk.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// OK rebuilds the board from the widgets through createNewBoard rather than
				// reusing the board built during validation. It closes only if that board still
				// passes; otherwise the dialog stays open.
				if (NewBoardDialog.this.isValid) {
					if (createNewBoard()) {
						// dispose() sends no SWT.Close event, so the close listener below leaves
						// isValid true on this path.
						NewBoardDialog.this.shell.dispose();
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}
		});

		////// Cancel button ///////
	    this.btnCancel = new Button(btnComposite, SWT.PUSH);
	    this.btnCancel.setText(JFaceResources.getString("cancel"));
	    this.btnCancel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
	    this.btnCancel.addSelectionListener(new SelectionListener() {
	    	public void widgetSelected(SelectionEvent e) {
	    		NewBoardDialog.this.isValid = false;
	    		NewBoardDialog.this.shell.dispose();
	    	}

	    	public void widgetDefaultSelected(SelectionEvent e) {
	    		// do nothing
	    	}
	    });
	    // The window's close button cancels as the Cancel button does
	    this.shell.addListener(SWT.Close, new Listener() {
	    	@Override
	    	public void handleEvent(final Event e) {
	    		NewBoardDialog.this.isValid = false;
	    	}
	    });

		// Order matters: initialize() fills and selects the combos with listeners muted, so
		// updateValidity must run once afterwards to set isValid and the OK button for the
		// starting state.
		initialize();
		updateValidity();

		// Packing after initialize() sizes the shell with both warnings already excluded from the
		// layout.
		this.shell.pack();
		this.shell.open();
		// Main loop
		while (!this.shell.isDisposed()) {
			// Dispatches events until OK, Cancel or the close button disposes the shell; sleep()
			// waits for the next event instead of spinning.
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return this.isValid;
	}

	public Board getBoard() {
		return this.board;
	}

	/**
	 * Builds a candidate custom Board from the current name and the combo selections; an empty
	 * combo leaves its property unset. The candidate is kept in board only if
	 * isUsageCompliant(PRJ_DEBUG) accepts it. A CoreException from the constructor returns false
	 * and leaves board as it was.
	 */
	private boolean createNewBoard() {
		Board newBoard;
		try {
			newBoard = new Board(this.textName.getText());
		}
		catch (CoreException e) {
			return false;
		}

		newBoard.setName(this.textName.getText());
		newBoard.setCustom(true);
		if (!((StructuredSelection)this.comboMcu.getSelection()).isEmpty()) {
			newBoard.setMcuId(((Mcu)((StructuredSelection)this.comboMcu.getSelection()).getFirstElement()).getId());
			// The board records its MCU by id only and takes over the MCU's tested flag.
			newBoard.setTested(((Mcu)((StructuredSelection)this.comboMcu.getSelection()).getFirstElement()).isTested());
		}
		if (!((StructuredSelection)this.comboDbgDEV.getSelection()).isEmpty()) {
			newBoard.addDbgDEV((DebugDevice)((StructuredSelection)this.comboDbgDEV.getSelection()).getFirstElement());
		}
		if (!((StructuredSelection)this.comboDbgIF.getSelection()).isEmpty()) {
			newBoard.addDbgIF((DebugInterface)((StructuredSelection)this.comboDbgIF.getSelection()).getFirstElement());
		}

		if (newBoard.isUsageCompliant(BoardUsageType.PRJ_DEBUG)) {
			this.board = newBoard;
			return true;
		}
		else {
			this.board = null;
			return false;
		}
	}

	/**
	 * Name checks apply only outside update mode, where the name can be edited; in update mode
	 * only the board-building check counts. Each passing call rebuilds the candidate, so
	 * getBoard() follows the latest valid state of the form.
	 */
	private void updateValidity() {
		this.isValid = true;

		if (!this.isUpdateMode) {
			if (this.radioNew.getSelection()) {
				this.isValid = !isBoardExists(this.textName.getText());
			}
			else if (this.radioFrom.getSelection()) {
				this.isValid = !isBoardExists(this.textName.getText()) && this.isImportedBoardValid;
			}
		}

		// Returns without touching the OK button's enabled state. The OK handler tests isValid
		// itself, so pressing OK then does nothing.
		if (!this.isValid) {
			return;
		}

		// A name that passed can still fail here if the built board is not usable for project
		// debugging.
		this.isValid = createNewBoard();
		this.btnOk.setEnabled(this.isValid);
	}

	/**
	 * Gathers MCUIdeResources' supported board set and, when a project was given, the keys of its
	 * local board map, then compares names exactly. For example, "Board1" and "board1" count as
	 * different names. The list is rebuilt on every call, and each name edit calls this twice,
	 * once for the warning and once in updateValidity.
	 */
	private boolean isBoardExists(String boardName) {
		List<Board> existingBoardList = new ArrayList<Board>();
		existingBoardList.addAll(MCUIdeResources.getInstance().getSupportedBoardSet(true));
		if (this.project != null)
			existingBoardList.addAll(new MCUIdeProjectTargetPartsManager(this.project, BoardUsageType.PRJ_BUILD).getAllLocalBoardMap(true).keySet());

		for (Board board : existingBoardList) {
			if (board.getName().equals(boardName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs only outside update mode, where the warning widgets exist. Setting exclude as well as
	 * visibility removes the row's space; pack() then resizes the shell to fit, and layout(true)
	 * recomputes cached sizes.
	 */
	private void updateObsoleteMcuWarningMsg(boolean visible) {
		if (!this.isUpdateMode) {
			this.obsoleteMcuWarningComposite.setVisible(visible);
			this.obsoleteMcuWarningGridData.exclude = !visible;
			this.shell.pack();
			this.shell.layout(true);
		}
	}

	/**
	 * Same show and hide as the obsolete warning; these widgets exist in both modes, so no mode
	 * check is needed.
	 */
	private void updateDuplicatedBoardNameWarningMsg(boolean visible) {
		this.duplicatedBoardNameWarningComposite.setVisible(visible);
		this.duplicatedBoardNameWarningGridData.exclude = !visible;
		this.shell.pack();
		this.shell.layout(true);
	}

	/**
	 * Clearing a non-empty path runs the path listener, which resets isImportedBoardValid to true.
	 * Clearing the name refreshes the duplicate warning. Switching mode therefore starts from an
	 * empty form without warnings.
	 */
	private void updateChoice() {
		this.textPath.setText("");
		this.textName.setText("");

		if (this.radioNew.getSelection()) {
			this.textPath.setEnabled(false);
			this.bBrowse.setEnabled(false);
			this.textName.setEnabled(true);
			if (!this.isUpdateMode) {
				// In new mode the family combo follows the constructor's isFamilyChoiceEnabled
				// rather than always being enabled.
				this.comboParentFamily.getCombo().setEnabled(this.isFamilyChoiceEnabled);
			}
			this.comboMcu.getCombo().setEnabled(true);
			this.comboDbgDEV.getCombo().setEnabled(true);
			this.comboDbgIF.getCombo().setEnabled(true);

			updateObsoleteMcuWarningMsg(false);
		}
		else if (this.radioFrom.getSelection()) {
			this.textPath.setEnabled(true);
			this.bBrowse.setEnabled(true);
			this.textName.setEnabled(true);
			// Import mode locks every combo, since their values come only from the parsed file.
			this.comboParentFamily.getCombo().setEnabled(false);
			this.comboMcu.getCombo().setEnabled(false);
			this.comboDbgDEV.getCombo().setEnabled(false);
			this.comboDbgIF.getCombo().setEnabled(false);

			// With the path now empty, isImportedBoardValid is true, so this hides the warning
			// until a file is read.
			updateObsoleteMcuWarningMsg(!this.isImportedBoardValid);
		}
	}

	/**
	 * Reads the first board of a definition file. When its MCU is present and not obsolete, fills
	 * the name and selects the family, MCU, interface and probe from it. isImportedBoardValid is
	 * set false first, so an early return, an empty board list or an exception leaves the import
	 * invalid. Once an MCU is found the obsolete text is set, but the caller shows it only when
	 * the MCU is obsolete.
	 */
	private void updateComboDataBasedOnBoardDefinitionFile(File file) {
		this.isImportedBoardValid = false;

		if ((file != null) && file.exists()) {
		TargetsParser targetParser = new TargetsParser(file.getAbsolutePath());
			try {
				targetParser.parse();
				if (!targetParser.getListBoards().isEmpty()) {
					// Only the first board is used; a file listing two boards imports the first
					// and ignores the second.
					tmpBoard = targetParser.getListBoards().get(0);
					Mcu mcu = (Mcu) tmpBoard.getParent();
					if (mcu == null) {
						this.lObsoleteMcuWarningMsg.setText(UiMessages.BoardTargetDefinition_InvalidMcu_Info_Label);
						return;
					}
					this.isImportedBoardValid = !mcu.getMarketingStatus().equals(MarketingStatus.OBSOLETE);
					this.lObsoleteMcuWarningMsg.setText(UiMessages.BoardTargetDefinition_ObsoleteMcu_Info_Label);
					if (this.isImportedBoardValid) {
						if (tmpBoard != null) {
							this.textName.setText(tmpBoard.getName());
							// These selections fire the combo listeners, since initialize() is not
							// running. Choosing the family may replace the MCU list; choosing the
							// MCU resets the debug combos and revalidates.
							this.comboParentFamily.setSelection(new StructuredSelection(mcu.getTopFamily()));
							this.comboMcu.setSelection(new StructuredSelection(mcu));
							// The MCU selection reset the debug combos to the MCU's defaults: the
							// file's board gives its own interface and, where it names one, probe.
							this.comboDbgIF.setSelection(new StructuredSelection(tmpBoard.getDbgIF()));
							// A file board without a probe keeps the default probe set by the MCU
							// selection.
							if (tmpBoard.getDbgDEV() != null)
								this.comboDbgDEV.setSelection(new StructuredSelection(tmpBoard.getDbgDEV()));
						}
					}
				}
				else {
					this.lObsoleteMcuWarningMsg.setText(UiMessages.BoardTargetDefinition_InvalidBoard_Info_Label);
				}
			} catch (IOException e1) {
				// Each failure is reported through the plugin's error dialog. The caller still
				// updates the warning and validity afterwards.
				MCUIdePlugin.errorDialog(getParent(), "Loading board definition error", "Board definition not found",
						e1);
				e1.printStackTrace();
			} catch (ParserConfigurationException e1) {
				MCUIdePlugin.errorDialog(getParent(), "Loading board definition error", "Board definition not found",
						e1);
				e1.printStackTrace();
			} catch (SAXException e1) {
				MCUIdePlugin.errorDialog(getParent(), "Loading board definition error", "Board definition not found",
						e1);
				e1.printStackTrace();
			} catch (CoreException e) {
				MCUIdePlugin.errorDialog(getParent(), "Loading board definition error", "Board definition not found",
						e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Seeds the widgets once, before the shell opens, with the listeners muted. Inputs are set
	 * before selections, and the default family's selections come first. Update mode then
	 * overrides them from the source board. The family is selected before the MCU because it
	 * narrows the MCU list.
	 */
	private void initialize() {
		this.isInitializeOnGoing = true;

		if (!this.isUpdateMode) {
			this.comboParentFamily.getCombo().setEnabled(this.isFamilyChoiceEnabled);
			// Setting a radio's selection in code sends no selection event, so updateChoice does
			// not run; the path widgets are disabled here directly.
			this.radioNew.setSelection(true);
			this.textPath.setEnabled(false);
			this.bBrowse.setEnabled(false);
		}
		updateDuplicatedBoardNameWarningMsg(false);
		updateObsoleteMcuWarningMsg(false);

		if (this.family == null) {
			// Without setDefaultFamily, the first family of the shown set is used, in that set's
			// iteration order. iterator().next() throws if the set is empty, so at least one
			// family must be supported.
			this.family = MCUIdeResources.getInstance().getSupportedShowFamilySet(this.doPresentObsoleteTargets).iterator().next();
		}
		this.comboParentFamily.setInput(MCUIdeResources.getInstance().getSupportedShowFamilySet(this.doPresentObsoleteTargets));
		this.comboMcu.setInput(MCUIdeResources.getInstance().getSupportedMcuSet(this.doPresentObsoleteTargets));
		// A fresh HashSet of every DebugDevice value, which keeps the cast to Set below valid.
		this.comboDbgDEV.setInput(new HashSet<DebugDevice>(Arrays.asList(DebugDevice.values())));
		this.comboDbgIF.setInput(this.family.getDbgIFSet());

		this.comboParentFamily.setSelection(new StructuredSelection(this.family));
		this.comboDbgIF.setSelection(new StructuredSelection(this.family.getDbgIF()));
		this.comboDbgDEV.setSelection(new StructuredSelection(DebugDevice.getDefault()));
		if (this.isUpdateMode) {
			if (this.sourceBoard.getName() != null) {
				this.textName.setText(this.sourceBoard.getName());
				this.textName.setEnabled(false);
			}
			Mcu sourceBoardMcu = this.sourceBoard.getMcu();
			// A source board without an MCU leaves the family and MCU combos editable, starting
			// from the default family chosen above.
			if (sourceBoardMcu != null) {
				this.family = sourceBoardMcu.getTopFamily();
				this.mcu = sourceBoardMcu;
				this.comboParentFamily.getCombo().setEnabled(false);
				this.comboMcu.getCombo().setEnabled(false);
			}
			// Update mode offers only the source board's probes and interfaces. A single choice is
			// fixed and locked, while several remain selectable.
			this.comboDbgDEV.setInput(this.sourceBoard.getDbgDEVSet());
			this.comboDbgIF.setInput(this.sourceBoard.getDbgIFSet());
			if (this.sourceBoard.getDbgDEVSet().size() == 1) {
				this.dbgDev = this.sourceBoard.getDbgDEV();
				this.comboDbgDEV.getCombo().setEnabled(false);
			}
			if (this.sourceBoard.getDbgIFSet().size() == 1) {
				this.dbgIf = this.sourceBoard.getDbgIF();
				this.comboDbgIF.getCombo().setEnabled(false);
			}
		}

		if (this.family != null) {
			if (((Set<?>)this.comboParentFamily.getInput()).contains(this.family))
				this.comboParentFamily.setSelection(new StructuredSelection(this.family));
			// Called directly because the listener is muted. No MCU is selected yet, so it
			// replaces the MCU list with the selected family's children.
			updateMcusFromFamilyCombo((Family)((StructuredSelection)this.comboParentFamily.getSelection()).getFirstElement());
		}

		if (this.mcu != null) {
			if (((Set<?>)this.comboMcu.getInput()).contains(this.mcu))
				this.comboMcu.setSelection(new StructuredSelection(this.mcu));
			// The interface list becomes the MCU's own set, in update mode too, which replaces the
			// source board's set given above; dbgIf is then selected only if this set holds it.
			this.comboDbgIF.setInput(this.mcu.getDbgIFSet());
		}
		// A starting probe or interface is applied only when the current list offers it; otherwise
		// it is dropped without notice.
		if ((this.dbgDev != null) && (((Set<?>)this.comboDbgDEV.getInput()).contains(this.dbgDev))) {
			this.comboDbgDEV.setSelection(new StructuredSelection(this.dbgDev));
		}
		if ((this.dbgIf != null) && ((Set<?>)this.comboDbgIF.getInput()).contains(this.dbgIf)) {
			this.comboDbgIF.setSelection(new StructuredSelection(this.dbgIf));
		}

		this.isInitializeOnGoing = false;
	}

	/**
	 * Lists the family's interfaces and selects its default, or lists every DebugInterface value
	 * when there is no family. The probe always returns to DebugDevice's default. These selections
	 * fire the debug combo listeners, which revalidate.
	 */
	private void updateDebugInterfaceFromFamilyCombo(Family family) {
		if (family != null) {
			this.comboDbgIF.setInput(family.getDbgIFSet());
			this.comboDbgIF.setSelection(new StructuredSelection(family.getDbgIF()));
		}
		else {
			this.comboDbgIF.setInput(new HashSet<DebugInterface>(Arrays.asList(DebugInterface.values())));
		}
		this.comboDbgDEV.setSelection(new StructuredSelection(DebugDevice.getDefault()));
	}

	/**
	 * A null MCU means the selection was cleared, so the interface and probe defaults come from
	 * the selected family instead.
	 */
	private void updateDebugInterfaceFromMcuCombo(Mcu mcu) {
		if (mcu != null) {
			this.comboDbgIF.setInput(mcu.getDbgIFSet());
			this.comboDbgIF.setSelection(new StructuredSelection(mcu.getDbgIF()));
			this.comboDbgDEV.setSelection(new StructuredSelection(DebugDevice.getDefault()));
		}
		else {
			updateDebugInterfaceFromFamilyCombo((Family)((StructuredSelection)this.comboParentFamily.getSelection()).getFirstElement());
		}
	}

	/**
	 * Replaces the MCU list only when the selected MCU is missing or belongs to another top
	 * family, so an MCU already in the family keeps its selection. For example, with MCU M of
	 * family F selected, picking F again changes nothing, while picking G makes the list G's
	 * children. A null family changes nothing.
	 */
	private void updateMcusFromFamilyCombo(Family family) {
		if (family != null) {
			Mcu mcu = (Mcu)((StructuredSelection)this.comboMcu.getSelection()).getFirstElement();
			if ((mcu == null) || !mcu.getTopFamily().equals(family))
				this.comboMcu.setInput(family.getChildren(this.doPresentObsoleteTargets));
		}
	}

	/**
	 * Must be called before open(), since initialize() reads these fields only once. This setter
	 * and the three below are ignored in update mode, where the source board decides the values.
	 */
	public void setDefaultFamily(Family family) {
		if (!this.isUpdateMode) {
			this.family = family;
		}
	}

	public void setDefaultMcu(Mcu mcu) {
		if (!this.isUpdateMode) {
			this.mcu = mcu;
		}
	}

	public void setDefaultDebugDevice(DebugDevice dbgDev) {
		if (!this.isUpdateMode) {
			this.dbgDev = dbgDev;
		}
	}

	public void setDefaultDebugInterface(DebugInterface dbgIf) {
		if (!this.isUpdateMode) {
			this.dbgIf = dbgIf;
		}
	}

}
