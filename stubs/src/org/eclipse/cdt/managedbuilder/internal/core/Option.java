// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * An option read from an option element of the buildDefinitions extension (valueType string,
 * stringList or enumerated, defaultValue, enumeratedOptionValue children with id, name, command
 * and isDefault). Each configuration holds its own copy with its own value.
 */
public class Option implements IOption {
	private final String id;
	private final String name;
	private final int valueType;
	private final Object defaultValue;
	/** id, name, command of each enumerated value */
	private final List<String[]> enums = new ArrayList<>();
	/** the value set in the configuration (String or String[]), null for the default */
	Object value;

	Option(IConfigurationElement element) {
		id = element.getAttribute("id");
		name = element.getAttribute("name");
		String type = element.getAttribute("valueType");
		// Boolean and other types become STRING here; CDT keeps each valueType apart.
		valueType = "enumerated".equals(type) ? ENUMERATED : "stringList".equals(type) ? STRING_LIST : STRING;
		String def = element.getAttribute("defaultValue");
		for (IConfigurationElement e : element.getChildren("enumeratedOptionValue")) {
			String command = e.getAttribute("command");
			enums.add(new String[] { e.getAttribute("id"), e.getAttribute("name"), command == null ? "" : command });
			if (def == null || Boolean.parseBoolean(e.getAttribute("isDefault")))
				def = e.getAttribute("id");
		}
		defaultValue = valueType == STRING_LIST ? new String[0] : def == null ? "" : def;
	}

	Option(Option from) {
		id = from.id;
		name = from.name;
		valueType = from.valueType;
		defaultValue = from.defaultValue;
		enums.addAll(from.enums);
		value = from.value;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBaseId() {
		return id;
	}

	public int getValueType() {
		return valueType;
	}

	public Object getValue() {
		return value != null ? value : defaultValue;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public String getStringValue() throws BuildException {
		if (valueType == STRING_LIST)
			throw new BuildException("Not a string option: " + id);
		return (String) getValue();
	}

	public String[] getBasicStringListValue() throws BuildException {
		if (valueType != STRING_LIST)
			throw new BuildException("Not a string list option: " + id);
		return ((String[]) getValue()).clone();
	}

	public void setValue(String value) throws BuildException {
		if (valueType == STRING_LIST)
			throw new BuildException("Not a string option: " + id);
		this.value = value;
	}

	public void setValue(String[] value) {
		// No type check here; CDT throws BuildException unless the option holds a list.
		this.value = value.clone();
	}

	public String getSelectedEnum() throws BuildException {
		return getStringValue();
	}

	public String getEnumCommand(String id) {
		for (String[] e : enums)
			if (e[0].equals(id))
				return e[2];
		return "";
	}

	/**
	 * Matches ids and commands too; CDT matches names only.
	 */
	public String getEnumeratedId(String name) {
		for (String[] e : enums)
			for (String s : e)
				if (s.equals(name))
					return e[0];
		return null;
	}

	public String[] getApplicableValues() {
		return enums.stream().map(e -> e[1]).toArray(String[]::new);
	}
}
