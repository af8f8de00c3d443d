// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.ui.wizards;

/**
 * The data of a contributed wizard page: the tool chains it is shown for.
 */
public class MBSCustomPageData {
	private final ToolchainData[] toolchains;

	public MBSCustomPageData(ToolchainData[] toolchains) {
		this.toolchains = toolchains;
	}

	public ToolchainData[] getToolchains() {
		return toolchains;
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
