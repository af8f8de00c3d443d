package fr.ac6.mcu.ide.ui.project.rmi;

import java.io.Serializable;

/**
 * The answer of {@link IMCURmiProjectImporter#testImportProject(String)}.
 */
public interface IMCUImporterStatus extends Serializable {
	/** @return whether a project of the same name is in the workspace */
	boolean isExist();

	/** @return whether the import (or the refresh) can be done */
	boolean isDoable();

	/** @return why, or null */
	String getErrorMessage();
}
