package fr.ac6.mcu.ide.registry;

/**
 * The constants specifically related to the MCU IDE for each extension point
 */
public abstract class MCUIdeRegistryConstants {

	/**
	 * MCU IDE definition files extension point
	 */
	static final String EXTENSION_POINT_PROVIDER__ADDON_TARGET_REPOSITORY = "fr.ac6.mcu.ide.target";

	/**
	 * MCU IDE definition files provider element type ID
	 * <br>See {@link IMCUIdeResourcesProvider} interface
	 */
	static final String EXTENSION_ELEMENT__ADDON_TARGET_REPOSITORY = "TargetDefinitionFileRepository";

	/**
	 * MCU IDE definition files provider element instance attribute
	 * <br>See {@link IMCUIdeResourcesProvider} interface
	 */
	static final String EXTENSION_ELEMENT_PROVIDER__ADDON_TARGET_REPOSITORY = "provider";

	/**
	 * MCU IDE project nature extension point
	 */
	static final String EXTENSION_POINT_PROVIDER__ADDON_PROJECT_NATURE = "fr.ac6.mcu.ide.projectnature";

	/**
	 * MCU IDE project nature provider element type ID
	 */
	static final String EXTENSION_ELEMENT__ADDON_PROJECT_NATURE = "ProjectNature";

	/**
	 * MCU IDE project nature element instance attribute
	 * <br>See {@link IMCUIdeProjectNatureProvider} interface
	 */
	static final String EXTENSION_ELEMENT_PROVIDER__ADDON_PROJECT_NATURE = "provider";

	/**
	 * MCU IDE link script extension point
	 */
	static final String EXTENSION_POINT_PROVIDER__LINK_SCRIPT_GENERATOR = "fr.ac6.mcu.ide.linkscriptgenerator";

	/**
	 * MCU IDE link script provider element type ID
	 */
	static final String EXTENSION_ELEMENT__LINK_SCRIPT_GENERATOR = "LinkScriptGenerator";

	/**
	 * MCU IDE link script element instance attribute
	 * <br>See {@link IMCUIdeLinkScriptGeneratorProvider} interface
	 */
	static final String EXTENSION_ELEMENT_PROVIDER__LINK_SCRIPT_GENERATOR = "provider";

	/**
	 * MCU IDE startup file extension point
	 */
	static final String EXTENSION_POINT_PROVIDER__STARTUP_GENERATOR = "fr.ac6.mcu.ide.startupgenerator";

	/**
	 * MCU IDE startup file provider element type ID
	 */
	static final String EXTENSION_ELEMENT__STARTUP_GENERATOR = "StartupGenerator";

	/**
	 * MCU IDE startup file element instance attribute
	 * <br>See {@link IMCUIdeStartupGeneratorProvider} interface
	 */
	static final String EXTENSION_ELEMENT_PROVIDER__STARTUP_GENERATOR = "provider";

	/**
	 * MCU IDE sources generator extension point
	 */
	static final String EXTENSION_POINT_PROVIDER__SOURCES_GENERATOR = "fr.ac6.mcu.ide.sourcesgenerator";

	/**
	 * MCU IDE sources generator provider element type ID
	 */
	static final String EXTENSION_ELEMENT__SOURCES_GENERATOR = "SourcesGenerator";

	/**
	 * MCU IDE sources generator element instance attribute
	 * <br>See {@link IMCUIdeSourcesGeneratorProvider} interface
	 */
	static final String EXTENSION_ELEMENT_PROVIDER__SOURCES_GENERATOR = "provider";

	/**
	 * MCU IDE SVD file extension point
	 */
	static final String EXTENSION_POINT_PROVIDER__ADDON_SVD_REPOSITORY = "fr.ac6.mcu.ide.svd";

	/**
	 * MCU IDE SVD files provider element type ID
	 * <br>See {@link IMCUIdeSvdProvider} interface
	 */
	static final String EXTENSION_ELEMENT__ADDON_SVD_REPOSITORY = "SvdFileRepository";

	/**
	 * MCU IDE SVD files provider element instance attribute
	 * <br>See {@link IMCUIdeSvdProvider} interface
	 */
	static final String EXTENSION_ELEMENT_PROVIDER__ADDON_SVD_REPOSITORY = "provider";

	/**
	 * MCU IDE Project Structure extension point
	 */
	static final String EXTENSION_POINT_PROVIDER__PROJECT_STRUCTURE = "fr.ac6.mcu.ide.projectstructure";

	/**
	 * MCU IDE project structure provider element type ID
	 */
	static final String EXTENSION_ELEMENT__PROJECT_STRUCTURE = "ProjectStructure";

	/**
	 * MCU IDE project structure provider element instance attribute
	 * <br>See {@link IMCUIdeProjectStructureProvider} interface
	 */
	static final String EXTENSION_ELEMENT_PROVIDER__PROJECT_STRUCTURE = "provider";
}
