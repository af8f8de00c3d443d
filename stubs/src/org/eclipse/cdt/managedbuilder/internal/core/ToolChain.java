// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A tool chain read from a toolChain element: its options and tools.
 */
public class ToolChain extends HoldsOptions implements IToolChain {
	final List<Tool> tools = new ArrayList<>();

	public ToolChain(IConfigurationElement element) {
		super(element);
		for (IConfigurationElement e : element.getChildren("tool"))
			tools.add(new Tool(e));
	}

	ToolChain(ToolChain from) {
		super(from);
		for (Tool t : from.tools)
			tools.add(new Tool(t));
	}

	public ITool[] getTools() {
		return tools.toArray(new ITool[0]);
	}
}
