// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.jface.wizard.WizardPage;

/**
 * The configurations page of the New C Project wizard.
 */
public class CDTConfigWizardPage extends WizardPage {
	private CfgHolder[] items = new CfgHolder[0];

	public CDTConfigWizardPage() {
		super("CDTConfigWizardPage");
	}

	public void createControl(Composite parent) {
		setControl(new Composite(parent, SWT.NONE));
	}

	/**
	 * The configurations of the page (all of them, or the checked ones).
	 */
	public CfgHolder[] getCfgItems(boolean onlyChecked) {
		return items;
	}
}
