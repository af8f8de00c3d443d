package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;

import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Describes this IDE to the project importer client, which lists it when several IDEs answer.
 */
public class MCUInstanceDescription implements IMCURmiIntanceDescription {
	@Override
	public String getWorkspaceLocation() {
		// Absolute path of the workspace root in the host's form, for example with backslashes on
		// Windows.
		return ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
	}
}
