/*
 * Builds a modal shell around a TargetSelectionComposite and an OK/Cancel button row, then runs
 * its own event loop until the shell is disposed. The composite's change callback keeps OK enabled
 * only while it reports a board. OK copies that board into the board field and Cancel clears it.
 * Both buttons then dispose the shell, which ends the loop in open(), so the field's value becomes
 * the result.
 */
package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.ui.UiMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog choosing the target of a project: a board, or an MCU (then the generic board of
 * that MCU), with the board kind filters and the custom board buttons of
 * TargetSelectionComposite. open() blocks until the shell is disposed and returns whether a
 * board was chosen; getBoard() then gives it.
 */
public class SelectTargetDialog extends Dialog {

	private final boolean doPresentObsoleteTargets;
	private final IProject project;
	private Shell shell;
	private TargetSelectionComposite targetSelection;
	private Button btnOk;
	private Board board;

	public SelectTargetDialog(Shell parent, boolean doPresentObsoleteTargets, IProject project) {
		super(parent);
		this.doPresentObsoleteTargets = doPresentObsoleteTargets;
		this.project = project;
	}

	public boolean open() {
		Display display = getParent().getDisplay();
		shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(UiMessages.TargetSelection_DialogTitle_Label);
		shell.setImage(MCUIdePlugin.getImageDescriptor("icons/openstm32_icon_16.png").createImage()); //$NON-NLS-1$
		shell.setLayout(new GridLayout());

		new Label(shell, SWT.WRAP).setText(UiMessages.TargetSelection_Dialog_Comment_Text);
		// The composite may report a change while it is being built, before the OK button below
		// exists, so the callback checks btnOk for null first.
		targetSelection = new TargetSelectionComposite(shell, doPresentObsoleteTargets, project, () -> {
			if (btnOk != null)
				btnOk.setEnabled(targetSelection.getBoard() != null);
		});
		targetSelection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite btnComposite = new Composite(shell, SWT.NONE);
		btnComposite.setLayout(new GridLayout(2, true));
		btnComposite.setLayoutData(new GridData(SWT.END, SWT.END, false, false));
		btnOk = new Button(btnComposite, SWT.PUSH);
		btnOk.setText(JFaceResources.getString("ok")); //$NON-NLS-1$
		btnOk.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		// Starts disabled so OK cannot return a null board; the composite's callback enables it
		// once a target is chosen.
		btnOk.setEnabled(false);
		btnOk.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			board = targetSelection.getBoard();
			shell.dispose();
		}));
		Button btnCancel = new Button(btnComposite, SWT.PUSH);
		btnCancel.setText(JFaceResources.getString("cancel")); //$NON-NLS-1$
		btnCancel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		btnCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// Clearing the board makes open() return false even if a board was chosen before
			// Cancel was pressed.
			board = null;
			shell.dispose();
		}));
		shell.setDefaultButton(btnOk);

		shell.pack();
		shell.open();
		// Closing the shell from its title bar also ends this loop without touching board, which
		// then stays null unless an earlier OK set it.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return board != null;
	}

	public Board getBoard() {
		return board;
	}
}
