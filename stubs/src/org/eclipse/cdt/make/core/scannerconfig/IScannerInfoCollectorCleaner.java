// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.make.core.scannerconfig;

import org.eclipse.core.resources.IProject;

/**
 * A collector whose data can be cleared.
 */
public interface IScannerInfoCollectorCleaner {
	void deleteAll(IProject project);
}
