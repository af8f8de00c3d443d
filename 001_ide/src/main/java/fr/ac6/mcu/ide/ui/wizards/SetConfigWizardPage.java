package fr.ac6.mcu.ide.ui.wizards;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.McuFilterControlAbstract;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.McuInfoTableControl;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.TargetChoiceControlAbstract;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageData;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Custom project wizard page for choosing the target of the project: a board of a series, or an
 * MCU of a series (the project then gets the generic board of that MCU).<br>
 * Publishes the project name, the cross tools prefix and path, and the names of the chosen MCU
 * and board as page properties, which SetConfigOperation and SetProjectStructureOperation read.
 */
public class SetConfigWizardPage extends MBSCustomPage {

	public static final String PAGE_ID = "fr.ac6.mcu.ide.build.SetConfigWizardPage"; //$NON-NLS-1$
	private static final String STRUCTURE_PAGE_ID = "fr.ac6.mcu.ide.build.SetProjectStructureWizardPage"; //$NON-NLS-1$

	// Page properties tag.
	public static final String PROJECT_NAME = "crossProjectName"; //$NON-NLS-1$
	public static final String COMMAND_PREFIX = "crossCommandPrefix"; //$NON-NLS-1$
	public static final String COMMAND_PATH = "crossCommandPath"; //$NON-NLS-1$
	public static final String TARGET_MCU = "targetMcu"; //$NON-NLS-1$
	public static final String TARGET_BOARD = "targetBoard"; //$NON-NLS-1$

	private Composite composite;
	private TabFolder tabFolder;
	private McuInfoTableControl infoTable;

	// Selections of the board and MCU tabs, and the board of the project
	private Board selectedBoard;
	private Mcu selectedMcu;
	private Board board;

	public SetConfigWizardPage() {
		pageID = PAGE_ID;
		// Debian's arm-none-eabi tools, found through the compiler path variable
		MBSCustomPageManager.addPageProperty(pageID, COMMAND_PREFIX, "arm-none-eabi-"); //$NON-NLS-1$
		MBSCustomPageManager.addPageProperty(pageID, COMMAND_PATH, "${openstm32_compiler_path}"); //$NON-NLS-1$
	}

	/**
	 * @return the board of the project (a generic board on the MCU tab), null until a target is chosen
	 */
	public Board getBoard() {
		return board;
	}

	@Override
	protected boolean isCustomPageComplete() {
		return board != null;
	}

	public String getName() {
		return PAGE_ID;
	}

	public void createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());

		tabFolder = new TabFolder(composite, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		TabItem boardTab = new TabItem(tabFolder, SWT.NONE);
		boardTab.setText(UiMessages.TargetSelection_Composite_BoardTab_Label);
		boardTab.setControl(new BoardChoice(tabFolder));
		TabItem mcuTab = new TabItem(tabFolder, SWT.NONE);
		mcuTab.setText(UiMessages.TargetSelection_Composite_McuTab_Label);
		mcuTab.setControl(new McuChoice(tabFolder));
		tabFolder.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> updateBoard()));

		infoTable = new McuInfoTableControl(composite);
		infoTable.setLayout(new GridLayout());
		infoTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		infoTable.setMcu(null);
	}

	/**
	 * Sets the board of the project from the current tab, publishes the target properties and
	 * tells the firmware page, once it exists, that the board changed.
	 */
	private void updateBoard() {
		if (tabFolder.getSelectionIndex() == 0) {
			board = selectedBoard;
		} else if (selectedMcu != null) {
			board = new Board();
			board.setMcuId(selectedMcu.getId());
		} else {
			board = null;
		}
		MBSCustomPageManager.addPageProperty(pageID, TARGET_BOARD, board == null ? null : board.getName());
		MBSCustomPageManager.addPageProperty(pageID, TARGET_MCU, board == null ? null : board.getMcu().getName());
		infoTable.setMcu(board);

		MBSCustomPageData structurePageData = MBSCustomPageManager.getPageData(STRUCTURE_PAGE_ID);
		if (board != null && structurePageData != null && structurePageData.getWizardPage() instanceof SetProjectStructureWizardPageAbstract) {
			SetProjectStructureWizardPageAbstract structurePage = (SetProjectStructureWizardPageAbstract) structurePageData.getWizardPage();
			if (structurePage.exists()) {
				structurePage.updateBoard();
			}
		}
		if (getWizard() != null && getWizard().getContainer().getCurrentPage() != null) {
			getWizard().getContainer().updateButtons();
		}
	}

	/**
	 * The series combo and the board combo of the board tab
	 */
	private class BoardChoice extends TargetChoiceControlAbstract<Board> {

		BoardChoice(Composite parent) {
			super(parent);
			setLayout(new GridLayout());
			setFamilySet(MCUIdeResources.getInstance().getSupportedShowFamilySet(false));
		}

		@Override
		protected void doOnFamilyUpdate() {
			Set<Board> boardSet = new HashSet<>();
			for (Board b : MCUIdeResources.getInstance().getSupportedBoardSet(false)) {
				if (b.getMcu() != null && b.getMcu().getTopFamily().equals(getFamilySelection())) {
					boardSet.add(b);
				}
			}
			setTargetSet(boardSet);
			doOnTargetUpdate();
		}

		@Override
		protected void doOnTargetUpdate() {
			selectedBoard = getTargetSelection();
			updateBoard();
		}
	}

	/**
	 * The series combo, the MCU combo and the MCU name filter of the MCU tab
	 */
	private class McuChoice extends TargetChoiceControlAbstract<Mcu> {

		private McuFilter filter;

		McuChoice(Composite parent) {
			super(parent);
			setLayout(new GridLayout());
			filter = new McuFilter(this);
			setFamilySet(MCUIdeResources.getInstance().getSupportedShowFamilySet(false));
		}

		@Override
		protected void doOnFamilyUpdate() {
			filter.filterMcus();
		}

		@Override
		protected void doOnTargetUpdate() {
			selectedMcu = getTargetSelection();
			updateBoard();
		}

		private class McuFilter extends McuFilterControlAbstract {

			McuFilter(Composite parent) {
				super(parent);
				setLayout(new GridLayout());
				setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				initialize();
			}

			@Override
			protected void doOnMcuFilterUpdate() {
				if (filter != null) {
					filterMcus();
				}
			}

			/**
			 * Offers the MCUs of the chosen series whose name matches the filter
			 */
			void filterMcus() {
				Set<Mcu> mcuSet = new HashSet<>();
				Family family = getFamilySelection();
				if (family != null) {
					for (ITargetPart mcu : family.getChildren(false)) {
						mcuSet.add((Mcu) mcu);
					}
				}
				setTargetSet(getFilteredMcuSet(mcuSet));
				doOnTargetUpdate();
			}
		}
	}

	@Override
	public Control getControl() {
		return composite;
	}

	@Override
	public String getDescription() {
		return UiMessages.TargetSelection_Dialog_Comment_Text;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public Image getImage() {
		return getWizard().getDefaultPageImage();
	}

	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public String getTitle() {
		return UiMessages.TargetSelection_DialogTitle_Label;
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
	 * Shows or hides this page; publishes the project name given on the first page when shown
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible && getWizard().getStartingPage() instanceof WizardNewProjectCreationPage) {
			MBSCustomPageManager.addPageProperty(pageID, PROJECT_NAME, ((WizardNewProjectCreationPage) getWizard().getStartingPage()).getProjectName());
		}
		composite.setVisible(visible);
	}

	@Override
	public void dispose() {
	}
}
