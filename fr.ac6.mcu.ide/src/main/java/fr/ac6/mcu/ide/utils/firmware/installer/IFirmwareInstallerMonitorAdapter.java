package fr.ac6.mcu.ide.utils.firmware.installer;

/**
 * Progress and cancel callbacks of a firmware install. Each part of the firmware (the release,
 * then its patch) is looked for among the local zips, downloaded when missing, then unzipped.
 */
public interface IFirmwareInstallerMonitorAdapter {

	/**
	 * The part of the firmware a task works on.
	 */
	public enum FirmwarePartNature {
		BASE, PATCH
	}

	/**
	 * Called once per part, before its local search, even when a download follows.
	 */
	public void startFirmwareLocalZipFinderTask(FirmwarePartNature partNature);

	public void endFirmwareLocalZipFinderTask(FirmwarePartNature partNature);

	/**
	 * @param sourceFileSize the size announced by the server, or -1 when unknown
	 */
	public void startFirmwareDownloadTask(FirmwarePartNature partNature, long sourceFileSize);

	/**
	 * @param byteCount bytes received so far
	 * @param speed average speed so far, in bytes per second
	 */
	public void workedFirmwareDownloadTask(FirmwarePartNature partNature, long byteCount, long totalByteCount, long speed);

	public void endFirmwareDownloadTask(FirmwarePartNature partNature);

	/**
	 * totalFileCount counts every zip entry, directories included.
	 */
	public void startFirmwareUnZipTask(FirmwarePartNature partNature, long totalFileCount);

	public void workedFirmwareUnZipTask(FirmwarePartNature partNature, long extractedFileCount, long totalFileCount);

	public void endFirmwareUnZipTask(FirmwarePartNature partNature);

	/**
	 * Called once per install, after every part, whatever the outcome.
	 */
	public void startPostInstallCleanUpTask();

	public void endPostInstallCleanUpTask();

	/**
	 * Polled throughout. Once true, the install stops at its next check, removes the files it
	 * downloaded and returns FAIL.
	 */
	public boolean isCanceled();
}
