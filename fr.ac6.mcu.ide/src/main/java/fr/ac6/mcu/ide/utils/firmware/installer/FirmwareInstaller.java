/*
 * Holds one install's state: the target, search paths and repository path, which must all be set
 * before install(). install() checks the repository and firmware description, then calls
 * installPart for the release and, only if that succeeded, for the patch. installPart asks
 * FirmwareZipRepository for each search path in turn; if no zip is found, it calls download for
 * each server into a ".part" file, checks the MD5 and renames it. It then calls unzip. Every file
 * written is recorded in downloadedFiles, which install cleans up last. A cancel seen at any step
 * turns the result into FAIL.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.ide.utils.firmware.finder.IFirmwareFinderMonitorAdapter;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZip;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZipRepository;
import fr.ac6.mcu.ide.utils.firmware.installer.IFirmwareInstallerMonitorAdapter.FirmwarePartNature;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Installs the firmware of a target into the firmware repository: the release zip, then its patch
 * zip when the firmware has one. A zip already in the search paths (found by name and MD5) is
 * used as is; otherwise it is downloaded from the servers of the target definitions, tried in
 * order, into the repository and checked by MD5. Each zip is then unzipped into the repository.
 */
public class FirmwareInstaller {

	public enum ReturnCode {
		SUCCESS,
		/** Canceled */
		FAIL,
		/**
		 * The repository path was never set or is not a directory.
		 */
		ERROR__FIRMWARE_INPUT_INCORRECT_REPOSITORY_PATH,
		/** The target has no firmware of this type, or it names no release */
		ERROR__FIRWARE_INPUT_INCORRECT_DESCRIPTION,
		/**
		 * Moving the downloaded file or writing during unzip failed, or a FileSystemException came
		 * up while downloading.
		 */
		ERROR__FILESYSTEM_ACCESS_ISSUE,
		/** The zip cannot be read */
		ERROR__UNZIP_ISSUE,
		/** The downloaded zip does not have the MD5 of the firmware definition */
		ERROR__UNZIP_INCORRECT_FILE,
		/** No server, or the server does not answer the request with the file */
		ERROR__DOWNLOAD_TASK_START_ISSUE,
		/**
		 * This and the next four are chosen from the exception type by toReturnCode.
		 */
		ERROR__DOWNLOAD_REMOTE_HOST_TIMEOUT_ISSUE,
		ERROR__DOWNLOAD_REMOTE_HOST_UNKOWN_ISSUE,
		ERROR__DOWNLOAD_REMOTE_HOST_URL_ISSUE,
		ERROR__DOWNLOAD_REMOTE_HOST_PROTOCOL_ISSUE,
		ERROR__DOWNLOAD_REMOTE_HOST_CONNECTION_ISSUE
	}

	/**
	 * Milliseconds, applied to connecting and to each read separately.
	 */
	private static final int TIMEOUT = 15000;
	/**
	 * A download keeps this suffix until its MD5 matches, so a partial or wrong file never carries
	 * the zip's own name.
	 */
	private static final String PART_EXTENSION = ".part"; //$NON-NLS-1$

	private final Firmware.Type libType;
	private ITargetPart target;
	private final List<String> searchPathList = new ArrayList<String>();
	private Path repositoryPath;
	/** Files this install wrote that go away unless it succeeds */
	private final List<Path> downloadedFiles = new ArrayList<Path>();

	public FirmwareInstaller(Firmware.Type libType) {
		this.libType = libType;
	}

	public void setTarget(ITargetPart target) {
		this.target = target;
	}

	/**
	 * Sets the folders where zips already there are looked for
	 */
	public void setSearchPath(List<String> searchPathList) {
		// The entries are copied, so later changes to the caller's list do not affect this
		// installer.
		this.searchPathList.clear();
		this.searchPathList.addAll(searchPathList);
	}

	/**
	 * Sets the folder zips are downloaded and unzipped into
	 */
	public void setFirmwareRepositoryPath(Path repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public ReturnCode install(IFirmwareInstallerMonitorAdapter monitor) {
		if (repositoryPath == null || !Files.isDirectory(repositoryPath))
			return ReturnCode.ERROR__FIRMWARE_INPUT_INCORRECT_REPOSITORY_PATH;
		Firmware firmware = FirmwareUtilities.getFirmware(target, libType);
		if (firmware == null || firmware.getReleaseFileName() == null)
			return ReturnCode.ERROR__FIRWARE_INPUT_INCORRECT_DESCRIPTION;
		// Cleared so that a second install on the same object cannot delete files kept by an
		// earlier one.
		downloadedFiles.clear();
		ReturnCode code = installPart(monitor, FirmwarePartNature.BASE, firmware.getRelease(), firmware.getReleaseMd5());
		if (code == ReturnCode.SUCCESS && firmware.getPatchFileName() != null)
			code = installPart(monitor, FirmwarePartNature.PATCH, firmware.getPatch(), firmware.getPatchMd5());
		// A cancel overrides even SUCCESS, so every file this install wrote gets deleted.
		if (monitor.isCanceled())
			code = ReturnCode.FAIL;
		monitor.startPostInstallCleanUpTask();
		for (Path file : downloadedFiles) {
			try {
				// On success only leftover ".part" files go and moved zips stay; on any other code
				// every recorded file goes, even a release zip whose patch later failed. Unzipped
				// files are never recorded, so they stay.
				if (code != ReturnCode.SUCCESS || file.toString().endsWith(PART_EXTENSION))
					Files.deleteIfExists(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		monitor.endPostInstallCleanUpTask();
		return code;
	}

	private ReturnCode installPart(final IFirmwareInstallerMonitorAdapter monitor, FirmwarePartNature nature, String zipName, String md5) {
		monitor.startFirmwareLocalZipFinderTask(nature);
		FirmwareZip zip = null;
		// Only the cancel state is forwarded; installPart reports the local search task itself.
		IFirmwareFinderMonitorAdapter finderMonitor = new IFirmwareFinderMonitorAdapter() {
			public boolean isCanceled() {
				return monitor.isCanceled();
			}
			public void startTask() {
			}
			public void endTask() {
			}
		};
		for (String searchPath : searchPathList) {
			try {
				zip = new FirmwareZipRepository(Paths.get(searchPath), zipName, md5, finderMonitor).getZip(zipName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The first search path holding a matching zip wins; an IOException from one walk is
			// printed and the next path is tried.
			if (zip != null || monitor.isCanceled())
				break;
		}
		monitor.endFirmwareLocalZipFinderTask(nature);
		if (monitor.isCanceled())
			return ReturnCode.FAIL;
		if (zip == null) {
			// Only the last segment of zipName is kept, so the zip lands at the repository root
			// even when zipName holds a subpath used in the URL.
			Path file = repositoryPath.resolve(FileUtils.getFileName(zipName));
			Path part = repositoryPath.resolve(file.getFileName() + PART_EXTENSION);
			// Recorded before downloading, so even a partial file is deleted by cleanup.
			downloadedFiles.add(part);
			// Returned as is when the server list is empty.
			ReturnCode code = ReturnCode.ERROR__DOWNLOAD_TASK_START_ISSUE;
			for (String server : MCUIdeResources.getInstance().getListServers()) {
				// Exactly one "/" separates server and name: a server "s" or "s/" with "z.zip"
				// both give "s/z.zip".
				code = download(monitor, nature, server.endsWith("/") ? server + zipName : server + "/" + zipName, part); //$NON-NLS-1$ //$NON-NLS-2$
				// Each failing server overwrites code, so the error of the last server tried is
				// returned.
				if (code == ReturnCode.SUCCESS || monitor.isCanceled())
					break;
			}
			if (code != ReturnCode.SUCCESS || monitor.isCanceled())
				return code;
			try {
				// A null or empty md5 matches any file, so the check then passes.
				if (!new FirmwareZip(part).hasMd5(md5))
					return ReturnCode.ERROR__UNZIP_INCORRECT_FILE;
				// Overwrites any zip of that name already at the repository root.
				Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
				// Recorded so that a later failure, of unzip or of the patch, deletes it too.
				downloadedFiles.add(file);
			} catch (IOException e) {
				e.printStackTrace();
				return ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
			}
			zip = new FirmwareZip(file);
		}
		return unzip(monitor, nature, zip.getPath());
	}

	/**
	 * Downloads one URL into the file, reporting progress
	 */
	private ReturnCode download(IFirmwareInstallerMonitorAdapter monitor, FirmwarePartNature nature, String url, Path file) {
		InputStream in;
		long size;
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Non-HTTP connections skip this status check. A non-200 answer makes installPart try
			// the next server.
			if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK)
				return ReturnCode.ERROR__DOWNLOAD_TASK_START_ISSUE;
			size = connection.getContentLengthLong();
			in = connection.getInputStream();
		} catch (IOException e) {
			return toReturnCode(e);
		}
		// Started only once a stream is open; the finally below always ends it.
		monitor.startFirmwareDownloadTask(nature, size);
		long start = System.nanoTime();
		long count = 0;
		// The ".part" file is truncated on open, so the next server's download overwrites a failed
		// one.
		try (InputStream input = in; OutputStream out = Files.newOutputStream(file)) {
			byte[] buffer = new byte[65536];
			// A cancel stops before the next read and still returns SUCCESS; the caller checks
			// isCanceled itself.
			for (int n; !monitor.isCanceled() && (n = input.read(buffer)) >= 0;) {
				out.write(buffer, 0, n);
				count += n;
				// Average speed = bytes × 10^9 / elapsed nanoseconds: 3,000,000 bytes after 2 s
				// give 1,500,000 B/s. Math.max avoids division by zero.
				monitor.workedFirmwareDownloadTask(nature, count, size, count * 1000000000L / Math.max(1, System.nanoTime() - start));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return toReturnCode(e);
		} finally {
			monitor.endFirmwareDownloadTask(nature);
		}
		return ReturnCode.SUCCESS;
	}

	/**
	 * The five types checked are distinct, so their order does not matter. Any other IOException
	 * is reported as a connection issue.
	 */
	private static ReturnCode toReturnCode(IOException e) {
		if (e instanceof MalformedURLException)
			return ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_URL_ISSUE;
		if (e instanceof UnknownHostException)
			return ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_UNKOWN_ISSUE;
		if (e instanceof SocketTimeoutException)
			return ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_TIMEOUT_ISSUE;
		if (e instanceof ProtocolException)
			return ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_PROTOCOL_ISSUE;
		if (e instanceof FileSystemException)
			return ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
		return ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_CONNECTION_ISSUE;
	}

	/**
	 * Unzips into the repository, over what is there (a patch overwrites its release's files)
	 */
	private ReturnCode unzip(IFirmwareInstallerMonitorAdapter monitor, FirmwarePartNature nature, Path zipPath) {
		try (ZipFile zip = new ZipFile(zipPath.toFile())) {
			// Counts directory entries as well, so progress advances once per entry.
			long total = zip.size();
			long count = 0;
			monitor.startFirmwareUnZipTask(nature, total);
			try {
				// A cancel leaves a partly unzipped tree and returns SUCCESS; install then turns
				// it into FAIL.
				for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements() && !monitor.isCanceled();) {
					ZipEntry entry = entries.nextElement();
					Path target = repositoryPath.resolve(entry.getName());
					if (entry.isDirectory()) {
						Files.createDirectories(target);
					} else {
						// Parent folders are made for each file too, since a zip need not list its
						// directories.
						Files.createDirectories(target.getParent());
						try (InputStream in = zip.getInputStream(entry)) {
							Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
						}
					}
					monitor.workedFirmwareUnZipTask(nature, ++count, total);
				}
			} finally {
				monitor.endFirmwareUnZipTask(nature);
			}
		} catch (ZipException e) {
			e.printStackTrace();
			return ReturnCode.ERROR__UNZIP_ISSUE;
		} catch (IOException e) {
			e.printStackTrace();
			return ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
		}
		return ReturnCode.SUCCESS;
	}
}
