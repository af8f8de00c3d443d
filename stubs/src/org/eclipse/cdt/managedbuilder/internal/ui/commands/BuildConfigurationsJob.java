// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.internal.ui.commands;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Builds or cleans the given configurations, one after the other: each is made the default
 * configuration of its project for the time of its clean (if cleanKind is not 0) and build (if
 * buildKind is not 0).
 */
public class BuildConfigurationsJob extends Job {
	private final ICConfigurationDescription[] cfgDescriptions;
	private final int cleanKind;
	private final int buildKind;

	public BuildConfigurationsJob(ICConfigurationDescription[] cfgDescriptions, int cleanKind, int buildKind) {
		super("Building configurations");
		this.cfgDescriptions = cfgDescriptions;
		this.cleanKind = cleanKind;
		this.buildKind = buildKind;
		setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		for (ICConfigurationDescription cfgDes : cfgDescriptions) {
			IConfiguration config = ManagedBuildManager.getConfigurationForDescription(cfgDes);
			IProject project = (IProject) config.getManagedProject().getOwner();
			IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
			String active = info.getDefaultConfiguration().getName();
			info.setDefaultConfiguration(config.getName());
			try {
				if (cleanKind != 0)
					project.build(IncrementalProjectBuilder.CLEAN_BUILD, monitor);
				if (buildKind != 0)
					project.build(buildKind, monitor);
			} catch (CoreException e) {
				return e.getStatus();
			} finally {
				info.setDefaultConfiguration(active);
			}
		}
		return Status.OK_STATUS;
	}
}
