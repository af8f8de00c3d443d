package fr.ac6.mcu.ide.ui.wizards;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.TargetSelectionComposite;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageData;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Custom project wizard page for choosing the target of the project: a board of a series, or an
 * MCU of a series (the project then gets the generic board of that MCU).<br>
 * Publishes the project name, the cross tools prefix and path, and the names of the chosen MCU
 * and board as page properties, which SetConfigOperation and SetProjectStructureOperation read.
 */
public class SetConfigWizardPage extends MBSCustomPage {

	/**
	 * Page properties are stored under this id, and readers of this page's properties look them up
	 * with it. getName returns it as well.
	 */
	public static final String PAGE_ID = "fr.ac6.mcu.ide.build.SetConfigWizardPage"; //$NON-NLS-1$
	/**
	 * This must equal the id that SetProjectStructureWizardPage passes to its super constructor.
	 * Otherwise updateBoard finds no page data, and the firmware page is never told that the board
	 * changed.
	 */
	private static final String STRUCTURE_PAGE_ID = "fr.ac6.mcu.ide.build.SetProjectStructureWizardPage"; //$NON-NLS-1$

	// Page properties tag.
	public static final String PROJECT_NAME = "crossProjectName"; //$NON-NLS-1$
	public static final String COMMAND_PREFIX = "crossCommandPrefix"; //$NON-NLS-1$
	public static final String COMMAND_PATH = "crossCommandPath"; //$NON-NLS-1$
	public static final String TARGET_MCU = "targetMcu"; //$NON-NLS-1$
	public static final String TARGET_BOARD = "targetBoard"; //$NON-NLS-1$

	private Composite composite;
	private TargetSelectionComposite targetSelection;

	// The board of the project
	private Board board;

	/**
	 * The tools prefix and path are published at construction, so they exist even if this page's
	 * control is never created.
	 */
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
		// Any chosen board completes the page. On the MCU tab that board is the MCU's generic
		// board.
		return board != null;
	}

	public String getName() {
		return PAGE_ID;
	}

	public void createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		targetSelection = new TargetSelectionComposite(composite, false, null, () -> {
			// If the callback fires while the TargetSelectionComposite constructor is still
			// running, targetSelection is still null, and the check skips updateBoard for that
			// call.
			if (targetSelection != null)
				updateBoard();
		});
		targetSelection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/**
	 * Sets the board of the project from the target selection, publishes the target properties and
	 * tells the firmware page, once it exists, that the board changed.
	 */
	private void updateBoard() {
		board = targetSelection.getBoard();
		// Null is published when the selection is cleared, so readers never see the name of a
		// board or MCU chosen earlier.
		MBSCustomPageManager.addPageProperty(pageID, TARGET_BOARD, board == null ? null : board.getName());
		MBSCustomPageManager.addPageProperty(pageID, TARGET_MCU, board == null ? null : board.getMcu().getName());
		composite.layout(true, true);

		MBSCustomPageData structurePageData = MBSCustomPageManager.getPageData(STRUCTURE_PAGE_ID);
		// The firmware page is only told once a board exists and its control has been built,
		// because its updateBoard touches its widgets.
		if (board != null && structurePageData != null && structurePageData.getWizardPage() instanceof SetProjectStructureWizardPageAbstract) {
			SetProjectStructureWizardPageAbstract structurePage = (SetProjectStructureWizardPageAbstract) structurePageData.getWizardPage();
			if (structurePage.exists()) {
				structurePage.updateBoard();
			}
		}
		// Buttons are refreshed only once the container shows a page, so that Next and Finish
		// follow the new isCustomPageComplete result.
		if (getWizard() != null && getWizard().getContainer().getCurrentPage() != null) {
			getWizard().getContainer().updateButtons();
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
		// The name is read again each time the page is shown, so a name edited on the first page
		// after going back is picked up.
		if (visible && getWizard().getStartingPage() instanceof WizardNewProjectCreationPage) {
			MBSCustomPageManager.addPageProperty(pageID, PROJECT_NAME, ((WizardNewProjectCreationPage) getWizard().getStartingPage()).getProjectName());
		}
		composite.setVisible(visible);
	}

	@Override
	public void dispose() {
	}
}
