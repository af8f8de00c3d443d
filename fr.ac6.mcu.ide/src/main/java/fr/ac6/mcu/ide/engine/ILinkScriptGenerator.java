package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.core.Board;

/**
 * Generates the linker script(s) of a new project.
 */
public interface ILinkScriptGenerator {

	/**
	 * MCULinkScriptGenerator writes nothing when the board or its MCU is null.
	 */
	public void generate(Board board);

}
