// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A tool chain or tool with the options of its element.
 */
public abstract class HoldsOptions implements IHoldsOptions {
	private final String id;
	private final String name;
	final List<Option> options = new ArrayList<>();

	HoldsOptions(IConfigurationElement element) {
		id = element.getAttribute("id");
		name = element.getAttribute("name");
		for (IConfigurationElement e : element.getChildren("option"))
			options.add(new Option(e));
	}

	HoldsOptions(HoldsOptions from) {
		id = from.id;
		name = from.name;
		for (Option o : from.options)
			options.add(new Option(o));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public IOption[] getOptions() {
		return options.toArray(new IOption[0]);
	}

	public IOption getOptionById(String id) {
		for (Option o : options)
			if (o.getId().equals(id))
				return o;
		return null;
	}

	/**
	 * Only an option whose own id equals the given one is found, because getBaseId returns the id
	 * in this stub; CDT also finds options derived from that id.
	 */
	public IOption getOptionBySuperClassId(String id) {
		for (Option o : options)
			if (o.getBaseId().equals(id))
				return o;
		return null;
	}
}
