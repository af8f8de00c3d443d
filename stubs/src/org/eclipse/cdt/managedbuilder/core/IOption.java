// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

/**
 * An option of a tool chain or tool, with its value in one configuration.
 */
public interface IOption extends IBuildObject {
	int ENUMERATED = 1;
	int STRING = 2;
	int STRING_LIST = 3;

	/** The id of the extension option this one derives from (its own id for an extension option). */
	String getBaseId();

	int getValueType() throws BuildException;

	/** The value set in this configuration, else the default value. */
	Object getValue();

	Object getDefaultValue();

	String getStringValue() throws BuildException;

	String[] getBasicStringListValue() throws BuildException;

	void setValue(String value) throws BuildException;

	/** The id of the selected enumerated value. */
	String getSelectedEnum() throws BuildException;

	/** The command of the enumerated value of this id. */
	String getEnumCommand(String id) throws BuildException;

	/** The id of the enumerated value whose id, name or command is the given one, or null. */
	String getEnumeratedId(String name) throws BuildException;

	/** The names of the enumerated values. */
	String[] getApplicableValues();
}
