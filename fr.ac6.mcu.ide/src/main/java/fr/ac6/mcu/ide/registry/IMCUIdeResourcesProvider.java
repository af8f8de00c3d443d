package fr.ac6.mcu.ide.registry;

import java.io.File;

/**
 * Interface for provider of MCU IDE Eclipse add-on's
 * <fr.ac6.mcu.ide.target> extension point.
 */
public interface IMCUIdeResourcesProvider {

	/**
	 * Returns the directory of target definition files
	 * @return target definition file repository as a {@link File}
	 */
	public File getTargetDefinitionFileRepository();

}
