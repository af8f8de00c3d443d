// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.make.core.scannerconfig;

/**
 * Collects the discovered scanner information.
 */
public interface IScannerInfoCollector {
}
