package fr.ac6.mcu.ide.utils.firmware.remotechecker;

import fr.ac6.mcu.ide.MCUIdeResources;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Checks the firmware servers of the target definitions: the servers are tried in order until one
 * answers, then the answer of that server is downloaded to measure the speed.
 */
public class FirmwareRemoteRepositoryChecker {

	/**
	 * In milliseconds, so 15 s, applied both to connecting and to each read.
	 */
	private static final int TIMEOUT = 15000;
	/** The speed is sampled at most this often, in nanoseconds */
	private static final long SAMPLE_PERIOD = 100000000L;

	private Boolean status;
	private long averageSpeed;
	private long maxSpeed;

	/**
	 * Runs the check in a background thread, reporting to the monitor
	 */
	public void doCheck(FirmwareRemoteRepositoryCheckerMonitorAdapter monitor) {
		// A daemon thread, so a check still waiting on a server does not keep the VM from exiting.
		Thread thread = new Thread(() -> check(monitor), "Firmware servers check"); //$NON-NLS-1$
		thread.setDaemon(true);
		thread.start();
	}

	private void check(FirmwareRemoteRepositoryCheckerMonitorAdapter monitor) {
		status = null;
		averageSpeed = 0;
		maxSpeed = 0;
		ArrayList<String> servers = MCUIdeResources.getInstance().getListServers();
		monitor.startPingTask(servers.size());
		String reached = null;
		for (String server : servers) {
			if (monitor.isCanceled())
				break;
			try {
				// Only the answer matters. Any response code counts, even 404, and the connection
				// is dropped at once.
				open(server).disconnect();
				reached = server;
			} catch (IOException e) {
				// not reached, try the next one
			}
			monitor.workedPingTask();
			// The first server that answers ends the ping, and only that one is measured.
			if (reached != null)
				break;
		}
		if (!monitor.isCanceled())
			status = reached != null;
		monitor.endPingTask();
		if (reached != null && !monitor.isCanceled())
			measure(reached, monitor);
		monitor.endPerformanceTestTask();
	}

	/**
	 * Opens a connection that has answered, whatever its response code
	 */
	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// Sends the request and waits for the status line. No answer within TIMEOUT throws an
		// IOException.
		connection.getResponseCode();
		return connection;
	}

	private void measure(String url, FirmwareRemoteRepositoryCheckerMonitorAdapter monitor) {
		try {
			// The probe connection was dropped, so the download is a second request. If this
			// fails, startPerformanceTestTask is never called, but check still calls
			// endPerformanceTestTask.
			HttpURLConnection connection = open(url);
			monitor.startPerformanceTestTask(connection.getContentLengthLong());
			long start = System.nanoTime();
			long sampleTime = start;
			long sampleCount = 0;
			long count = 0;
			// Answers of 400 and up are read from the error stream, which can be null. The loop
			// then reads nothing and both speeds stay 0.
			try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				byte[] buffer = new byte[65536];
				for (int n; in != null && !monitor.isCanceled() && (n = in.read(buffer)) >= 0;) {
					count += n;
					long now = System.nanoTime();
					// A sample covers at least SAMPLE_PERIOD: 6,553,600 bytes in 200,000,000 ns
					// give 32,768,000 B/s.
					if (now - sampleTime >= SAMPLE_PERIOD) {
						maxSpeed = Math.max(maxSpeed, (count - sampleCount) * 1000000000L / (now - sampleTime));
						sampleTime = now;
						sampleCount = count;
					}
					monitor.workedPerformanceTestTask(count);
				}
			}
			long now = System.nanoTime();
			// At least 1 ns, so a read finishing within one clock tick cannot divide by zero.
			averageSpeed = count * 1000000000L / Math.max(1, now - start);
			// The tail read since the last sample, shorter than SAMPLE_PERIOD, also competes for
			// the maximum.
			if (count > sampleCount)
				maxSpeed = Math.max(maxSpeed, (count - sampleCount) * 1000000000L / Math.max(1, now - sampleTime));
		} catch (IOException e) {
			// averageSpeed stays 0 when the download fails, and maxSpeed keeps the samples taken
			// before.
			e.printStackTrace();
		}
	}

	/**
	 * True when a server answered, false when none did, null before the check ends or when it
	 * was canceled
	 */
	public Boolean getStatus() {
		return status;
	}

	/**
	 * In bytes per second
	 */
	public long getAverageSpeed() {
		return averageSpeed;
	}

	/**
	 * In bytes per second
	 */
	public long getMaxSpeed() {
		return maxSpeed;
	}
}
