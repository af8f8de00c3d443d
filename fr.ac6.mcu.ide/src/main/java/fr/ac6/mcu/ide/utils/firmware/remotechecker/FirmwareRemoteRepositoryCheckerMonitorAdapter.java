package fr.ac6.mcu.ide.utils.firmware.remotechecker;

/**
 * Progress and cancel callbacks of a firmware server check: a ping of the servers, then a
 * download measuring the speed. They are called from the checker's thread.
 */
public interface FirmwareRemoteRepositoryCheckerMonitorAdapter {

	/**
	 * workedPingTask is called once per server tried, which is fewer than serverCount when one
	 * answers or the check is canceled.
	 */
	public void startPingTask(int serverCount);

	/**
	 * One more server was tried
	 */
	public void workedPingTask();

	public void endPingTask();

	/**
	 * @param sourceFileSize the size announced by the server, or -1 when unknown
	 */
	public void startPerformanceTestTask(long sourceFileSize);

	/**
	 * @param byteCount bytes received so far
	 */
	public void workedPerformanceTestTask(long byteCount);

	/**
	 * Called last, whether the download ran or not
	 */
	public void endPerformanceTestTask();

	/**
	 * Polled between servers and between reads.
	 */
	public boolean isCanceled();
}
