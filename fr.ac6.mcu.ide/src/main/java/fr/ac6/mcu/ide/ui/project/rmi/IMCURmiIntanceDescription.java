package fr.ac6.mcu.ide.ui.project.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Describes a running IDE, bound as "InstanceDescription" beside its project importer.
 */
public interface IMCURmiIntanceDescription extends Remote {
	/** @return the location of the workspace the IDE runs on */
	String getWorkspaceLocation() throws RemoteException;
}
