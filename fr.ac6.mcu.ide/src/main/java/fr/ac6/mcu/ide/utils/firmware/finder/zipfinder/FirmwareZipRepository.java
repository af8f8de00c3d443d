package fr.ac6.mcu.ide.utils.firmware.finder.zipfinder;

import fr.ac6.mcu.ide.utils.firmware.finder.IFirmwareFinderMonitorAdapter;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;

/**
 * A folder tree holding firmware zips. The zip of the given name and MD5 is looked for in the
 * whole tree when the repository is made.
 */
public class FirmwareZipRepository {

	private FirmwareZip zip;

	/**
	 * @param repositoryPath the folder searched
	 * @param zipName the zip searched; only its file name is compared
	 * @param md5 the MD5 the zip must have, or null or empty to match by name only
	 * @param monitor stops the search when canceled; may be null
	 */
	public FirmwareZipRepository(Path repositoryPath, String zipName, String md5, IFirmwareFinderMonitorAdapter monitor) throws IOException {
		// Files are compared with this reduced name, not with zipName as given; getZip reduces the
		// same way.
		final String fileName = FileUtils.getFileName(zipName);
		if (!Files.isDirectory(repositoryPath))
			return;
		Files.walkFileTree(repositoryPath, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// Checked per file, so a cancel takes effect between files. A digest already being
				// computed runs to its end.
				if (monitor != null && monitor.isCanceled())
					return FileVisitResult.TERMINATE;
				// The digest is computed only for files of the right name, since it reads the
				// whole file. An IOException from it ends the walk and leaves the constructor.
				if (file.getFileName().toString().equals(fileName) && new FirmwareZip(file).hasMd5(md5)) {
					zip = new FirmwareZip(file);
					return FileVisitResult.TERMINATE;
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) {
				// Unreadable entries are passed over.
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Returns the zip found with that name, or null.
	 */
	public FirmwareZip getZip(String zipName) {
		// The name is compared again, so asking for another name than the one searched gives null.
		if (zip != null && zip.getPath().getFileName().toString().equals(FileUtils.getFileName(zipName)))
			return zip;
		return null;
	}
}
