/*
 * Runs a loopback TCP server that takes hexadecimal addresses from a client. It resolves each
 * address to a source file and line with the toolchain's readelf and addr2line, then opens that
 * line in a C editor. The constructor binds the server socket on the port stored in preferences,
 * and run() accepts one client at a time. For each client it first asks the user, on the UI
 * thread, for an executable and project, then handles each received line and answers errors with
 * numeric codes. The static fields fServerSocket, clientSocket, outW and fPort are shared between
 * the listener thread and closeSocketByPref, which sends the connected client the new port before
 * rebinding. Child process output is drained by MyThread readers into MyBuffer queues, where a
 * null entry marks the end of each stream.
 */
package fr.ac6.mcu.ide.startup;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.internal.ui.editor.CEditor;
import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;

/**
 * This class is used to connect and communicate with Power Monitor via a socket
 */
public class PowerMonitorServer extends Thread {

	/** error codes sent to Power Monitor */
	private static int PORT_BUSY = 1;
	private static int COMPIL_NO_DEBUG = 2;
	private static int BAD_COMPILER = 3;
	private static int PC_NOT_FOUND = 4;
	private static int USER_CANCEL = 5;

	/** the number of the port used by the socket */
	private static int fPort;

	/** the socket used for communication with Power Monitor */	
	private static volatile ServerSocket fServerSocket;
	
	/**
	 * The connection currently being served; run() assigns it after accept while closeSocketByPref
	 * reads it from another thread, which is why it is volatile.
	 */
	private static volatile Socket clientSocket;
	
	/**
	 * Writer on clientSocket's output, recreated in each place that replies; every reply is a
	 * single println of a code or of a port number.
	 */
	private static volatile PrintWriter outW;

	/** the selected executable */
	private File exec = null;

	/** the selected project */
	Project projectSelected = null;
	
	/** the default shell */
	Shell shell = null;	
	
	/** the preference key of the port used to connect Power Monitor */
	public static final String PREF_MONITOR_SOCKET_PORT = "SystemWorkbench.monitorSocketPort";
	
	/**
	 * constructor of the class
	 */
	public PowerMonitorServer() {
		fPort = MCUIdePlugin.getDefault().getPreferenceStore().getInt(PREF_MONITOR_SOCKET_PORT);
		try {
			// Bound on the loopback address with a backlog of 50, so connections can only come
			// from the same machine.
			fServerSocket = new ServerSocket(fPort, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			// If binding fails, for example because the port is taken, the dialog is built on the
			// UI thread and syncExec blocks the constructor until it closes. fServerSocket is left
			// unchanged, so getListeningPort reports -1 while it is null.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					shell = Display.getCurrent().getActiveShell();
					MsgErrorChangePortNumber msg = new MsgErrorChangePortNumber(shell,fPort);
					msg.open();
				}
			});			
		}
		
		MCUIdePlugin.logInfoMessage("Started socket, listening on port " + fServerSocket);
	}

	/**
	 * Returns the port the socket listens on, or -1 when it does not listen.
	 */
	public static int getListeningPort() {
		// Reads the volatile field once, so the null check, the closed check and getLocalPort all
		// see the same socket even if closeSocketByPref replaces it meanwhile.
		ServerSocket socket = fServerSocket;
		return socket != null && !socket.isClosed() ? socket.getLocalPort() : -1;
	}

	/** 
	 * Closes the socket and create a new one with the new value of the port preference.
	 * 
	 * @param portp
	 *            port number from preference
	 */
	public static void closeSocketByPref(int portp) {

		// The new port is written as a line to a connected client before the old socket closes, so
		// that client learns where to reconnect. Closing the server socket makes a blocked
		// accept() in run() throw an IOException, which run() catches before looping back to
		// accept on the replacement socket.
		try {
			if (fServerSocket != null) {
				if (clientSocket != null) {
					if (!clientSocket.isClosed()) {
						try {
							outW = new PrintWriter(clientSocket.getOutputStream(), true);
						} catch (IOException e) {
							e.printStackTrace();
						}
						outW.println(portp);
						outW.flush();
					}
				}
				fServerSocket.close();
			}
			fPort = portp;
			// If binding the new port fails, the exception is only printed and fServerSocket still
			// refers to the closed old socket, so getListeningPort returns -1.
			fServerSocket = new ServerSocket(fPort, 50, InetAddress.getLoopbackAddress());

		} catch (IOException e) {
			e.printStackTrace();
		}

		MCUIdePlugin.logInfoMessage("Started socket, listening on port " + fServerSocket);
	}

	/**
	 * This method listen on the socket and create a command line from information received by Power Monitor. The command line retrieve the source code 
	 * corresponding to hexadecimal pointcut sent by Power Monitor
	 */
	@Override
	public void run() {

		// Loops until a SocketTimeoutException ends the thread; other I/O errors close the current
		// client and the loop goes back to accept.
		while (true) {
			try {

				BufferedReader in = null;
				String hexaAdd ;
				Process proc = null;

				if (fServerSocket != null) {
					if (!fServerSocket.isClosed()) {
						// Blocks until a client connects; that connection is used for the whole
						// session that follows.
						clientSocket = fServerSocket.accept();

						// Open dialog box to choose the binary file corresponding to target project.
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								shell = Display.getCurrent().getActiveShell();

								// Create the dialog to choose the executable
								ChooseExeDlg dlgExe = new ChooseExeDlg(shell, projectSelected, exec);
								// exec and projectSelected persist across sessions and seed the
								// dialog's initial choice. On Cancel the client receives
								// USER_CANCEL and its socket is closed, which the check after
								// syncExec uses to skip the session.
								if (dlgExe.open() == Window.OK) {
									exec = dlgExe.getExecutableSelected();
									projectSelected = (Project) dlgExe.getProjectSelected();
								}
								else{// if Cancel is selected, send message to client
									if (!clientSocket.isClosed()) {
										try {
											outW = new PrintWriter(clientSocket.getOutputStream(), true);
										} catch (IOException e) {
											e.printStackTrace();
										}
										outW.println(USER_CANCEL);
										outW.flush();
									}
									try {
										clientSocket.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}

							}
						});

						// False when the user cancelled the dialog above.
						if (!clientSocket.isClosed()){
							
							outW = new PrintWriter(clientSocket.getOutputStream(), true);

							// BufferedReader is used to retrieve messages sent by Power Monitor 
							in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

							MyBuffer buf = new MyBuffer();

							// Read the hexadecimal addresses sent by Power Monitor to locate the source file
							while ((hexaAdd = in.readLine()) != null) {

								buf.add(hexaAdd);

								// Matching trims first, so " 0x08000F3A " and "8000f3a" pass,
								// while "pc=1234" fails and gets PC_NOT_FOUND before the next line
								// is read. The trim on the next line keeps surrounding spaces out
								// of the addr2line argument.
								if (!isHexAddress(hexaAdd)) {
									outW.println(PC_NOT_FOUND);
									outW.flush();
									continue;
								}
								hexaAdd = hexaAdd.trim();

								String pathCompiler = "";

								// retrieve the path to the tool chain
								try {
									// Reads the toolchain directory from the
									// openstm32_compiler_path string variable. On failure
									// pathCompiler stays empty and the tool path becomes the
									// separator followed by the tool name, e.g.
									// "/arm-none-eabi-readelf".
									pathCompiler = VariablesPlugin.getDefault().getStringVariableManager()
											.performStringSubstitution("${openstm32_compiler_path}", false);

								} catch (CoreException e) {
									e.printStackTrace();
								}

								String exeReadElf;

								// Get the good extension for the executable depending on the base of the operating system
								if ((Platform.getOS().equalsIgnoreCase("linux")) || (Platform.getOS().equalsIgnoreCase("macosx"))) {
									exeReadElf = "arm-none-eabi-readelf";
								} else {
									exeReadElf = "arm-none-eabi-readelf.exe";
								}

								// Execute the command line to check that the executable contains debug information
								String[] cmd = new String[] { pathCompiler + File.separatorChar + exeReadElf, "--debug-dump=info",
										exec.getPath() };

								try {
									// readelf is run once for every valid address received,
									// against the executable chosen in the dialog.
									proc = Runtime.getRuntime().exec(cmd);
								} catch (IOException e) {
									// readelf cannot be started (wrong tool chain path): the client gets BAD_COMPILER
									MCUIdePlugin.errorDialog(shell, UiMessages.ChoiceDialog_Error_Title, e.getMessage(), e);
									outW.println(BAD_COMPILER);
									outW.flush();
									continue;
								}

								// get the output and error flows
								InputStream out = proc.getInputStream();

								InputStream err = proc.getErrorStream();
								MyBuffer bufferOut = new MyBuffer();
								MyBuffer bufferErr = new MyBuffer();
								// Each MyThread constructor calls connect() on its buffer, so each
								// buffer has exactly one producer, and its null end marker appears
								// once that reader finishes.
								MyThread readOutThread = new MyThread(bufferOut, out);

								MyThread readErrThread = new MyThread(bufferErr, err);

								try {
									// Closing the child's stdin tells it that no input will come.
									proc.getOutputStream().close();
								} catch (IOException e) {
									e.printStackTrace();
								}

								// Both pipes are drained concurrently, so a child that fills its
								// error pipe cannot stall while only stdout is being read.
								readErrThread.start();

								readOutThread.start();

								try {
									proc.getOutputStream().close();
								} catch (IOException e) {
									e.printStackTrace();
								}

								String sOut;
								String sErr;
								StringBuffer slineErrBuff = new StringBuffer();

								String line = null;

								// Retrieve error messages (if any)
								while ((sErr = bufferErr.get()) != null) {
									// This loop blocks until readErrThread queues the end marker,
									// i.e. until the child closes its stderr.
									slineErrBuff.append(sErr + " \n");
								}

								// Look for debug information in the output
								while ((sOut = bufferOut.get()) != null) {
									// Stops at the first stdout line containing "debug", such as a
									// header naming the .debug_info section, and leaves the rest
									// of bufferOut unread.
									line = sOut;
									if (line.contains("debug")) {
										break;
									}
								}

								// line holds the matching line after a break, or the last line
								// otherwise, so testing contains again separates found from
								// exhausted; null means readelf printed nothing.
								if ((line != null) && (line.contains("debug"))) {

									String exeAddr2Line;

									if ((Platform.getOS().equalsIgnoreCase("linux")) || (Platform.getOS().equalsIgnoreCase("macosx"))) {
										exeAddr2Line = "arm-none-eabi-addr2line";
									} else {
										exeAddr2Line = "arm-none-eabi-addr2line.exe";
									}
									
									// addr2line -e prints "file:line" for the given address from
									// the executable's debug line table.
									cmd = new String[] { pathCompiler + File.separatorChar + exeAddr2Line, "-e", exec.getPath(), hexaAdd };

									try {
										proc = Runtime.getRuntime().exec(cmd);
									} catch (IOException e) {
										// addr2line cannot be started: the client gets BAD_COMPILER
										MCUIdePlugin.errorDialog(shell, UiMessages.ChoiceDialog_Error_Title, e.getMessage(), e);
										outW.println(BAD_COMPILER);
										outW.flush();
										continue;
									}

									out = proc.getInputStream();

									err = proc.getErrorStream();
									bufferOut = new MyBuffer();
									bufferErr = new MyBuffer();
									readOutThread = new MyThread(bufferOut, out);

									readErrThread = new MyThread(bufferErr, err);

									try {
										proc.getOutputStream().close();
									} catch (IOException e) {
										e.printStackTrace();
									}

									readErrThread.start();

									readOutThread.start();

									try {
										proc.getOutputStream().close();
									} catch (IOException e) {
										e.printStackTrace();
									}

									slineErrBuff = new StringBuffer();

									while ((sErr = bufferErr.get()) != null) {
										slineErrBuff.append(sErr + " \n");
									}

									line = null;
									int nbTgt = 0;
									// Only the last stdout line is kept; with a single address
									// addr2line prints one "file:line" line.
									while ((sOut = bufferOut.get()) != null) {
										line = sOut;

									}
									if (line == null) {
										// addr2line wrote nothing: it failed on the executable
										outW.println(BAD_COMPILER);
										outW.flush();
										continue;
									}
									// addr2line prints question marks, as in "??:0" or "main.c:?",
									// when the address has no line information.
									if (line.contains("?")) { 
										// PC not found in the mapping address table
										Display.getDefault().syncExec(new Runnable() {
											public void run() {
												shell = Display.getCurrent().getActiveShell();
												MessageDialog.openError(shell, UiMessages.ChoiceDialog_Error_Title,
														UiMessages.ChoiceDialog_Error_PC_NOT_Found);
											}
										});
										outW.println(PC_NOT_FOUND);
										outW.flush();
									}
									else{
										// Splitting at the last colon keeps a drive colon such as
										// "C:" inside filename. For "/w/Src/main.c:42
										// (discriminator 3)", tmp is "42 (discriminator 3)" and
										// sLine stops before the space preceding "(", giving "42";
										// "main.c:42" gives "42" directly.
										String filename = line.substring(0, line.lastIndexOf(":"));
										File file = new File(filename);
										Path path = new Path(file.getAbsolutePath());
										String tmp = line.substring(line.lastIndexOf(":") + 1, line.length());
										String sLine = "";
										if (tmp.contains("(")) {
											sLine = tmp.substring(0, tmp.indexOf("(") - 1);
										} else {
											sLine = line.substring(line.lastIndexOf(":") + 1, line.length());
										}

										int numLine = Integer.parseInt(sLine);

										if (!line.isEmpty()) {
											// Without a selected project, the file is opened by
											// its absolute URI. With a project, only workspace
											// files whose location equals the addr2line path are
											// opened.
											if (projectSelected == null) {

												// Editors may only be opened on the UI thread, so
												// the listener waits here until the editor is shown.
												Display.getDefault().syncExec(new Runnable() {
													public void run() {
														IWorkbenchPage page = PlatformUI.getWorkbench()
																.getActiveWorkbenchWindow().getActivePage();
														IEditorPart openEditor = null;

														try {
															openEditor = IDE.openEditor(page, file.toURI(),
																	"org.eclipse.cdt.ui.editor.CEditor", true);

														} catch (PartInitException e1) {
															e1.printStackTrace();
														}

														// Only a CDT C editor supplies the document used for
														// the line offsets; if another editor type opens,
														// nothing is selected.
														if (openEditor instanceof CEditor) {
															CEditor textEditor = (CEditor) (openEditor);
															IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());

															try {
																textEditor.selectAndReveal(document.getLineOffset(numLine - 1),document.getLineLength(numLine - 1));
															} catch (BadLocationException e) {
																e.printStackTrace();
															}
														}
													}
												});
											}


											else{
												// Retrieve the list of source files to find out which one contains source code to highlight.
												IResource[] resourcesFolder = null;
												try {
													// members() lists only the project's top level;
													// getFiles flattens nested folders into res.
													resourcesFolder = projectSelected.members();
													ArrayList res = new ArrayList();

													getFiles(res, resourcesFolder);
													for (int index = 0; index < res.size(); index++) {
														IResource r = ((IResource) res.get(index));
														// Compares each resource's filesystem location with
														// the absolute path from addr2line; every match is
														// opened and highlighted, not only the first.
														if (r.getLocation().equals(path)) {

															Display.getDefault().syncExec(new Runnable() {
																public void run() {
																	IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
																	IEditorPart openEditor = null;

																	try {
																		openEditor = IDE.openEditor(page, r.getLocationURI(),"org.eclipse.cdt.ui.editor.CEditor", true);

																	} catch (PartInitException e1) {
																		e1.printStackTrace();
																	}

																	if (openEditor instanceof CEditor) {
																		CEditor textEditor = (CEditor) (openEditor);
																		IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());

																		try {
																			textEditor.selectAndReveal(document.getLineOffset(numLine - 1), document.getLineLength(numLine - 1));
																		} catch (BadLocationException e) {
																			e.printStackTrace();
																		}
																	}
																}
															});

														}
													}
												} catch (CoreException e) {
													e.printStackTrace();
												}
											}
										}
									}

								}
								else{
									// Reached when readelf printed no line containing "debug". The
									// user is told, then asked again for an executable, and the
									// new choice applies to the next address received.
									Display.getDefault().syncExec(new Runnable() {
										public void run() {
											shell = Display.getCurrent().getActiveShell();
											MessageDialog.openError(shell, UiMessages.ChoiceDialog_Error_Title,
													UiMessages.ChoiceDialog_No_Debug_Info);	   

										}
									});
									Display.getDefault().syncExec(new Runnable() {
										public void run() {

											shell = Display.getCurrent().getActiveShell();
											// Create the dialog to choose the executable
											ChooseExeDlg dlgExe = new ChooseExeDlg(shell, projectSelected, exec);
											if (dlgExe.open() == Window.OK) {
												exec = dlgExe.getExecutableSelected();
												projectSelected = (Project) dlgExe.getProjectSelected();
											}
											else{// if Cancel is selected, send message to client
												if (!clientSocket.isClosed()) {
													try {
														outW = new PrintWriter(clientSocket.getOutputStream(), true);
													} catch (IOException e) {
														e.printStackTrace();
													}
													outW.println(USER_CANCEL);
													outW.flush();
												}
												try {
													clientSocket.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										}
									});
									// Sent after the dialog whether the user chose a new
									// executable or cancelled.
									outW.println(COMPIL_NO_DEBUG);
									outW.flush();
								}

							}
							// Reached once the client closes its end and readLine returns null.
							clientSocket.close();
							buf.disconnect();
						}
					}
				}
			} catch (SocketTimeoutException s) {
				// A timeout from accept or a read ends the listener thread for good.
				break;
			} catch (IOException e) {					
				e.printStackTrace();
				// a read or write error with the client: its socket is closed before the next accept
				if (clientSocket != null) {
					try {
						clientSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Checks that the value received from Power Monitor is a hexadecimal address
	 */
	private static boolean isHexAddress(String s) {
		// An optional 0x or 0X prefix must be followed by at least one hex digit, so a bare "0x"
		// fails.
		return s.trim().matches("(0[xX])?[0-9a-fA-F]+");
	}

	/**
	 * Search recursively for all files
	 * 
	 * @param allFiles
	 * 		ArrayList populated with all files
	 * @param resources
	 * 		resources retrieved by iteration
	 * 
	 */
	protected void getFiles(ArrayList allFiles, IResource[] resources) {

		// Depth-first walk: folders recurse through their members, files are appended, and other
		// resource types are skipped. A folder whose members cannot be read is reported and
		// skipped while the walk continues.
		for (IResource res : resources) {

			if (res.getType() == IResource.FOLDER) {
				IFolder folder = (IFolder) res;
				try {
					IResource[] resourcesFolder = folder.members();
					getFiles(allFiles, resourcesFolder);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			} else if (res.getType() == IResource.FILE) {
				allFiles.add(res);
			}
		}
	}

	/**
	 * Thread used to receive information from commands line
	 */
	public static class MyThread extends Thread {

		private MyBuffer buffer;
		private InputStream in;

		/**
		 * Calling connect() here rather than in run() counts the reader before it starts, so a
		 * consumer cannot reach the end marker early.
		 */
		public MyThread(MyBuffer buffer, InputStream in) {
			this.in = in;
			this.buffer = buffer;
			buffer.connect();
		}

		@Override
		public void run() {
			String s;
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			try {
				// Each line is queued as it arrives; at end of stream the reader disconnects, and
				// the last connected reader's disconnect queues null as the end marker.
				while ((s = br.readLine()) != null) {

					buffer.add(s);

				}
				in.close();
				buffer.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Used to store informations received from commands lines
	 */
	public static class MyBuffer {

		/**
		 * FIFO of lines; the list's own monitor guards both add/notify and wait/remove.
		 */
		private List<String> list = Collections.synchronizedList(new LinkedList<String>());

		/**
		 * Number of producers attached by connect(); when disconnect brings it back to 0, null is
		 * queued as the end marker.
		 */
		private int nbConnected = 0;

		public void add(String s) {

			synchronized (list) {
				list.add(s);
				list.notify();
			}
		}

		/**
		 * Waits if the queue is empty until add() notifies, then removes the head; a null result
		 * means all producers have disconnected.
		 */
		public String get() {
			System.err.flush();
			String s;

			synchronized (list) {
				if (list.size() == 0) {
					try {
						list.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				s = list.remove(0);
			}
			return s;
		}

		public void connect() {
			nbConnected++;

		}

		public void disconnect() {
			nbConnected--;
			if (nbConnected == 0) {
				this.add(null);
			}
		}
	}

	/**
	 * Display an error message when the socket cannot be opened on the configured port.
	 */
	public class MsgErrorChangePortNumber extends Dialog {

		private int port;

		protected MsgErrorChangePortNumber(Shell parentShell, int port) {
			super(parentShell);
			this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
			this.port = port;

		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(UiMessages.PowerMonitor_Title_Dialog_Port_Occupied);
		}

		@Override
		protected Control createDialogArea(Composite parent) {

			// Three-column grid in which the empty label and the link each span two columns, with
			// a width hint of 300 dialog units.
			Composite dialogArea = new Composite(parent, SWT.NONE);
			dialogArea.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			dialogArea.setLayout(new GridLayout(3, false));

			Label lblEmpty = new Label(dialogArea, SWT.NONE);
			lblEmpty.setText("");

			GridDataFactory.fillDefaults().span(2, 1).align(SWT.FILL, SWT.BEGINNING).grab(true, false)
					.hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT).applyTo(lblEmpty);

			

			// Looks up the preference page by id so that its label appears in the message;
			// clicking the link opens that same page in a preference dialog.
			IPreferenceNode node = getPreferenceNode("fr.ac6.mcu.ide.ui.properties.configurationPortPowerMonitor"); //$NON-NLS-1$
				Link linkhtml = new Link(dialogArea, SWT.WRAP);

				linkhtml.setText(MessageFormat.format(UiMessages.PowerMonitor_Text_Msg_Pref, new Object[] {node.getLabelText() }));


				linkhtml.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						PreferenceDialog prefDialog = PreferencesUtil.createPreferenceDialogOn(linkhtml.getShell(),
								"fr.ac6.mcu.ide.ui.properties.configurationPortPowerMonitor", null, null); // $NON-NLS-1$																								
								prefDialog.open();
					}
				});

				GridDataFactory.fillDefaults().span(2, 1).align(SWT.FILL, SWT.BEGINNING).grab(true, false)
				.hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT).applyTo(linkhtml);


			return dialogArea;
		}

		/**
		 * Walks every registered preference node in pre-order and returns the first whose id
		 * equals pageId, or null when none does.
		 */
		private IPreferenceNode getPreferenceNode(String pageId) {
			// Get preference pages
			Iterator<?> rootNode = PlatformUI.getWorkbench().getPreferenceManager().getElements(PreferenceManager.PRE_ORDER).iterator();

			while (rootNode.hasNext()) {
				IPreferenceNode node = (IPreferenceNode) rootNode.next();
				if (node.getId().equals(pageId)) {
					return node;
				}
			}
			return null;
		}

		@Override
		protected void okPressed() {
			super.okPressed();
		}

	}
}
