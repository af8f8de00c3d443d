// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.build.internal.core.scannerconfig;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.core.resources.IProject;

/**
 * The discovered paths of the configurations: the stand-in discovers none, so none to remove.
 */
public class CfgDiscoveredPathManager {
	private static final CfgDiscoveredPathManager INSTANCE = new CfgDiscoveredPathManager();

	public static CfgDiscoveredPathManager getInstance() {
		return INSTANCE;
	}

	public void removeDiscoveredInfo(IProject project, CfgInfoContext context) {
	}
}
