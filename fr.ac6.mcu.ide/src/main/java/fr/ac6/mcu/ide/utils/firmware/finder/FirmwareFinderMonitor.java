package fr.ac6.mcu.ide.utils.firmware.finder;

/**
 * The monitor a finder hands to its search: it forwards to the monitor the application gave the
 * finder, which may be null.
 */
public class FirmwareFinderMonitor implements IFirmwareFinderMonitorAdapter {

	private final FirmwareFinder finder;

	public FirmwareFinderMonitor(FirmwareFinder finder) {
		this.finder = finder;
	}

	@Override
	public boolean isCanceled() {
		// The parent monitor is read on each call, so one set after this monitor is made is still
		// used. With none, the search is never canceled.
		return finder.getParentMonitor() != null && finder.getParentMonitor().isCanceled();
	}

	@Override
	public void startTask() {
		if (finder.getParentMonitor() != null)
			finder.getParentMonitor().startTask();
	}

	@Override
	public void endTask() {
		if (finder.getParentMonitor() != null)
			finder.getParentMonitor().endTask();
	}
}
