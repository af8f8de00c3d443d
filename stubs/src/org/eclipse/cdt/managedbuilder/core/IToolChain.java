// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

/**
 * A tool chain: its own options and its tools.
 */
public interface IToolChain extends IHoldsOptions {
	ITool[] getTools();
}
