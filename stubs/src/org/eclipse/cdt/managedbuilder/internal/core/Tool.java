// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A tool read from a tool element; a tool with a languageId (compilers, assembler) gives the
 * folders of a configuration a language setting.
 */
public class Tool extends HoldsOptions implements ITool {
	final String languageId;

	Tool(IConfigurationElement element) {
		super(element);
		languageId = element.getAttribute("languageId");
	}

	Tool(Tool from) {
		super(from);
		languageId = from.languageId;
	}
}
