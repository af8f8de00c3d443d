/*
 * Holds the one shared import status, so each test overwrites the answer the previous one gave.
 * Callers call reset() first and then chain the setters, each of which returns the same instance.
 */
package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.ui.project.rmi.IMCUImporterStatus;

/**
 * The single status {@link MCUProjectImporter#testImportProject(String)} fills and returns.
 */
public class MCUImporterStatus implements IMCUImporterStatus {
	private static final MCUImporterStatus instance = new MCUImporterStatus();
	private boolean exist;
	private boolean doable;
	private String errorMessage;

	public static MCUImporterStatus getInstance() {
		return instance;
	}

	/** Clears the status before it is filled again */
	public MCUImporterStatus reset() {
		// Clears every field so that no value from the previous test carries over into the next
		// answer.
		exist = false;
		doable = false;
		errorMessage = null;
		return this;
	}

	public MCUImporterStatus setExist(boolean exist) {
		this.exist = exist;
		return this;
	}

	public MCUImporterStatus setDoable(boolean doable) {
		this.doable = doable;
		return this;
	}

	public MCUImporterStatus setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}
}
