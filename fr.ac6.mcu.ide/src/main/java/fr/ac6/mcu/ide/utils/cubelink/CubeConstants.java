package fr.ac6.mcu.ide.utils.cubelink;

/**
 * Where the external Cube tools keep their settings. Each tool has a settings folder in the user's
 * home holding a properties file whose {@link #REPOSITORY_KEY} names the tool's firmware
 * repository.
 */
public class CubeConstants {

	/**
	 * Settings file read inside each tool's settings folder. It is parsed as Java properties, so
	 * keys and values follow that format.
	 */
	public static final String SETTINGS_FILE_NAME = "updater.ini"; //$NON-NLS-1$
	public static final String REPOSITORY_KEY = "RepositoryPath"; //$NON-NLS-1$

	/**
	 * The Cube tools, each by its settings folder; the test server modes are separate
	 * installations.
	 */
	public enum CubeTool {
		/**
		 * Folder names are taken relative to the user's home; the leading dot is part of the name.
		 */
		MX(".stm32cubemx"), //$NON-NLS-1$
		MX_TESTSERVERMODE(".stm32cubemx_testservermode"), //$NON-NLS-1$
		UPDATER(".stm32cubeupdater"), //$NON-NLS-1$
		UPDATER_TESTSERVERMODE(".stm32cubeupdater_testservermode"); //$NON-NLS-1$

		private final String settingsDirName;

		CubeTool(String settingsDirName) {
			this.settingsDirName = settingsDirName;
		}

		public String getSettingsDirName() {
			return settingsDirName;
		}
	}
}
