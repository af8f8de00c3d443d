package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.registry.IMCUIdeSourcesGeneratorProvider;
import fr.ac6.mcu.ide.registry.IMCUIdeStartupGeneratorProvider;
import fr.ac6.mcu.ide.registry.MCUIdeRegistry;

import org.eclipse.core.resources.IProject;

/**
 * Generates the files a new project needs besides its firmware: the startup file(s), the base
 * sources and the linker script(s) of the board, one of each per core on a multi-core MCU. Each
 * generator is taken from the first registry provider that gives one for the project, else it is
 * the plug-in's own.
 */
public class MinimalProjectGenerator {

	/**
	 * A project without firmware: startup, sources and linker script
	 */
	public static void generateMinimal(IProject project, Board board) {
		// The MCU from the board goes to the startup generator, and the whole board goes to the
		// other two.
		getStartupGenerator(project).generate(board.getMcu());
		getSourcesGenerator(project).generate(board);
		MCULinkerScriptGeneratorFactory.createLinkerScriptGenerator(project).generate(board);
	}

	/**
	 * A project on a custom board, which its firmware does not know: sources, linker script and,
	 * unless the firmware brought its startup file into startup/, the startup
	 */
	public static void generateCustomMinimal(IProject project, Board board) {
		// File.list returns null when startup/ does not exist or cannot be read. That counts the
		// same as having no .s file.
		String[] firmwareStartup = project.getLocation().append("startup").toFile().list((dir, name) -> name.endsWith(".s")); //$NON-NLS-1$ //$NON-NLS-2$
		if (firmwareStartup == null || firmwareStartup.length == 0) {
			getStartupGenerator(project).generate(board.getMcu());
		}
		getSourcesGenerator(project).generate(board);
		MCULinkerScriptGeneratorFactory.createLinkerScriptGenerator(project).generate(board);
	}

	/**
	 * A project whose firmware brings no startup: startup and sources (the caller generates the
	 * linker script when the firmware brought none)
	 */
	public static void generateIncompletFirwareMinimal(IProject project, Board board) {
		// Unlike generateCustomMinimal, this generates the startup file without checking startup/
		// for an existing .s file.
		getStartupGenerator(project).generate(board.getMcu());
		getSourcesGenerator(project).generate(board);
	}

	/**
	 * Same first-non-null provider rule as the linker script factory. When no provider gives a
	 * generator, the plug-in's MCUStartupGenerator is used.
	 */
	private static IStartupGenerator getStartupGenerator(IProject project) {
		for (IMCUIdeStartupGeneratorProvider provider : MCUIdeRegistry.getInstance().getStartupProviderSet()) {
			IStartupGenerator generator = provider.getStartupGenerator(project);
			if (generator != null) {
				return generator;
			}
		}
		return new MCUStartupGenerator(project);
	}

	private static ISourcesGenerator getSourcesGenerator(IProject project) {
		for (IMCUIdeSourcesGeneratorProvider provider : MCUIdeRegistry.getInstance().getSourcesProviderSet()) {
			ISourcesGenerator generator = provider.getSourcesGenerator(project);
			if (generator != null) {
				return generator;
			}
		}
		return new MCUSourcesGenerator(project);
	}
}
