// Stands in for CDT: the ${workspace_loc} variable that CDT's build variables use.
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

/**
 * ${workspace_loc}: the workspace folder; ${workspace_loc:/path}: the file system location of the
 * workspace resource of that full path.
 */
public class WorkspaceLocationResolver implements IDynamicVariableResolver {
	public String resolveValue(IDynamicVariable variable, String argument) throws CoreException {
		IResource resource = argument == null ? ResourcesPlugin.getWorkspace().getRoot()
				: ResourcesPlugin.getWorkspace().getRoot().findMember(argument);
		if (resource == null || resource.getLocation() == null)
			throw new CoreException(Status.error("No resource " + argument + " in the workspace"));
		return resource.getLocation().toOSString();
	}
}
