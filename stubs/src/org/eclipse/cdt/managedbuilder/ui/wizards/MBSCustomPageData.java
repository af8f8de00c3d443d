// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * The data of a contributed wizard page: its id, the page, its operation and the tool chains it
 * is shown for.
 */
public class MBSCustomPageData {
	private final String id;
	private final IWizardPage page;
	private final Object operation;
	private final ToolchainData[] toolchains;

	/**
	 * @param operation the operation run on Finish (a Runnable or an IRunnableWithProgress), or null
	 * @param toolchainIds the ids of the tool chains the page is shown for (none: always shown)
	 */
	public MBSCustomPageData(String id, IWizardPage page, Object operation, String[] toolchainIds) {
		this.id = id;
		this.page = page;
		this.operation = operation;
		toolchains = new ToolchainData[toolchainIds.length];
		for (int i = 0; i < toolchainIds.length; i++)
			toolchains[i] = new ToolchainData(toolchainIds[i]);
	}

	public IWizardPage getWizardPage() {
		return page;
	}

	public Object getOperation() {
		return operation;
	}

	public ToolchainData[] getToolchains() {
		return toolchains;
	}

	/**
	 * Whether the page is shown for a project with these configurations: it has no tool chain
	 * filter, or one of the configurations uses one of its tool chains.
	 */
	public boolean isPageActive(CfgHolder[] cfgs) {
		if (toolchains.length == 0)
			return true;
		for (CfgHolder cfg : cfgs)
			for (ToolchainData tc : toolchains)
				if (tc.getId().equals(cfg.getConfiguration().getToolChain().getId()))
					return true;
		return false;
	}

	/**
	 * A tool chain a page is shown for.
	 */
	public static class ToolchainData {
		private final String id;

		public ToolchainData(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
