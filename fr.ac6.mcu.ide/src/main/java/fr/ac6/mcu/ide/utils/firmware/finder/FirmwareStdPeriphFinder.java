package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZip;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZipRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;

/**
 * A class which allows to obtain the local directory of the standard
 * peripheral library for a target object.
 * Provides the firmware root directory in path variable.
 */
public class FirmwareStdPeriphFinder extends FirmwareFinder {
	
	/**
	 * Effectively unbounded depth: the whole tree under a search path is walked.
	 */
	private static final int 			MAX_DEPTH = Integer.MAX_VALUE;
	
	/**
	 * Set by the file visitor when the root directory is found; reset before each search.
	 */
	private Path path;
	
	public FirmwareStdPeriphFinder() {
		super(Firmware.Type.STD_PERIPH_LIB);
	}
    
    @Override
    protected Path find(Firmware firmware) {
		// The release names the zip to look for; without it nothing is searched.
		String firmwareFile = firmware.getRelease();
		String firmwareFileMd5 = firmware.getReleaseMd5();

    	FirmwareZip firmwareZip = null;
		if(firmwareFile==null) return null;
		else{
			// Search paths are tried in order and the first one yielding a zip wins; an
			// IOException only moves on to the next path.
			for(final String searchPath : searchPathList) {
				try {
					firmwareZip = new FirmwareZipRepository(new File(searchPath).toPath(),firmwareFile,firmwareFileMd5,internalMonitor).getZip(firmwareFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(firmwareZip!=null) break;
			}
		}
		if(firmwareZip==null) return null;
		else{
			/*
			 * Firmware zip found
			 * Look for the firmware root directory in each search path in turn
			 */
			path = null;
			for(final String searchPath : searchPathList) {
				final String firmwareRootDirectoryName = firmwareZip.getZipDescription().getRootDirectoryName();
				try {
					Files.walkFileTree(
							new File(searchPath).toPath()
							, 
							EnumSet.of(FileVisitOption.FOLLOW_LINKS),
							MAX_DEPTH,
							new SimpleFileVisitor<Path>() {
								@Override
								public FileVisitResult preVisitDirectory(Path path,
										BasicFileAttributes attrs) throws IOException {
									// Stop walking when the search is canceled
									if (internalMonitor!=null) {
										if (internalMonitor.isCanceled())
											return FileVisitResult.TERMINATE;
									}
									// The first directory whose name matches the zip's root
									// directory name ends the walk and becomes the result.
									if(path.toFile().getName().equals(firmwareRootDirectoryName)) {
										FirmwareStdPeriphFinder.this.path = path;
										return FileVisitResult.TERMINATE;
									}else return FileVisitResult.CONTINUE;
								}
								@Override
								public FileVisitResult visitFileFailed(Path file,
										IOException exc) throws IOException {
									// Unreadable entries are skipped so one failure does not abort
									// the whole walk.
									return FileVisitResult.SKIP_SUBTREE;
								}
							}
							);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(path!=null) return path;
			}
			return null;
		}
    }
}
