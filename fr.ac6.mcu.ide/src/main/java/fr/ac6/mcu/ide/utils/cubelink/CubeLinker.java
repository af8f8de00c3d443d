package fr.ac6.mcu.ide.utils.cubelink;

import fr.ac6.mcu.ide.utils.cubelink.CubeConstants.CubeTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Reads where an external Cube tool keeps its firmware, so that both share one repository.
 */
public class CubeLinker {

	private final CubeTool tool;

	public CubeLinker(CubeTool tool) {
		this.tool = tool;
	}

	/**
	 * Returns the tool's firmware repository, or null when the tool is not installed or names no
	 * existing folder.
	 */
	public File getFirmwareRepository() {
		// Built as home / settings folder / updater.ini, e.g. home /home/u with MX gives
		// /home/u/.stm32cubemx/updater.ini.
		File settings = new File(new File(System.getProperty("user.home"), tool.getSettingsDirName()), CubeConstants.SETTINGS_FILE_NAME); //$NON-NLS-1$
		if (!settings.isFile())
			return null;
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(settings.toPath())) {
			properties.load(in);
		} catch (IOException e) {
			// An unreadable settings file is treated as no installation.
			return null;
		}
		String repository = properties.getProperty(CubeConstants.REPOSITORY_KEY);
		// The value is trimmed before the existence check and again for the result, so both see
		// the same path.
		if (repository == null || !new File(repository.trim()).isDirectory())
			return null;
		return new File(repository.trim());
	}
}
