// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

/**
 * A project type (executable, static library) with its extension configurations.
 */
public interface IProjectType extends IBuildObject {
}
