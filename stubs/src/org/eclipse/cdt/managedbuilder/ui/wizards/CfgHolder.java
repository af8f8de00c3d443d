// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/**
 * A configuration offered by the configurations page.
 */
public class CfgHolder {
	private final IConfiguration configuration;

	public CfgHolder(IConfiguration configuration) {
		this.configuration = configuration;
	}

	public IConfiguration getConfiguration() {
		return configuration;
	}
}
