/*
 * Serves firmware archives from an in-process HTTP server on a loopback port and points the target
 * database at it through a system property and a generated target definitions file. The HAL
 * firmware installer then runs against a temporary repository for each test. Static setup builds a
 * release zip and a patch zip, a body that is not a zip and a large body at the server path
 * itself. It computes the digests and writes boards whose firmware entries name these files. Each
 * install test installs by board id and checks the return code and what is left in the repository.
 * setServer must run before boards are looked up, since the database reads the server list when it
 * is rebuilt.
 */
package fr.ac6.mcu.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinder;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinderFactory;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstaller;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstaller.ReturnCode;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstallerFactory;
import fr.ac6.mcu.ide.utils.firmware.installer.IFirmwareInstallerMonitorAdapter;
import fr.ac6.mcu.ide.utils.firmware.remotechecker.FirmwareRemoteRepositoryChecker;
import fr.ac6.mcu.ide.utils.firmware.remotechecker.FirmwareRemoteRepositoryCheckerMonitorAdapter;

/**
 * Firmware install from a loopback HTTP server named by the test servers setting, then lookup.
 */
public class FirmwareInstallTest {

	/**
	 * Top folder inside both archives; the release and the patch unpack into the same ROOT, so the
	 * firmware directory found is repository/ROOT.
	 */
	private static final String ROOT = "FW_T_V1.0.0";
	/**
	 * Maps request path to response body; the server handler and md5 both read it, so the digests
	 * can only be computed after the entries are put.
	 */
	private static final Map<String, byte[]> files = new HashMap<>();
	private static HttpServer server;
	private static Path definitions;
	/**
	 * A new temporary repository for each test, so each install starts from an empty folder.
	 */
	@TempDir
	Path repository;

	@BeforeAll
	static void serve() throws Exception {
		files.put("/fw/T_V100.zip", zip(ROOT + "/Drivers/a.c", "base"));
		files.put("/fw/T_V101.zip", zip(ROOT + "/Drivers/b.c", "patch"));
		files.put("/fw/bad.zip", "not a zip".getBytes());
		files.put("/fw", new byte[200000]);
		// Port 0 takes a free port, read back in pointAtServer; a backlog of 0 takes the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Unknown paths get 404 with no body (length -1); known ones get 200 with their exact
			// length; closing the exchange ends the response.
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The template takes the archive name, its MD5 and extra elements. Board ok adds the patch
		// with its digest, board md5 gets a digest that must not match, and board badzip gets the
		// true digest of a body that is not a zip.
		String firmware = "<firmware type=\"hal\"><name>FW.T.1.0.0</name><url>%s</url><urlMd5>%s</urlMd5>%s</firmware>";
		String xml = "<targetDefinitions><family id=\"tf\"><name>TF</name></family>"
				+ "<mcu id=\"tm\"><name>TM</name><familyId>tf</familyId><core>ARM Cortex-M4</core></mcu>"
				+ board("ok", String.format(firmware, "T_V100.zip", md5("/fw/T_V100.zip"), "<patch>T_V101.zip</patch><patchMd5>" + md5("/fw/T_V101.zip") + "</patchMd5>"))
				+ board("md5", String.format(firmware, "T_V100.zip", "0123456789abcdef0123456789abcdef", ""))
				+ board("badzip", String.format(firmware, "bad.zip", md5("/fw/bad.zip"), ""))
				+ "</targetDefinitions>";
		// The definitions file lives outside the repository and is deleted in stop.
		definitions = Files.createTempFile("targets", ".xml");
		Files.writeString(definitions, xml);
	}

	@BeforeEach
	void pointAtServer() {
		// Each test starts pointed at the live server, so the port change in unreachableServer
		// reaches no other test.
		setServer("http://127.0.0.1:" + server.getAddress().getPort() + "/fw");
	}

	@AfterAll
	static void stop() throws IOException {
		// Undoes the property and the definitions file override after stopping the server at once,
		// so later test classes see the usual target database.
		server.stop(0);
		System.clearProperty(MCUIdePlugin.TEST_SERVERS_URL_PROPERTY);
		MCUIdeResources.setTestOrientedSupportedTargetsBoardDefFile(null);
		Files.delete(definitions);
	}

	@Test
	public void installsReleaseAndPatchThenFindsThem() throws IOException {
		// After the release and the patch are installed, both files must sit under ROOT, and the
		// release's partial download file must be gone.
		assertEquals(ReturnCode.SUCCESS, install("ok"));
		assertTrue(Files.isRegularFile(repository.resolve(ROOT + "/Drivers/a.c")));
		assertTrue(Files.isRegularFile(repository.resolve(ROOT + "/Drivers/b.c")));
		assertFalse(Files.exists(repository.resolve("T_V100.zip.part")));
		FirmwareFinder finder = FirmwareFinderFactory.createFirmwareFinder(Firmware.Type.HAL_LIB);
		finder.setTarget(board("ok"));
		// the firmware is in the second search path: each path is walked
		Path empty = Files.createTempDirectory("empty");
		finder.setSearchPath(new String[] { empty.toString(), repository.toString() });
		// getLocalDirectory must return the firmware root inside the repository, not the
		// repository itself.
		assertEquals(repository.resolve(ROOT), finder.getLocalDirectory(null));
		Files.delete(empty);
	}

	@Test
	public void wrongMd5IsRefusedAndRemoved() throws IOException {
		// A digest mismatch is reported as an incorrect file, and nothing, not even the downloaded
		// archive, may remain in the repository.
		assertEquals(ReturnCode.ERROR__UNZIP_INCORRECT_FILE, install("md5"));
		try (var list = Files.list(repository)) {
			assertEquals(0, list.count());
		}
	}

	@Test
	public void badZip() {
		assertEquals(ReturnCode.ERROR__UNZIP_ISSUE, install("badzip"));
	}

	@Test
	public void unreachableServer() throws IOException {
		// Binding port 0 and then closing the socket yields a port with nothing listening, so the
		// download fails when it connects.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		setServer("http://127.0.0.1:" + port + "/fw");
		assertEquals(ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_CONNECTION_ISSUE, install("ok"));
	}

	@Test
	public void connectionTestReachesTheServerAndMeasuresSpeed() throws InterruptedException {
		FirmwareRemoteRepositoryChecker checker = new FirmwareRemoteRepositoryChecker();
		// The latch waits up to 30 seconds for the end of the performance test, so status and
		// speeds are read only once the check has finished.
		CountDownLatch done = new CountDownLatch(1);
		checker.doCheck(new FirmwareRemoteRepositoryCheckerMonitorAdapter() {
			public void startPingTask(int serverCount) {}
			public void workedPingTask() {}
			public void endPingTask() {}
			public void startPerformanceTestTask(long sourceFileSize) {}
			public void workedPerformanceTestTask(long byteCount) {}
			public void endPerformanceTestTask() { done.countDown(); }
			public boolean isCanceled() { return false; }
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		assertEquals(Boolean.TRUE, checker.getStatus());
		assertTrue(checker.getAverageSpeed() > 0 && checker.getMaxSpeed() >= checker.getAverageSpeed());
	}

	/**
	 * A new installer per call, with the test repository as both the search path and the download
	 * target.
	 */
	private ReturnCode install(String boardId) {
		FirmwareInstaller installer = new FirmwareInstallerFactory().getFirmwareInstaller(Firmware.Type.HAL_LIB);
		installer.setTarget(board(boardId));
		installer.setSearchPath(List.of(repository.toString()));
		installer.setFirmwareRepositoryPath(repository);
		return installer.install(new Monitor());
	}

	/** The server list is read when the target database is built: rebuild it */
	private static void setServer(String url) {
		// The property must be set before the definitions file is reset, because resetting the
		// file rebuilds the database, which then reads the server list.
		System.setProperty(MCUIdePlugin.TEST_SERVERS_URL_PROPERTY, url);
		MCUIdeResources.setTestOrientedSupportedTargetsBoardDefFile(definitions.toFile());
	}

	private static Board board(String id) {
		// The lookup key is the upper-cased id, the same string the XML writer puts in the board's
		// name element; for example, "ok" looks up OK.
		return MCUIdeResources.getInstance().getBoardFromDb(id.toUpperCase());
	}

	private static String board(String id, String firmware) {
		return "<board id=\"" + id + "\"><name>" + id.toUpperCase() + "</name><mcuId>tm</mcuId><firmwares>" + firmware + "</firmwares></board>";
	}

	/**
	 * Builds an in-memory zip with one entry; closing the stream writes the zip's directory before
	 * the bytes are read.
	 */
	private static byte[] zip(String entry, String content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private static String md5(String path) throws Exception {
		// Treats the digest as an unsigned BigInteger and pads it to 32 hex digits, so a leading
		// zero byte is kept.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(files.get(path))));
	}

	/**
	 * Ignores every progress event and never cancels, so each install runs to completion or to an
	 * error.
	 */
	private static class Monitor implements IFirmwareInstallerMonitorAdapter {
		public void startFirmwareLocalZipFinderTask(FirmwarePartNature partNature) {}
		public void endFirmwareLocalZipFinderTask(FirmwarePartNature partNature) {}
		public void startFirmwareDownloadTask(FirmwarePartNature partNature, long sourceFileSize) {}
		public void workedFirmwareDownloadTask(FirmwarePartNature partNature, long byteCount, long totalByteCount, long speed) {}
		public void endFirmwareDownloadTask(FirmwarePartNature partNature) {}
		public void startFirmwareUnZipTask(FirmwarePartNature partNature, long totalFileCount) {}
		public void workedFirmwareUnZipTask(FirmwarePartNature partNature, long extractedFileCount, long totalFileCount) {}
		public void endFirmwareUnZipTask(FirmwarePartNature partNature) {}
		public void startPostInstallCleanUpTask() {}
		public void endPostInstallCleanUpTask() {}
		public boolean isCanceled() { return false; }
	}
}
