package fr.ac6.mcu.utils.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * File helpers.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Copies the file into a new temporary file, deleted when the VM exits, and returns the copy.
	 */
	public static File createTemporaryFileClone(File source) throws IOException {
		// The suffix keeps the source name, extension included, at the end of the temporary name.
		File clone = File.createTempFile("clone", "_" + source.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		clone.deleteOnExit();
		// createTempFile has already created the empty file, so without REPLACE_EXISTING the copy
		// would throw FileAlreadyExistsException.
		Files.copy(source.toPath(), clone.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return clone;
	}

	/**
	 * Copies what the source folder holds (not the folder itself) into the destination folder,
	 * creating the folders needed and replacing existing files. The monitor is told the file count
	 * first, then each file copied; the copy stops when the monitor is cancelled.
	 */
	public static void copyContentFolderInto(File source, File destination, IFolderCopyMonitorAdapter monitor) throws IOException {
		Path from = source.toPath();
		List<Path> paths;
		// Collected before copying so the file count is known first. The first entry is the source
		// itself, which maps to the destination folder.
		try (Stream<Path> walk = Files.walk(from)) {
			paths = walk.collect(Collectors.toList());
		}
		monitor.startTask(source, paths.stream().filter(Files::isRegularFile).count());
		for (Path path : paths) {
			if (monitor.isCanceled()) {
				break;
			}
			Path target = destination.toPath().resolve(from.relativize(path).toString());
			// Files.walk lists a folder before its contents, so each file's folder exists before
			// the file is copied.
			if (Files.isDirectory(path)) {
				Files.createDirectories(target);
			} else {
				Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				monitor.worked();
			}
		}
		// Also reached after a cancel, but not when an IOException escapes.
		monitor.endTask();
	}

	/**
	 * Deletes every file of the project, in any folder, whose name is the given one.
	 */
	public static void removeFileInProject(IProject project, String fileName) throws CoreException {
		List<IResource> found = new ArrayList<IResource>();
		// Collected during the visit and deleted afterwards, so the tree is not changed while it
		// is visited.
		project.accept(resource -> {
			if (resource.getType() == IResource.FILE && resource.getName().equals(fileName)) {
				found.add(resource);
			}
			return true;
		});
		for (IResource resource : found) {
			// force true deletes even when the workspace is out of sync with the disk.
			resource.delete(true, null);
		}
	}

	/**
	 * Returns the name without its last extension: "board.xml" gives "board". A name whose only
	 * dot is the first character is returned as is.
	 */
	public static String stripExtension(String name) {
		int dot = name.lastIndexOf('.');
		// ".project" and "board" stay as they are, and "a.b.xml" gives "a.b".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * Returns the last segment of a path or URL, after the last '/' or '\'.
	 */
	public static String getFileName(String path) {
		// With no separator the whole string is returned, and a trailing separator gives "".
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}
}
