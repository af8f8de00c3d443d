/*
 * Hands a .cproject file to an already running workbench instance over RMI, and starts a new
 * instance when none accepts it. main checks the OS, reads the options into static fields and
 * resolves the project path. It then calls getProjectImporters, which probes a port range for RMI
 * registries that expose "ProjectImporter" and "InstanceDescription", and shows a selection dialog
 * when more than one answers. If no importer takes the request, main builds a launch command from
 * a launcher found above this jar, or uses "open" on Mac. The static fields debug, debugLog and
 * logFile are shared by log, initDebugLog and closeDebugLog, and log writes to the file only after
 * initDebugLog has opened it.
 */
package fr.ac6.mcu.projectimporter;

import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;

public class MCUProjectImporterClient 
{
	private static final String DEBUG_OPTION = "--debug";
	private static final String HELP_OPTION = "--help";
	private static final String APP_OPTION = "--application";
	private static final String PORT_OPTION = "--port";
	
	private static final int STDOUT = 1;
	private static final int STDERR = 2;
	
	private static boolean debug = false;
	private static PrintStream debugLog = null;
	private static File application, cproject, logFile;
	/**
	 * When set, only this one port is probed, and a failed remote import ends the program instead
	 * of starting a new instance.
	 */
	private static Integer staticPort;
	
	/**
	 * Timestamp prefix put before every line written to the debug log file.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("[dd/MM/yyyy HH:mm:ss] "); 
	
	/**
	 * Logs each unrecognized option as an error, then prints the option help and exits with code
	 * 1, so callers never continue past it.
	 */
	private static void printUsage(String... unrecognizedOption)
	{
		if(unrecognizedOption==null || unrecognizedOption.length > 0)
		{
			for (String opt : unrecognizedOption) 
				log(STDERR, "[ERROR] "+opt+" is not a valid option");
		}
		
		log(STDOUT, String.format("  %s\t: Print this help", HELP_OPTION));
		log(STDOUT, String.format("  %s\t: Print all messages and exceptions", DEBUG_OPTION));
		log(STDOUT, String.format("  %s\t: Launch this application instead of searching from parent jar path", APP_OPTION));
		log(STDOUT, String.format("  %s\t: Hard link the port in use by RMI server", PORT_OPTION));
		exit(1);
	}
	
	/**
	 * Closes the debug log file before System.exit, because the process ends here without
	 * returning to the caller.
	 */
	private static void exit(int code)
	{
		closeDebugLog();
		System.exit(code);
	}
	
	/**
	 * @param args options and the path to the .cproject file (or its project folder) to import in Eclipse workspace
	 */
	public static void main(String[] args) 
	{
		cproject = null;
		
		// Lowercased so the substring checks below match names such as "Windows 10" or "Mac OS X".
		String OS = (System.getProperty("os.name")).toLowerCase();
		if (OS.indexOf("win") < 0
				&& OS.indexOf("nix") < 0
				&& OS.indexOf("nux") < 0
				&& OS.indexOf("aix") < 0
				&& OS.indexOf("mac") < 0
				)
		{
			log(STDERR, "[ERROR] This application is only compliant with Windows, Linux and Mac OSs"); 
			exit(1);
		}
		
		if(args == null || args.length <= 0)
		{
			log(STDERR, "[ERROR] This program requires a .cproject path as argument");
			printUsage();
		}
		else
		{
			
			// Options take effect in order, so output logged before --debug reaches only the
			// console. A later plain argument replaces an earlier one as cproject, so the last one
			// wins. --application or --port given as the last argument, with no value after it, is
			// ignored.
			for (int i = 0; i < args.length; i++) 
			{
				if(args[i].equals(DEBUG_OPTION))
				{
					debug = true;
					initDebugLog();
				}
				else if(args[i].equals(HELP_OPTION))
					printUsage();
				else if(args[i].equals(APP_OPTION))
				{
					if(i+1 < args.length)
						application = new File(args[++i]);
				}
				else if(args[i].equals(PORT_OPTION))
				{
					try {
						if(i+1 < args.length)
							staticPort = Integer.parseInt(args[++i]);
					} catch (NumberFormatException e) {
						// An unparsable port is only logged, and staticPort stays null, so the
						// full range is probed.
						log(e);
					}
				}
				else if(args[i].startsWith("-"))
					printUsage(args[i]);
				else
					cproject = new File(args[i]);
			}
		}
		
		if(application != null)
		{
			// A Mac application is a directory bundle, so any path is accepted there, while other
			// systems need a regular file.
			if(OS.contains("mac") || application.isFile()) //mac apps are directories...
			{
				//ok
			}
			else
			{
				log(STDERR, "[ERROR] The path '"+application.getAbsolutePath()+"' does not refert to a valid application");
				exit(1);
			}
		}
		
		if(cproject == null)
		{
			log(STDERR, "[ERROR] This program requires a .cproject path as argument");
			printUsage();
		}
		
		// For a project folder, its .cproject is used if present; otherwise the isFile check below
		// rejects the folder.
		if(cproject.isDirectory())
		{
			File tmpFile = new File(cproject, ".cproject");
			if(tmpFile.isFile())
				cproject = tmpFile;
		}
		
		if(!cproject.isFile())
		{
			log(STDERR, "[ERROR] The path '"+cproject.getAbsolutePath()+"' does not refert to a valid .cproject file");
			exit(1);
		}
		
		// Stays true unless at least one importer accepted the request. Every returned importer is
		// tried, so a project can be sent to several selected instances.
		boolean newInstance = true;
		ArrayList<IMCURmiProjectImporter> importers = getProjectImporters(cproject.getAbsolutePath());
		if(importers != null && importers.size() > 0)
		{
			for (IMCURmiProjectImporter importer : importers) 
			{
				try 
				{
					importer.importProject(cproject.getAbsolutePath());
					log(STDOUT, "[INFO] Import request sent for "+cproject.getAbsolutePath());
					newInstance = false;
				} 
				catch (Exception e)
				{
					if(debug)
						log(e);
				}
			}
			
		}
		
		// With a fixed port there is no fallback to launching, so a failure there exits with code
		// 1.
		if(newInstance && staticPort!=null)
		{
			log(STDERR, "No RMI server listening on defined port ("+staticPort+"), or remote invocation failed...");
			exit(1);
		}
		
		if(newInstance)
		{
			log(STDOUT, "[INFO] Starting SystemWorkbench...");
			String[] cmd;
			
			if(!OS.contains("mac"))
			{
				try {
					// Location of the jar or class folder holding this class, where the upward
					// launcher search starts.
					File thisAppPath = new File(MCUProjectImporterClient.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
					File launcher = application != null ? application : getSystemWorkbenchLauncher(thisAppPath);
					if(launcher == null)
					{
						log(STDERR, "[ERROR] Unable to find any SystemWorkbench launcher...");
						exit(1);
					}
					else
					{
						cmd = new String[]{
								launcher.getAbsolutePath(),
								"--launcher.defaultAction",
								"\"\"",
								cproject.toURI().toASCIIString()
							};
						if(debug) log(STDOUT, "[INFO] running "+Arrays.toString(cmd));
						Runtime.getRuntime().exec(cmd);
					}
				} catch (URISyntaxException e) {
					if(debug) log(e);
					log(STDERR, "[ERROR] Unable to start SystemWorkbench: "+e);
					exit(1);
				} catch (Exception e) {
					if(debug) log(e);
					log(STDERR, "[ERROR] Unable to start SystemWorkbench: "+e);
					exit(1);
				} 
			}
			else
			{
				final String appOption;
				final String appOptionValue;
				// Walks up from the given path to the first entry named SystemWorkbench*.app. For
				// example, /Applications/SystemWorkbench.app/Contents/MacOS/eclipse resolves to
				// /Applications/SystemWorkbench.app, and if no ancestor matches, launcher ends as
				// null.
				File launcher = application;
				if(launcher != null)
					while(launcher != null) 
					{
						if(debug) 
							log(STDOUT, "[INFO] Looking for SystemWorkbench*.app from "+launcher.getAbsolutePath());
						if(launcher.getName().matches("SystemWorkbench.*\\.app")) 
						{
							if(debug) 
								log(STDOUT, "[INFO] Found SystemWorkbench*.app : "+launcher.getAbsolutePath());
							break;
						}
						else
							launcher = launcher.getParentFile();
					}
				
				// Without a bundle, "open" is given -b with an empty value; otherwise -a with the
				// bundle path. Arguments after --args are passed to the application.
				if(launcher == null)
				{
					appOption = "-b";
					appOptionValue = "";
				}
				else
				{
					appOption = "-a";
					appOptionValue = launcher.getAbsolutePath();
				}
				
				cmd = new String[]{
						"open",
						appOption,
						appOptionValue,
						"--args",
						"--launcher.defaultAction",
						"\"\"",
						cproject.getAbsolutePath()
					};
				if(debug)
					log(STDOUT, "[INFO] running "+Arrays.toString(cmd));
				try {
					Runtime.getRuntime().exec(cmd);
				} catch (IOException e) {
					if(debug)	log(e);
					log(STDERR, "[ERROR] Unable to start SystemWorkbench: "+e);
					exit(1);
				}
			}
			
		}
		
		closeDebugLog();
	}
	
	/**
	 * For each port of PROJECT_IMPORTER_RANGE, bounds included, a successful bind means nothing
	 * listens there, so the port is skipped. A failed bind means the port is in use, so both names
	 * are looked up in the RMI registry on that port. Any lookup or cast failure lands in the
	 * outer catch and skips the port. The result is null for no instance, a one-element list for
	 * one, and the dialog's choice for more.
	 */
	private static ArrayList<IMCURmiProjectImporter> getProjectImporters(String path)
	{
		Map<IMCURmiIntanceDescription, IMCURmiProjectImporter> map = new HashMap<IMCURmiIntanceDescription, IMCURmiProjectImporter>();
		for (int port = IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[0]; port <= IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[1]; port++) 
		{
			// Overriding port on the first pass, together with the break below, makes exactly one
			// port checked.
			if(staticPort!=null)
				port=staticPort;
			
			ServerSocket ss = null;
			if(debug) log(STDOUT, "checking port "+port);
			try {
				try {
					ss = new ServerSocket(port);
					ss.setReuseAddress(true);
				} 
		    	catch (Exception e) 
		    	{
		    		if(debug) log(STDOUT, "port in use, looking for RMI");
		    		Registry registry = LocateRegistry.getRegistry(port);
		    		IMCURmiProjectImporter importer = (IMCURmiProjectImporter) registry.lookup("ProjectImporter");
		    		IMCURmiIntanceDescription description = (IMCURmiIntanceDescription) registry.lookup("InstanceDescription");
		    		map.put(description, importer);
		    		if(debug) log(STDOUT, "RMI reachable, and responds to our protocol");
				}
			}
			catch (Exception e)
			{
				if(debug) log(STDOUT, "port not use, or not SystemWorkbench RMI instance");
			}
	    	finally {
				  // Only a successful bind leaves a socket open, and it is released here so the
				  // port stays free.
				  if (ss != null) {
					  try {
						  ss.close();
					  } catch (IOException e) {
						  if(debug) log(e);
					  }
				  }
	    	}
			
			if(staticPort!=null)
				break;
		}
		
		// Each found instance is told the client's log file path, but only when initDebugLog
		// created one.
		for (IMCURmiProjectImporter importer : map.values()) 
		{
			if(logFile != null)
			{
				try {
					importer.report(0, String.format("ProjectImporter client log file is '%s'", logFile.getAbsolutePath()), null);
				} catch (Exception e) {
					if(debug) log(e);
				}
			}
		}
		
		if(map.size() == 0)
			return null;
		else if(map.size() == 1)
			return new ArrayList<IMCURmiProjectImporter>(map.values());
		else
		{
			MCUInstanceSelectorJDailog d = new MCUInstanceSelectorJDailog(map, path);
			d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			d.setVisible(true);
			
			ArrayList<IMCURmiProjectImporter> list = new ArrayList<IMCURmiProjectImporter>();
			
			// Close action 2 returns the importers for the chosen descriptions, and 3 returns an
			// empty list so that main starts a new instance. Any other value is a cancel and exits
			// with code 0, so the return null below is not reached.
			if(d.getCloseAction()==2)
			{
				for (IMCURmiIntanceDescription desc : d.getSelections()) 
					list.add(map.get(desc));
				return list;
			}
			// an empty list makes the caller start a new instance
			else if(d.getCloseAction()==3)
				return list;
			
			log(STDOUT, "[INFO] Canceled by user");
			exit(0);
			
			return null;
		}
	}
	
	/**
	 * The file in the temp directory is appended to, but first deleted when it exceeds 1024 KiB by
	 * integer division: 1,049,600 bytes gives 1025 and is deleted, while 1,049,599 gives 1024 and
	 * is kept. On failure debugLog stays null, so output goes only to the console.
	 */
	private static void initDebugLog()
	{
		try {
			logFile = new File(System.getProperty("java.io.tmpdir"), "System Workbench (project importer).log");
			if(logFile.exists())
				if((logFile.length() / 1024) > 1024)
					logFile.delete();
			debugLog = new PrintStream(new FileOutputStream(logFile, true));
			log(STDOUT, "dumping output to "+logFile.getAbsolutePath());
		} catch (Exception e) {
			if(debug) log(e);
		}
	}
	
	private static void closeDebugLog()
	{
		if(debugLog!=null)
			debugLog.close();
	}
	
	/**
	 * goes up to the root path until finding a System Workbench launcher
	 * @param path the start folder
	 * @return the first launcher file found 
	 * recursively from the start folder
	 */
	public static File getSystemWorkbenchLauncher(File path)
	{
		// A file recurses to its parent folder. A folder is searched for a file named eclipse.exe
		// or eclipse, and if none is there the search moves up to the parent. Above the root the
		// parent is null, so null is returned.
		if (path != null && path.exists()) 
		{
			if(path.isFile())
				return getSystemWorkbenchLauncher(path.getParentFile());
			
			if(debug) log(STDOUT,"[INFO] Looking for eclipse.exe into "+path.getAbsolutePath());
			File[] files = path.listFiles(new FileFilter() {
										public boolean accept(File pathname) {
											return pathname.isFile() &&
												(pathname.getName().equals("eclipse.exe") || pathname.getName().equals("eclipse"));
										}
									});
			if(files.length > 0)
			{
				if(debug) log(STDOUT,"[INFO] Found eclipse.exe : "+files[0].getAbsolutePath());
				return files[0];
			}
			return getSystemWorkbenchLauncher(path.getParentFile());
			
		}
		return null;
	}
	
	/**
	 * STDERR goes to System.err and any other type to System.out. Each line is also timestamped
	 * into the debug log and flushed at once, so the file keeps it even if System.exit follows.
	 */
	private static void log(int type, String message)
	{
		switch (type)
		{
		case STDERR:
			System.err.println(message);
			break;
		case STDOUT:
		default:
			System.out.println(message);
			break;
		}
		
		if(debug && debugLog != null)
		{
			debugLog.println(dateFormat.format(new Date()) + message);
			debugLog.flush();
		}
	}
	
	/**
	 * The stack trace always goes to standard error, and is copied to the log file only in debug
	 * mode once that file is open.
	 */
	public static void log(Throwable e)
	{
		e.printStackTrace();
		if(debug && debugLog != null)
			e.printStackTrace(debugLog);
	}

}
