/*
 * Preference page for the TCP port of the power monitor socket. Each edit is checked at once: the
 * text must be an integer from 1024 to 65535 that can be bound on loopback, unless
 * PowerMonitorServer already listens on it. Any failure marks the page invalid, which disables OK
 * in the preferences dialog. On OK the port is saved in the plugin's preference store, passed to
 * PowerMonitorServer.closeSocketByPref and written to a pc.tcp.port file under the user's home,
 * where outside processes look for it.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.startup.PowerMonitorServer;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public  class MCUPortPowerMonitorPreferencePage extends PreferencePage implements IWorkbenchPreferencePage  {
	
	Label errorSocket;
	Label lblImg;
	private int portValidated;
	private boolean portgood = true ;
	
	private static final int DEFAULT_BUTTONS_WIDTH = 70;
	
	public static final String PAGE_ID = "fr.ac6.mcu.ide.ui.properties.configurationPortPowerMonitor";
	
	private static final String SUCCESS = "SUCCESS";
	private static final String FAILED = "FAILED";
	//String port value 
	public static String sSocketPort = "";
	// Preferences
	 public final static String PREF_MONITOR_SOCKET_PORT = "SystemWorkbench.monitorSocketPort";
	public Text socketText;
	/**
	 * Resolves to <home>/.eclipse/fr.ac6.mcu.ide/pc.tcp.port, using the user's home read when the
	 * class loads.
	 */
	private static final String ST_PC_TCP_PORT = System.getProperty("user.home") +  File.separatorChar + ".eclipse" + File.separator + "fr.ac6.mcu.ide" +  File.separator +"pc.tcp.port";
	
	/**
	 * Default constructor.
	 */
	public MCUPortPowerMonitorPreferencePage() {
		super();
		setDescription(UiMessages.PreferencePage_SocketPort_Description);
	}

	/**
	 * @param title the title of the preference page
	 */
	public MCUPortPowerMonitorPreferencePage(String title) {
		super(title);
		setDescription(UiMessages.PreferencePage_SocketPort_Description);
	}

	/**
	 * @param title the title of the preference page
	 * @param image the image of the preference page
	 */
	public MCUPortPowerMonitorPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
		setDescription(UiMessages.PreferencePage_SocketPort_Description);
	}
	
	@Override
	/**
	 * Empty initializer.
	 */
	public void init(IWorkbench workbench) {
	}	  
	
	 /**
	  * Registers 49982 as the default on the plugin's preference store; MCUPreferenceInitializer
	  * calls it.
	  */
	 public static void initDefaults(IPreferenceStore prefs) {
	    MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_MONITOR_SOCKET_PORT, 49982);
	  }

	@Override
	public boolean performOk() {
		// Saves the port as an int; the same text is parsed again below for the server call.
		MCUIdePlugin.getDefault().getPreferenceStore()
		.setValue(PREF_MONITOR_SOCKET_PORT, Integer.parseInt(socketText.getText()));
		int port = Integer.parseInt(socketText.getText());
		PowerMonitorServer.closeSocketByPref(port);

		// Save the port value in a file
		File file = new File(ST_PC_TCP_PORT);
        File parentFile = file.getParentFile();
        // Creates the folder if it is missing; if it still cannot be made, createNewFile below
        // fails with an IOException.
        if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		// Delete this file if it already exists
		if (file.exists()) {
			file.delete();
		}

		// Write the new file
		try {
			// Returns false when a file is still at that path, for example because the delete
			// above did not remove it.
			boolean iscreate = file.createNewFile();
			if (iscreate) {
				PrintWriter ptWriter = new PrintWriter(new FileWriter(file));
				// The file holds only the port digits, such as "49982", with no newline.
				ptWriter.print(socketText.getText());
				ptWriter.flush();
				ptWriter.close();
			} else {
				// the old file could not be deleted and would keep the old port
				throw new IOException("cannot be replaced");
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// outside processes would find no port file or a stale port: the page stays open and says why
			setErrorMessage(file + ": " + e.getMessage());
			return false;
		}
		
		return super.performOk();
	}

	@Override
	protected void performDefaults() {
		
		// setText fires the modify listener, so the restored 49982 goes through the full check
		// again, including the bind test.
		MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_MONITOR_SOCKET_PORT, 49982);
		socketText.setText("49982");
	}	

	  protected Control createContents(Composite parent) {
		  
		Composite mainArea = new Composite(parent, SWT.NONE);
	    mainArea.setLayout(new GridLayout(1, false));
	    mainArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

	    Group systemConfigGroup = new Group(mainArea, SWT.NONE);
	    systemConfigGroup.setLayout(new GridLayout(3, false));
	    systemConfigGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
	    systemConfigGroup.setText(UiMessages.PreferencePage_SocketPort_Group);
	    		

	    Label socketPortLabel = new Label(systemConfigGroup, SWT.NONE);
	    socketPortLabel.setText(UiMessages.PreferencePage_SocketPort_Label);
	    socketPortLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

	    socketText = new Text(systemConfigGroup, SWT.BORDER);
	    // Shows the stored port, or the 49982 default if none is stored.
	    String val = Integer.valueOf(MCUIdePlugin.getDefault().getPreferenceStore().getInt(PREF_MONITOR_SOCKET_PORT)).toString();
	    socketText.setText(val);
	
	    
		GridData gdSocketText = new GridData(SWT.FILL, SWT.CENTER, false, false);
	    gdSocketText.widthHint = DEFAULT_BUTTONS_WIDTH;

	    socketText.setLayoutData(gdSocketText);
	    
	      // Runs on every edit. Examples: "" asks for a value, "abc" asks for an integer, "80" is
	      // too low, "70000" is too high, and "49983" is valid only if a loopback bind on it
	      // succeeds.
	      socketText.addModifyListener(new ModifyListener(){

			@Override
			public void modifyText(ModifyEvent e)
			{
				if(socketText.getText().isEmpty()){
				
					setErrorMessage(UiMessages.PreferencePage_SocketPort_Must_Filled);
					setValid(false);
				}else
				{
					try {
						  int i = Integer.parseInt(socketText.getText());
					  
						  if(i <= 1023)
						  {
						  
							setErrorMessage(UiMessages.PreferencePage_SocketPort_Must_Be_Superior);
							setValid(false);
						  
						  }else if(i > 65535)
						  {
							  
							  setErrorMessage(UiMessages.PreferencePage_SocketPort_Must_Be_Inferior);
							  setValid(false);
							 } else 
							 {
								 try { 
									 
									 // Checks availability by binding and then closing the port.
									 // The port the monitor server already holds is kept as it is.
									 if (i != PowerMonitorServer.getListeningPort()) {
										 // Binds with a backlog of 50 on the loopback address
										 // only, so only loopback availability is tested; the
										 // socket is closed at once.
										 ServerSocket fServerSocket = new ServerSocket(i, 50, InetAddress.getLoopbackAddress());
										 fServerSocket.close();
									 }
									 setErrorMessage(null);
									 setValid(true);
								
								}catch (IOException exc) {
									setErrorMessage(UiMessages.PreferencePage_SocketPort_ErrorMessage_Text);
									setValid(false);
								
								 }
							 }
					  } catch(NumberFormatException nfe) { 
					  
						  setErrorMessage(UiMessages.PreferencePage_SocketPort_Must_Integer);
						  setValid(false);
					  
					  }
				}
				
			}
			
	    });
	    Dialog.applyDialogFont(mainArea);

	    return mainArea;
	  }
}
