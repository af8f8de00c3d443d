// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.make.internal.core.scannerconfig2;

import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.core.resources.IProject;

/**
 * The scanner discovery profiles.
 */
public class ScannerConfigProfileManager {
	private static final ScannerConfigProfileManager INSTANCE = new ScannerConfigProfileManager();

	public static ScannerConfigProfileManager getInstance() {
		return INSTANCE;
	}

	/**
	 * All arguments are ignored here; CDT picks the project's profile by its id.
	 */
	public SCProfileInstance getSCProfileInstance(IProject project, InfoContext context, String profileId) {
		return new SCProfileInstance();
	}
}
