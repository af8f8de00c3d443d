package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.engine.CustomBoardGenerator;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Board and MCU selection shared by the target page of the new project wizard and
 * SelectTargetDialog: a board tab (series, board, board kind filters, new and remove custom
 * board) and an MCU tab (series, MCU name filter, MCU), above the info table of the chosen MCU.
 * The listener runs each time the selected target changes.
 */
public class TargetSelectionComposite extends Composite {

	private final boolean doPresentObsoleteTargets;
	private final IProject project;
	private final Runnable listener;

	private TabFolder tabFolder;
	private BoardChoice boardChoice;
	private McuInfoTableControl infoTable;
	private Button discoveryFilter, evalFilter, nucleoFilter, customFilter, unTestedFilter, removeCustomBoard;

	// Selections of the board and MCU tabs
	private Board selectedBoard;
	private Mcu selectedMcu;

	public TargetSelectionComposite(Composite parent, boolean doPresentObsoleteTargets, IProject project, Runnable listener) {
		super(parent, SWT.NONE);
		this.doPresentObsoleteTargets = doPresentObsoleteTargets;
		this.project = project;
		this.listener = listener;
		setLayout(new GridLayout());

		tabFolder = new TabFolder(this, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The board tab must be added first: getBoard treats selection index 0 as the board tab
		// and any other index as the MCU tab.
		TabItem boardTab = new TabItem(tabFolder, SWT.NONE);
		boardTab.setText(UiMessages.TargetSelection_Composite_BoardTab_Label);
		boardTab.setControl(createBoardTab(tabFolder));
		TabItem mcuTab = new TabItem(tabFolder, SWT.NONE);
		mcuTab.setText(UiMessages.TargetSelection_Composite_McuTab_Label);
		mcuTab.setControl(new McuChoice(tabFolder));
		// Switching tabs changes which selection getBoard returns, so the info table and the
		// listener are refreshed.
		tabFolder.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> targetChanged()));

		infoTable = new McuInfoTableControl(this);
		infoTable.setLayout(new GridLayout());
		infoTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The table stays empty until a target is chosen.
		infoTable.setMcu(null);
	}

	private Composite createBoardTab(Composite parent) {
		Composite boardTab = new Composite(parent, SWT.NONE);
		boardTab.setLayout(new GridLayout());
		boardChoice = new BoardChoice(boardTab);

		Composite filters = new Composite(boardTab, SWT.NONE);
		filters.setLayout(new GridLayout(5, false));
		discoveryFilter = createFilter(filters, UiMessages.TargetSelection_Composite_DiscoveryTypeFilter_CheckButton_Label);
		evalFilter = createFilter(filters, UiMessages.TargetSelection_Composite_EvalTypeFilter_CheckButton_Label);
		nucleoFilter = createFilter(filters, UiMessages.TargetSelection_Composite_NucleoTypeFilter_CheckButton_Label);
		customFilter = createFilter(filters, UiMessages.TargetSelection_Composite_CustomTypeFilter_CheckButton_Label);
		unTestedFilter = createFilter(filters, UiMessages.TargetSelection_Composite_UnTestedTypeFilter_CheckButton_Label);

		Composite buttons = new Composite(boardTab, SWT.NONE);
		buttons.setLayout(new GridLayout(2, false));
		Button newCustomBoard = new Button(buttons, SWT.PUSH);
		newCustomBoard.setText(UiMessages.TargetSelection_Composite_NewCustomeBoard_PushButton_Label);
		newCustomBoard.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> newCustomBoard()));
		removeCustomBoard = new Button(buttons, SWT.PUSH);
		removeCustomBoard.setText(UiMessages.TargetSelection_Composite_RemoveCustomBoard_PushButton_Label);
		// Only targetChanged enables this, and only while the selected board is custom.
		removeCustomBoard.setEnabled(false);
		removeCustomBoard.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> removeCustomBoard()));
		return boardTab;
	}

	private Button createFilter(Composite parent, String label) {
		Button filter = new Button(parent, SWT.CHECK);
		filter.setText(label);
		// Every kind starts ticked, so no board is hidden at first.
		filter.setSelection(true);
		// A tick change rebuilds the board list of the chosen series, which also re-reads the
		// board selection.
		filter.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> boardChoice.doOnFamilyUpdate()));
		return filter;
	}

	/**
	 * A board is offered when each kind it is of (discovery, evaluation, nucleo, custom,
	 * untested) is ticked; a board of none of these kinds is always offered.
	 */
	private boolean isShown(Board board) {
		// Kinds are matched as substrings of the upper-cased name. A board named "my-eval-disco"
		// counts as both evaluation and discovery, so both boxes must be ticked for it to show.
		String name = board.getName().toUpperCase();
		return (discoveryFilter.getSelection() || !name.contains("DISCO")) //$NON-NLS-1$
				&& (evalFilter.getSelection() || !name.contains("EVAL")) //$NON-NLS-1$
				&& (nucleoFilter.getSelection() || !name.contains("NUCLEO")) //$NON-NLS-1$
				&& (customFilter.getSelection() || !board.isCustom())
				&& (unTestedFilter.getSelection() || board.isTested());
	}

	/**
	 * Defines a custom board with NewBoardDialog, writes it to the custom boards folder and
	 * selects it
	 */
	private void newCustomBoard() {
		NewBoardDialog dialog = new NewBoardDialog(getShell(), doPresentObsoleteTargets, true, project);
		if (dialog.open() && dialog.getBoard() != null) {
			Board board = new CustomBoardGenerator(dialog.getBoard(), MCUIdeProjectTargetPartsManager.BoardUsageType.NEW_PRJ_SETUP).addCustomBoardToDb();
			// select reads the top family of the board's MCU, so a board without an MCU is not
			// selected.
			if (board != null && board.getMcu() != null) {
				boardChoice.select(board);
			}
		}
	}

	/**
	 * Removes the selected custom board from the database, its files included
	 */
	private void removeCustomBoard() {
		Board board = selectedBoard;
		if (board != null && board.isCustom()) {
			MCUIdeResources.getInstance().removeBoardFromSupportedBoardSet(board);
			// Rebuilds the list so the removed board disappears and the selection, info table and
			// remove button follow.
			boardChoice.doOnFamilyUpdate();
			MessageDialog.openInformation(getShell(), UiMessages.TargetSelection_Composite_RemoveCustomBoard_InfoTitle_Label,
					UiMessages.TargetSelection_Composite_RemoveCustomBoard_InfoMessage_Text);
		}
	}

	/**
	 * @return the chosen board, a generic board on the MCU of the MCU tab, or null
	 */
	public Board getBoard() {
		if (tabFolder.getSelectionIndex() == 0) {
			return selectedBoard;
		} else if (selectedMcu != null) {
			// The generic board carries only the MCU id, and a new one is built on each call.
			Board board = new Board();
			board.setMcuId(selectedMcu.getId());
			return board;
		}
		return null;
	}

	private void targetChanged() {
		// Returns while the constructor has not yet created infoTable, so callbacks raised while
		// the tabs are built update nothing.
		if (infoTable == null)
			return;
		infoTable.setMcu(getBoard());
		// The info table content changes size, so the whole tree is laid out again.
		layout(true, true);
		removeCustomBoard.setEnabled(selectedBoard != null && selectedBoard.isCustom());
		listener.run();
	}

	/**
	 * The series combo and the board combo of the board tab
	 */
	private class BoardChoice extends TargetChoiceControlAbstract<Board> {

		BoardChoice(Composite parent) {
			super(parent);
			setLayout(new GridLayout());
			setFamilySet(MCUIdeResources.getInstance().getSupportedShowFamilySet(doPresentObsoleteTargets));
		}

		@Override
		protected void doOnFamilyUpdate() {
			Set<Board> boardSet = new HashSet<>();
			for (Board b : MCUIdeResources.getInstance().getSupportedBoardSet(doPresentObsoleteTargets)) {
				// Boards without an MCU are never offered. With no series selected no board
				// matches, so the list is empty.
				if (b.getMcu() != null && b.getMcu().getTopFamily().equals(getFamilySelection()) && isShown(b)) {
					boardSet.add(b);
				}
			}
			setTargetSet(boardSet);
			doOnTargetUpdate();
		}

		@Override
		protected void doOnTargetUpdate() {
			selectedBoard = getTargetSelection();
			targetChanged();
		}

		void select(Board board) {
			setFamilySet(MCUIdeResources.getInstance().getSupportedShowFamilySet(doPresentObsoleteTargets));
			for (Family family : getFamilySet()) {
				if (family.equals(board.getMcu().getTopFamily())) {
					setFamilySelection(family);
				}
			}
			// The board is selected only if the current list holds it, so a board hidden by a
			// filter stays unselected.
			if (getTargetSet().contains(board)) {
				setTargetSelection(board);
			}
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
			setFamilySet(MCUIdeResources.getInstance().getSupportedShowFamilySet(doPresentObsoleteTargets));
		}

		@Override
		protected void doOnFamilyUpdate() {
			filter.filterMcus();
		}

		@Override
		protected void doOnTargetUpdate() {
			selectedMcu = getTargetSelection();
			targetChanged();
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
				// filter is still null while the McuFilter constructor runs, because the field is
				// assigned only after it returns. Updates raised by initialize are skipped.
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
					// Every child of a family is cast to Mcu, so a child of any other kind throws
					// ClassCastException.
					for (ITargetPart mcu : family.getChildren(doPresentObsoleteTargets)) {
						mcuSet.add((Mcu) mcu);
					}
				}
				// The name filter narrows the MCUs of the series, and then the selection is
				// re-read.
				setTargetSet(getFilteredMcuSet(mcuSet));
				doOnTargetUpdate();
			}
		}
	}
}
