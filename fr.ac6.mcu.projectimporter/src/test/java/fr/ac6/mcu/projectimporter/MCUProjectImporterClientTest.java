/*
 * Checks three failing command lines of the importer client by starting it in a child JVM built
 * from the compiled classes, then reading its exit code and output: --help, which prints usage
 * mentioning --port to standard output, a real project with nothing listening on the given port,
 * and an unknown option. Each case must exit with 1.
 */
package fr.ac6.mcu.projectimporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's option errors, run as a process since the client calls System.exit */
public class MCUProjectImporterClientTest {
	/**
	 * Builds the command "java -cp target/classes <client class>" followed by the arguments, which
	 * fill the array after its four fixed slots. The relative classpath is resolved against the
	 * working directory, so the test expects to run from the module folder, and waitFor blocks
	 * until the child exits.
	 */
	private static Process run(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = "target/classes";
		cmd[3] = MCUProjectImporterClient.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process process = new ProcessBuilder(cmd).start();
		process.waitFor();
		return process;
	}

	@Test
	public void optionErrors(@TempDir Path project) throws Exception {
		Process help = run("--help");
		assertEquals(1, help.exitValue());
		assertTrue(new String(help.getInputStream().readAllBytes()).contains("--port"));
		// an existing project, but no server on the fixed port
		Files.createFile(project.resolve(".cproject"));
		int port;
		// Port 0 lets the system choose a free port, and the socket closes right away, so that
		// port most likely has no listener when the client connects.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process noServer = run("--port", String.valueOf(port), project.toString());
		assertEquals(1, noServer.exitValue());
		assertTrue(new String(noServer.getErrorStream().readAllBytes()).contains("No RMI server listening on defined port"));
		Process bad = run("--bad", "x");
		assertEquals(1, bad.exitValue());
		assertTrue(new String(bad.getErrorStream().readAllBytes()).contains("--bad is not a valid option"));
	}
}
