package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.core.Board;

/**
 * Generates the base source files of a new project.
 */
public interface ISourcesGenerator {

	/**
	 * Nothing is returned, so an implementation must report any failure itself.
	 */
	public void generate(Board board);

}
