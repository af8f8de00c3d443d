package fr.ac6.mcu.utils.download;

/**
 * Texts for byte counts and transfer rates shown in progress monitors and labels.
 */
public class DownloadUtils {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	private DownloadUtils() {
	}

	/**
	 * Returns the size in the largest unit (steps of 1024) that keeps it at 1 or more, for example
	 * "512 B" or "1.5 MB".
	 */
	public static String getReadableSize(double bytes) {
		int unit = 0;
		// 1,572,864 gives 1536 KB, then 1.5 MB. Values past 1024 TB stay in TB.
		while (bytes >= 1024 && unit < UNITS.length - 1) {
			bytes /= 1024;
			unit++;
		}
		// Formatted in the default locale, so the decimal mark may be a comma.
		return unit == 0 ? String.format("%.0f B", bytes) : String.format("%.1f %s", bytes, UNITS[unit]); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns a rate given in bytes per second, for example "1.5 MB/s".
	 */
	public static String getReadableSpeed(double bytesPerSecond) {
		return getReadableSize(bytesPerSecond) + "/s"; //$NON-NLS-1$
	}
}
