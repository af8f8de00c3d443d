package fr.ac6.mcu.ide.utils.ui.fieldeditors;

import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.jface.preference.PathEditor;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A path list editor that can refuse an empty list or duplicated paths. It is invalid, shows its
 * error message on the page and tells its listener through {@link #IS_VALID} while the list breaks
 * one of those rules.
 */
public class CheckedPathEditor extends PathEditor {

	/**
	 * Both rules start allowed, so without the setters the editor is always valid.
	 */
	private boolean emptyListAllowed = true;
	private boolean duplicatedItemsListAllowed = true;
	private String errorMessage;
	private boolean valid = true;

	public CheckedPathEditor(String name, String labelText, String dirChooserLabelText, Composite parent) {
		super(name, labelText, dirChooserLabelText, parent);
	}

	public void setEmptyListAllowed(boolean allowed) {
		emptyListAllowed = allowed;
	}

	public void setDuplicatedItemsListAllowed(boolean allowed) {
		duplicatedItemsListAllowed = allowed;
	}

	public void setErrorMessage(String message) {
		errorMessage = message;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	/**
	 * Checks the list against the rules and tells the listener when the validity changed
	 */
	public void refreshState() {
		boolean oldValid = valid;
		String[] items = getListItems();
		// A duplicate shrinks the set: {"a","b","a"} gives 2 against 3. The comparison is exact,
		// so paths differing only in case are distinct.
		valid = (emptyListAllowed || items.length > 0) && (duplicatedItemsListAllowed || new HashSet<String>(Arrays.asList(items)).size() == items.length);
		if (valid)
			clearErrorMessage();
		else
			showErrorMessage(errorMessage);
		// Fired only on a change, so refreshing an invalid list again sends nothing.
		if (oldValid != valid)
			fireStateChanged(IS_VALID, oldValid, valid);
	}

	@Override
	protected void selectionChanged() {
		super.selectionChanged();
		refreshState();
	}

	@Override
	protected void doLoad() {
		super.doLoad();
		refreshState();
	}

	@Override
	protected void doLoadDefault() {
		super.doLoadDefault();
		refreshState();
	}

	@Override
	public Button getRemoveButton() {
		// Overridden only to make the button public.
		return super.getRemoveButton();
	}

	public void addSelectionListener(SelectionListener listener) {
		getList().addSelectionListener(listener);
	}

	public String[] getListItems() {
		return getList().getItems();
	}

	public void removeAllListItems() {
		getList().removeAll();
		// Neither this nor add calls refreshState, so validity stays as it was until refreshState
		// runs.
		setPresentsDefaultValue(false);
	}

	public void add(String item) {
		getList().add(item);
		setPresentsDefaultValue(false);
	}

	public int getListItemsSelectionCount() {
		return getList().getSelectionCount();
	}

	public String[] getSelection() {
		return getList().getSelection();
	}

	public int getListSelectionIndex() {
		return getList().getSelectionIndex();
	}
}
