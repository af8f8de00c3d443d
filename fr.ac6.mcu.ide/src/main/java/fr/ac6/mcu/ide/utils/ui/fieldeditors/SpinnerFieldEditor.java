/*
 * Binds an integer preference to an SWT Spinner. The constructor's createControl lets FieldEditor
 * call doFillIntoGrid, which builds the label and spinner. doLoad, doLoadDefault and doStore move
 * the value between spinner and store. setValidRange touches the spinner, so it works only after
 * construction.
 */
package fr.ac6.mcu.ide.utils.ui.fieldeditors;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * An integer preference edited with a spinner, its label indented.
 */
public class SpinnerFieldEditor extends FieldEditor {

	private final int textLimit;
	private final int indent;
	private Spinner spinner;

	/**
	 * @param textLimit the number of characters the spinner takes
	 * @param indent the horizontal indent of the label, in pixels
	 */
	public SpinnerFieldEditor(String name, String labelText, int textLimit, Composite parent, int indent) {
		// Set before createControl, because doFillIntoGrid reads both.
		this.textLimit = textLimit;
		this.indent = indent;
		init(name, labelText);
		createControl(parent);
	}

	public void setValidRange(int min, int max) {
		spinner.setMinimum(min);
		spinner.setMaximum(max);
	}

	/**
	 * The label takes one column and the spinner the rest: 3 columns give the spinner a span of 2.
	 */
	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) spinner.getLayoutData()).horizontalSpan = numColumns - 1;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		Label label = getLabelControl(parent);
		GridData labelData = new GridData();
		labelData.horizontalIndent = indent;
		label.setLayoutData(labelData);
		spinner = new Spinner(parent, SWT.BORDER);
		spinner.setTextLimit(textLimit);
		spinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, numColumns - 1, 1));
		// Any edit marks the value as not the default, so it is stored.
		spinner.addModifyListener(e -> setPresentsDefaultValue(false));
	}

	@Override
	protected void doLoad() {
		// SWT moves a value outside the spinner's range into it, so the range matters before
		// loading.
		spinner.setSelection(getPreferenceStore().getInt(getPreferenceName()));
	}

	@Override
	protected void doLoadDefault() {
		spinner.setSelection(getPreferenceStore().getDefaultInt(getPreferenceName()));
	}

	@Override
	protected void doStore() {
		getPreferenceStore().setValue(getPreferenceName(), spinner.getSelection());
	}

	@Override
	public int getNumberOfControls() {
		// The label and the spinner.
		return 2;
	}

	@Override
	public void setEnabled(boolean enabled, Composite parent) {
		super.setEnabled(enabled, parent);
		// super enables or disables only the label.
		spinner.setEnabled(enabled);
	}
}
