// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.CoreException;

/**
 * The builder of a configuration.
 */
public interface IBuilder {
	void setManagedBuildOn(boolean on) throws CoreException;

	void setParallelBuildOn(boolean on) throws CoreException;

	/** The number of parallel jobs: -1 for the optimal number. */
	void setParallelizationNum(int num) throws CoreException;
}
