package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;

/**
 * Offers the project importer over RMI on loopback, and imports the project that the client
 * gives on the command line of an IDE it launches.
 */
public class MCUProjectImporterServer {
	private static Registry registry;
	private static MCUInstanceDescription description;

	/**
	 * Creates the registry on the first free port of the range, binds "ProjectImporter" and
	 * "InstanceDescription" (sharing its port), then imports the project given on the command
	 * line (a file URI, or a .cproject path on Mac) once the workbench is up.
	 */
	public static void start() {
		// Sockets bind to the loopback address only, so only processes on this host can connect. A
		// backlog of 0 lets ServerSocket pick its default.
		RMIServerSocketFactory ssf = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		int[] range = IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE;

		// The loop stops at the first port where the registry is created. A failed rebind also
		// stops it, since registry is then non-null. With the range 27300 to 27309, at most ten
		// IDEs get a registry.
		for (int port = range[0]; registry == null && port <= range[1]; port++) {
			try {
				registry = LocateRegistry.createRegistry(port, null, ssf);
				description = new MCUInstanceDescription();
				// Both objects are exported on the registry's own port with the same factory, so a
				// client needs only that one port.
				registry.rebind("ProjectImporter", UnicastRemoteObject.exportObject(MCUProjectImporter.getInstance(), port, null, ssf));
				registry.rebind("InstanceDescription", UnicastRemoteObject.exportObject(description, port, null, ssf));
				MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", "Project importer listening on port " + port);
			} catch (RemoteException e) {
				// a taken port fails createRegistry: try the next one; a failed bind is logged
				if (registry != null)
					MCUIdePlugin.log(e);
			}
		}

		for (String arg : Platform.getApplicationArgs())
			if (arg.startsWith("file:") || arg.endsWith(".cproject"))
				PlatformUI.getWorkbench().getDisplay().asyncExec(() -> MCUProjectImporter.getInstance().importProjectImpl(arg));
	}

	/** Unbinds the importer and its description and closes the registry */
	public static void stop() {
		if (registry == null)
			return;

		try {
			registry.unbind("ProjectImporter");
			registry.unbind("InstanceDescription");
			UnicastRemoteObject.unexportObject(MCUProjectImporter.getInstance(), true);
			UnicastRemoteObject.unexportObject(description, true);
			UnicastRemoteObject.unexportObject(registry, true);
		} catch (Exception e) {
			MCUIdePlugin.log(e);
		}
		// Cleared even when unbinding failed, so a later stop returns at once.
		registry = null;
	}
}
