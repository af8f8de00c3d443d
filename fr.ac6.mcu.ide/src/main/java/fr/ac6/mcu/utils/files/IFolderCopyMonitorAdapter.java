package fr.ac6.mcu.utils.files;

import java.io.File;

/**
 * Follows a folder copy made by {@link FileUtils#copyContentFolderInto(File, File, IFolderCopyMonitorAdapter)}.
 */
public interface IFolderCopyMonitorAdapter {

	/**
	 * Called once before copying, with the source folder and the number of files it holds.
	 */
	public void startTask(File sourceDirectory, long sourceFileCount);

	/**
	 * Called after each file copied.
	 */
	public void worked();

	/**
	 * Asked before each entry; true stops the copy.
	 */
	public boolean isCanceled();

	/**
	 * Called once when the copy ends, cancelled or not.
	 */
	public void endTask();
}
