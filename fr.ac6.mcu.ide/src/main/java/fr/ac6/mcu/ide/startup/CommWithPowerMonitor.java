/*
 * At workbench startup, creates a PowerMonitorServer and starts it, but only when
 * MCUUtilsActivator.isMonitorSocketRuntime() returns true.
 */
package fr.ac6.mcu.ide.startup;

import fr.ac6.mcu.utils.MCUUtilsActivator;

import org.eclipse.ui.IStartup;

public class CommWithPowerMonitor implements IStartup {

	@Override
	public void earlyStartup() {

		if (MCUUtilsActivator.isMonitorSocketRuntime()) {
			PowerMonitorServer server = new PowerMonitorServer();
			server.start();
		}

	}

}
