package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.core.Mcu;

/**
 * Generates the startup file(s) of a new project.
 */
public interface IStartupGenerator {

	/**
	 * Takes the MCU rather than a board, so the startup output depends only on the MCU.
	 */
	public void generate(Mcu mcu);

}
