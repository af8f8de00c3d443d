/*
 * Provides an abstract SWT composite with two read-only combos: one for the family (series) and
 * one for the target, whose items are boards or MCUs of type T. A selection change in either combo
 * calls an abstract hook, doOnFamilyUpdate or doOnTargetUpdate, leaving subclasses to react, for
 * example by refilling the target list with setTargetSet. Both combos take a Set as input through
 * ArrayContentProvider and sort their items with the elements' own compareTo. An item's label uses
 * getName(true) when it has a marketing status, and an untested target gets a suffix appended.
 */
package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.util.Set;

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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public abstract class TargetChoiceControlAbstract<T extends ITargetObject> extends Composite {

	// --- Widgets of the Target Choice composite

	// Family combo viewer
	private ComboViewer familyCombo;
	// Target (board or mcu) combo viewer
	private ComboViewer targetCombo;
	// Label
	private Label targetLbl;

	public TargetChoiceControlAbstract(Composite parent) {
		super(parent, SWT.NONE);
		// Create target choice control
		createTargetChoiceControl(this);
	}

	// =====================================================================
	// target choice control
	// =====================================================================
	private void createTargetChoiceControl(Composite composite) {

		// Select choice composite
		Composite compositeSelect = new Composite(composite, SWT.NONE);
		// GridLayout
		compositeSelect.setLayout(new GridLayout(3, false));
		// GridData
		GridData compositeSelectGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		// Three columns: each row holds a label plus a combo spanning the remaining two columns.
		compositeSelect.setLayoutData(compositeSelectGridData);

		// Family (series) label
		Label familyLbl = new Label(compositeSelect, SWT.NONE);
		familyLbl.setText(UiMessages.TargetSelection_Composite_Serie_Combo_Label);

		// Family combo viewer
		familyCombo = new ComboViewer(compositeSelect, SWT.BORDER | SWT.READ_ONLY);
		// ArrayContentProvider accepts collections as well as arrays, which is why the Set inputs
		// work.
		familyCombo.setContentProvider(ArrayContentProvider.getInstance());
		familyCombo.setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {

				if (element instanceof Family) {
					Family family = (Family) element;
					// The argument to getName follows whether a marketing status is present.
					if (family.getMarketingStatus() != null) {
						return family.getName(true);
					} else {
						return family.getName(false);
					}
				}
				// Any element that is not a Family gets no label text.
				return null;
			}
		});
		familyCombo.setComparator(new ViewerComparator() {

			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				// The casts assume the input holds only Family objects.
				Family f1 = (Family) e1;
				Family f2 = (Family) e2;
				return f1.compareTo(f2);
			}
		});

		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		familyCombo.getCombo().setLayoutData(layoutData);
		familyCombo.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				doOnFamilyUpdate();
			}
		});

		// Target (board or mcu) label
		targetLbl = new Label(compositeSelect, SWT.NONE);
		targetLbl.setText(UiMessages.TargetSelection_Composite_Target_Combo_Label);

		// Target (board or mcu) combo viewer
		targetCombo = new ComboViewer(compositeSelect, SWT.BORDER | SWT.READ_ONLY);
		targetCombo.setContentProvider(ArrayContentProvider.getInstance());
		targetCombo.setLabelProvider(new LabelProvider() {
			@SuppressWarnings("unchecked")
			@Override
			public String getText(Object element) {
				if (element instanceof ITargetObject) {
					// Only ITargetObject is checked before the unchecked cast; the input set is
					// expected to hold only T.
					T target = (T) element;
					String targetName;
					if (target.getMarketingStatus() != null) {
						targetName = target.getName(true);
					} else {
						targetName = target.getName(false);
					}
					// A target whose isTested is false gets the unsupported-status suffix appended
					// to its name.
					if (!target.isTested()) {
						return targetName + UiMessages.TargetSelection_ComboItem_MarketingStatus_UnSupported_Label;
					} else {
						return targetName;
					}
				}
				return null;
			}
		});
		targetCombo.setComparator(new ViewerComparator() {
			@SuppressWarnings("unchecked")
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				// Sorting relies on T's own compareTo, so the order is whatever the target type
				// defines.
				T b1 = (T) e1;
				T b2 = (T) e2;
				return b1.compareTo(b2);
			}
		});
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		targetCombo.getCombo().setLayoutData(layoutData);
		targetCombo.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				doOnTargetUpdate();
			}
		});

	}

	protected abstract void doOnFamilyUpdate();

	protected void setFamilyChoiceEnabled(boolean isEnabled) {
		familyCombo.getCombo().setEnabled(isEnabled);
	}

	/**
	 * getFirstElement returns null on an empty selection, so this yields null when no family is
	 * chosen.
	 */
	protected Family getFamilySelection() {
		IStructuredSelection selection = (IStructuredSelection) familyCombo.getSelection();
		if (selection != null) {
			return (Family) selection.getFirstElement();
		}
		return null;
	}

	protected void setFamilySet(Set<Family> familySet) {
		familyCombo.setInput(familySet);
	}

	@SuppressWarnings("unchecked")
	protected Set<Family> getFamilySet() {
		// Returns the set last given to setFamilySet, cast back, or null before any input.
		return (Set<Family>) familyCombo.getInput();
	}

	protected void setFamilySelection(Family family) {
		// Selecting programmatically notifies the selection listeners, so doOnFamilyUpdate runs
		// too.
		familyCombo.setSelection(new StructuredSelection(family));
	}

	protected abstract void doOnTargetUpdate();

	@SuppressWarnings("unchecked")
	protected T getTargetSelection() {
		IStructuredSelection selection = (IStructuredSelection) targetCombo.getSelection();
		// The isEmpty check makes the no-selection case return null explicitly.
		if (selection != null && !selection.isEmpty()) {
			return (T) selection.getFirstElement();
		}
		return null;
	}

	protected void setTargetSet(Set<T> targetSet) {
		// The label is chosen from the first element's type: a Board selects the board label,
		// anything else the MCU label. An empty set leaves the label as it was but still empties
		// the combo.
		if (!targetSet.isEmpty()) {
			if (targetSet.iterator().next() instanceof Board) {
				targetLbl.setText(UiMessages.TargetSelection_Composite_Board_Combo_Label);
			} else {
				targetLbl.setText(UiMessages.TargetSelection_Composite_Mcu_Combo_Label);
			}
		}
		targetCombo.setInput(targetSet);
	}

	@SuppressWarnings("unchecked")
	protected Set<T> getTargetSet() {
		// Returns the set last given to setTargetSet, or null before any input.
		return (Set<T>) targetCombo.getInput();
	}

	protected void setTargetSelection(T target) {
		// As with families, this notifies the listeners and so triggers doOnTargetUpdate.
		targetCombo.setSelection(new StructuredSelection(target));
	}
}
