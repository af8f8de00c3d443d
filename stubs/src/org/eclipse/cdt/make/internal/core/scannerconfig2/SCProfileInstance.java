// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.make.internal.core.scannerconfig2;

import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollector;

/**
 * A scanner discovery profile of a context; the stand-in has no collector.
 */
public class SCProfileInstance {
	public IScannerInfoCollector getScannerInfoCollector() {
		return null;
	}
}
