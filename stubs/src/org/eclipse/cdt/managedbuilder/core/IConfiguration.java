// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.buildproperties.IBuildPropertyValue;

/**
 * A build configuration (Debug, Release...) of a project type or of a project.
 */
public interface IConfiguration extends IBuildObject {
	void setName(String name);

	/** The extension configuration this one was created from, or null for an extension configuration. */
	IConfiguration getParent();

	IManagedProject getManagedProject();

	IToolChain getToolChain();

	ITool[] getTools();

	IBuilder getBuilder();

	String getArtifactName();

	void setArtifactName(String name);

	String getArtifactExtension();

	void setArtifactExtension(String extension);

	IBuildPropertyValue getBuildArtefactType();

	IBuildObjectProperties getBuildProperties();
}
