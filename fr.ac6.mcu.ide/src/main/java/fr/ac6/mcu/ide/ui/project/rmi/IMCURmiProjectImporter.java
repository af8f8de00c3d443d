package fr.ac6.mcu.ide.ui.project.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The project importer an IDE offers over RMI, bound as "ProjectImporter" in the registry it
 * creates on the first free port of {@link #PROJECT_IMPORTER_RANGE}.
 */
public interface IMCURmiProjectImporter extends Remote {
	/** First and last (included) ports where an IDE may create its registry */
	int[] PROJECT_IMPORTER_RANGE = { 27300, 27309 };

	/**
	 * Version of this remote interface; MCUProjectImporter answers 2.
	 */
	long getAPIVersion() throws RemoteException;

	/**
	 * Imports, or refreshes, the project whose .project lies in the folder of the given path (a
	 * path or a file URI).
	 */
	void importProject(String path) throws RemoteException;

	/** Tells whether the project of the given path exists in the workspace and can be imported */
	IMCUImporterStatus testImportProject(String path) throws RemoteException;

	/**
	 * Reports a client message: bit 0x01 shows it in a dialog, bit 0x10 marks it as an error.
	 */
	void report(int level, String message, String title) throws RemoteException;
}
