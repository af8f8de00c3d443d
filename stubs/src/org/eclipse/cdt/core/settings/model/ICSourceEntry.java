// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.IPath;

/**
 * A source folder of a configuration (its value is the workspace full path) with its exclusions
 * (paths relative to it).
 */
public interface ICSourceEntry extends ICSettingEntry {
	IPath[] getExclusionPatterns();
}
