package fr.ac6.mcu.ide.utils.firmware.finder;

/**
 * Progress and cancel callbacks of a firmware search.
 */
public interface IFirmwareFinderMonitorAdapter {

	/**
	 * Polled at each visited entry; true makes the search stop early.
	 */
	public boolean isCanceled();

	public void startTask();

	public void endTask();
}
