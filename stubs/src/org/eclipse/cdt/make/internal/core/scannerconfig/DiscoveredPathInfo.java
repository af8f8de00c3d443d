// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.make.internal.core.scannerconfig;

import org.eclipse.core.resources.IProject;

/**
 * The discovered paths and symbols of a project (none in the stand-in).
 */
public class DiscoveredPathInfo {
	public DiscoveredPathInfo(IProject project) {
	}
}
