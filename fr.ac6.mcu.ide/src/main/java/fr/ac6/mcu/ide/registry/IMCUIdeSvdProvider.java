package fr.ac6.mcu.ide.registry;

import java.io.File;

/**
 * Interface for provider of MCU IDE Eclipse add-on's
 * <fr.ac6.mcu.ide.svd> extension point.
 */
public interface IMCUIdeSvdProvider {

	/**
	 * Returns the SVD file repository
	 * @return SVD file repository as a {@link File}
	 */
	public File getSvdRepository();

}
