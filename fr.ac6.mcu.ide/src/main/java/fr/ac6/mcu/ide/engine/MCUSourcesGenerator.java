/*
 * Copies the sysmem.c template from the plugin's bare-project resources into the project. It makes
 * one copy per core, under a folder named after the core's short name, or a single copy when the
 * MCU lists no cores. Files already present in the project are kept unchanged, and the project is
 * refreshed after each file.
 */
package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Core;
import fr.ac6.mcu.ide.core.Mcu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class MCUSourcesGenerator implements ISourcesGenerator {

	private static String SYSMEM_FILE = "sysmem.c";
	private static String BARE_PROJECT_DIRECTORY = "bare_project";

	// Current project
	private IProject project;

	private MCUSourcesGenerator() {
	}

	public MCUSourcesGenerator(IProject currentProj) {
		this.project = currentProj;
	}

	@Override
	public void generate(Board myBoard) {
		generateOthers(myBoard);
	}

	private void generateOthers(Board myBoard) {
		if (myBoard != null) {
			Mcu myMcu = myBoard.getMcu();
			if (myMcu != null) {
				ArrayList<Core> listCores = myMcu.getListCores();
				if ((listCores != null) && !listCores.isEmpty()) {
					for (Core coreIter : listCores) {
						doGenerateOthers(coreIter);
					}
				} else {
					doGenerateOthers(null);
				}
			}
		}
	}

	private void doGenerateOthers(Core iter) {
		// Collect the template files to copy from the bare project resources
		ArrayList<File> listFile = new ArrayList<File>();
		// If the template is missing from the resources, the list stays empty and nothing is
		// copied.
		File fileIter = new File(getBareProjectLocation(), SYSMEM_FILE);
		if ((fileIter != null) && fileIter.exists()) {
			listFile.add(fileIter);
		}
		for (File file : listFile) {
			try {
				String parentDir = "";
				// sysmem.c and assembly files go to <core>/startup, or to startup when there is no
				// core. Other .c files go to src and .h files to inc.
				if (file.getName().equals(SYSMEM_FILE) || file.getName().endsWith(".s")) {
					if (iter != null) {
						parentDir = iter.getShortCoreName() + File.separator + "startup";
					} else {
						parentDir = "startup";
					}
				} else if (file.getName().endsWith(".c")) { // Others .c files in "src"
					parentDir = "src";
				} else if (file.getName().endsWith(".h")) { // .h header in "inc"
					parentDir = "inc";
				}
				IFile iFile = this.project.getFile(parentDir + File.separatorChar + file.getName());
				// An existing copy is not replaced, so edits made in the project survive a new
				// generation.
				if (!iFile.exists()) {
					// --- Create the file in the project
					iFile.create(new FileInputStream(file), true, null);
				}
				// File is refresh automatically, but try to force the process
				iFile.refreshLocal(IResource.DEPTH_ONE, null);
				// Refresh the whole project
				this.project.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
						"Create minimal project failure: cannot copy template", e);
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the absolute path of the bare_project resource directory. If resolution fails, it
	 * shows an error dialog and returns null.
	 */
	private static String getBareProjectLocation() {
		try {
			File bareProjResources = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + BARE_PROJECT_DIRECTORY);
			return bareProjResources.getAbsolutePath();
		} catch (URISyntaxException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
					"Create minimal project failure: cannot read template source", e);
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
					"Create minimal project failure: cannot read template source", e);
		}
		return null;
	}
}
