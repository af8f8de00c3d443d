// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.build.core.scannerconfig;

import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;

/**
 * The scanner discovery context of a configuration.
 */
public record CfgInfoContext(IConfiguration configuration) {
	public InfoContext toInfoContext() {
		return new InfoContext((IProject) configuration.getManagedProject().getOwner(), configuration.getId());
	}
}
