// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.make.internal.core.scannerconfig;

import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * The persistent state of the discovered information: the stand-in discovers nothing, so there
 * is nothing to keep.
 */
public class DiscoveredScannerInfoStore {
	private static final DiscoveredScannerInfoStore INSTANCE = new DiscoveredScannerInfoStore();

	public static DiscoveredScannerInfoStore getInstance() {
		return INSTANCE;
	}

	public void saveDiscoveredScannerInfoToState(IProject project, InfoContext context, DiscoveredPathInfo info)
			throws CoreException {
	}
}
