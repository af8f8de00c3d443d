package fr.ac6.mcu.externaltools;

import java.io.File;
import java.io.IOException;

/**
 * Locates the cross tools (arm-none-eabi-gcc and its binutils) that projects are built with.
 * Only statics: this is no bundle activator.
 */
public class MCUExternalToolsPlugin {

	private MCUExternalToolsPlugin() {
	}

	/**
	 * Returns the folder of the cross tools: the system property
	 * {@code fr.ac6.mcu.externaltools.compilerPath} when set, otherwise the first folder of the PATH
	 * that holds arm-none-eabi-gcc (/usr/bin on Debian).
	 *
	 * @throws IOException when neither gives a folder
	 */
	public static String getMCUCompilerLocation() throws IOException {
		// A set property wins with no check that the folder exists or holds the compiler.
		String location = System.getProperty("fr.ac6.mcu.externaltools.compilerPath"); //$NON-NLS-1$
		if (location != null) {
			return location;
		}
		// A backslash separator means Windows, where the executable has the .exe suffix.
		String gcc = File.separatorChar == '\\' ? "arm-none-eabi-gcc.exe" : "arm-none-eabi-gcc"; //$NON-NLS-1$ //$NON-NLS-2$
		String path = System.getenv("PATH"); //$NON-NLS-1$
		// Empty PATH entries are skipped. With no PATH at all there is nothing to try, and the
		// IOException follows.
		for (String dir : path == null ? new String[0] : path.split(File.pathSeparator)) {
			if (!dir.isEmpty() && new File(dir, gcc).canExecute()) {
				return new File(dir).getAbsolutePath();
			}
		}
		throw new IOException(gcc + " not found on the PATH"); //$NON-NLS-1$
	}
}
