// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.make.core.scannerconfig;

import org.eclipse.core.resources.IProject;

/**
 * A scanner discovery context: a project and a configuration id.
 */
public record InfoContext(IProject project, String instanceId) {
}
