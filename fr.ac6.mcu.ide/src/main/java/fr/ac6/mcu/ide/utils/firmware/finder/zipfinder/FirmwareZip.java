package fr.ac6.mcu.ide.utils.firmware.finder.zipfinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipFile;

/**
 * A firmware zip file on disk.
 */
public class FirmwareZip {

	/**
	 * What the zip holds: the name of the directory its entries unpack to.
	 */
	public static class ZipDescription {

		private final String rootDirectoryName;

		private ZipDescription(String rootDirectoryName) {
			this.rootDirectoryName = rootDirectoryName;
		}

		/**
		 * The first path segment of the first entry, or null when the zip is empty or unreadable.
		 */
		public String getRootDirectoryName() {
			return rootDirectoryName;
		}
	}

	private final Path path;

	public FirmwareZip(Path path) {
		this.path = path;
	}

	public Path getPath() {
		return path;
	}

	public ZipDescription getZipDescription() {
		// Only the first listed entry is read; the zip is taken to unpack under that entry's top
		// segment.
		try (ZipFile zip = new ZipFile(path.toFile())) {
			if (zip.size() > 0) {
				String name = zip.entries().nextElement().getName();
				// "FW_X/Drivers/a.c" gives "FW_X"; a first entry with no slash is used whole.
				return new ZipDescription(name.contains("/") ? name.substring(0, name.indexOf('/')) : name); //$NON-NLS-1$
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new ZipDescription(null);
	}

	/**
	 * True when the file's MD5 is the given one (hexadecimal, any case), or when none is given.
	 */
	public boolean hasMd5(String md5) throws IOException {
		if (md5 == null || md5.isEmpty())
			return true;
		MessageDigest digest;
		try {
			// Reported as an IOException, like a read failure, so callers handle one exception
			// type.
			digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		try (InputStream in = new DigestInputStream(Files.newInputStream(path), digest)) {
			// Reading the whole stream feeds the digest; the bytes themselves are dropped.
			in.transferTo(OutputStream.nullOutputStream());
		}
		// BigInteger drops leading zero bytes. %032x pads back to 32 hex digits, so a digest
		// starting with 0 still matches.
		return String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(md5.trim()); //$NON-NLS-1$
	}
}
