package fr.ac6.mcu.ide.ui.project.rmi;

import java.io.Serializable;

/**
 * The answer of {@link IMCURmiProjectImporter#testImportProject(String)}.
 */
public interface IMCUImporterStatus extends Serializable {
}
