// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

/**
 * A build object that holds options: a tool chain or a tool.
 */
public interface IHoldsOptions extends IBuildObject {
	IOption[] getOptions();

	/** The option with this id, or null. */
	IOption getOptionById(String id);

	/** The option with this id or derived from the option of this id, or null. */
	IOption getOptionBySuperClassId(String id);
}
