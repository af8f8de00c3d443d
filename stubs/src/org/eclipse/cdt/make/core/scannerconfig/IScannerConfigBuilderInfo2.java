// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.make.core.scannerconfig;

import org.eclipse.core.runtime.CoreException;

/**
 * Scanner discovery settings: automatic discovery and the run command of each provider.
 */
public interface IScannerConfigBuilderInfo2 {
	void setAutoDiscoveryEnabled(boolean enable);

	String getProviderRunCommand(String providerId);

	void setProviderRunCommand(String providerId, String command);

	String getSelectedProfileId();

	void save() throws CoreException;
}
