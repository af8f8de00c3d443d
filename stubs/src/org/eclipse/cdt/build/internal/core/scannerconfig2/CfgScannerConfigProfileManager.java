// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.build.internal.core.scannerconfig2;

import java.util.Map;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.cdt.build.core.scannerconfig.ICfgScannerConfigBuilderInfo2Set;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/**
 * The scanner discovery settings of the configurations: one context per configuration, whose
 * settings the configuration keeps.
 */
public class CfgScannerConfigProfileManager {
	public static ICfgScannerConfigBuilderInfo2Set getCfgScannerConfigBuildInfo(IConfiguration cfg) {
		return () -> Map.of(new CfgInfoContext(cfg), (IScannerConfigBuilderInfo2) cfg);
	}
}
