// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * A wizard page contributed to the New C Project wizard.
 */
public abstract class MBSCustomPage implements IWizardPage {
	protected String pageID;
	protected IWizard wizard;
	private IWizardPage previousPage;

	public String getPageID() {
		return pageID;
	}

	protected abstract boolean isCustomPageComplete();

	public boolean isPageComplete() {
		return isCustomPageComplete();
	}

	public boolean canFlipToNextPage() {
		return isPageComplete() && getNextPage() != null;
	}

	public IWizardPage getNextPage() {
		return wizard == null ? null : wizard.getNextPage(this);
	}

	public IWizardPage getPreviousPage() {
		return previousPage;
	}

	public void setPreviousPage(IWizardPage page) {
		previousPage = page;
	}

	public IWizard getWizard() {
		return wizard;
	}

	public void setWizard(IWizard wizard) {
		this.wizard = wizard;
	}
}
