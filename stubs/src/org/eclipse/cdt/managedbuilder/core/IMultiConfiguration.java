// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

/**
 * Several configurations edited as one.
 */
public interface IMultiConfiguration extends IConfiguration {
	void setParallelDef(boolean parallel);

	void setParallelNumber(int num);
}
