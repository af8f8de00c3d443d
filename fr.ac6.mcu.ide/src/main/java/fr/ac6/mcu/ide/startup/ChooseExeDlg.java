package fr.ac6.mcu.ide.startup;

import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Choice Dialog
 *
 */
public class ChooseExeDlg extends Dialog {

	IProject projetSelected;
	int comboSelect;

	Combo comboProject;
	Combo cmbProject;

	Button btnProject;

	IProject[] projects;

	Text txtExec;
	Button btnExec;

	File executableFile;

	String extensionArtifact;

	/**
	 * Return codes of saveInput, tested by okPressed; any other value keeps the dialog open with
	 * no message (CODE_TOOL_ERROR: saveInput has shown the dump tool's error itself).
	 */
	private int CODE_OK=0;
	private int CODE_NO_FILE=1;
	private int CODE_BAD_FORMAT=2;
	private int CODE_TOOL_ERROR=3;

	Shell shell;

	/**
	 *
	 * @param parentShell instance of the workbench Shell
	 * @param prj project selected if a project is used for Monitoring
	 * @param exec Executable name used if no project are tracked.
	 */
	public ChooseExeDlg(Shell parentShell,IProject prj,File exec) {
		super(parentShell);
		comboSelect=0;
		projetSelected=prj;
		executableFile=exec;
		// SWT.MODELESS lets the workbench keep taking input while the dialog is open.
		setShellStyle(this.getShellStyle() | SWT.RESIZE | SWT.MODELESS);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(UiMessages.ChoiceDialog_Choice);
		shell.setMinimumSize(new Point(300, 150));
		// Kept so that okPressed can parent its error dialogs to this shell.
		this.shell=shell;
	}

	protected Control createDialogArea(Composite parent) {

		Composite dialogArea = new Composite(parent, SWT.NONE);
		dialogArea.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		dialogArea.setLayout(new GridLayout(3, false));

		GridData gridData;

		Label lblProject = new Label(dialogArea, SWT.NONE);
		lblProject.setText(UiMessages.ChoiceDialog_Select_Project);

		cmbProject = new Combo(dialogArea, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 200;
		cmbProject.setLayoutData(gridData);
		// Entry 0 is always the "no project" choice, so combo indices are one higher than the
		// filtered project indices.
		cmbProject.add(UiMessages.ChoiceDialog_No_Project);

		projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

		int firstGoodProject=-1;
		for (int i = 0; i < projects.length; i++) {
			// The workspace project whose name contains "RemoteSystemsTempFiles" is never offered
			// as a build project.
			if (!projects[i].getName().contains("RemoteSystemsTempFiles")) {
				cmbProject.add(projects[i].getName());
				if (firstGoodProject==-1)
				{
					firstGoodProject=i;
				}
			}
		}

		// Preselect the first usable project, if any
		if (cmbProject.getItems().length > 1) {
			cmbProject.select(1);
			projetSelected = projects[firstGoodProject];

		} else
			cmbProject.select(0);

		cmbProject.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String projName = cmbProject.getItem(cmbProject.getSelectionIndex());

				// Choosing "no project" only clears projetSelected; extensionArtifact and the text
				// field keep their previous values.
				if (projName.equalsIgnoreCase(UiMessages.ChoiceDialog_No_Project)) {
					projetSelected = null;

				}

				// Project names are matched ignoring case, so more than one match can occur; the
				// last match wins and each match runs a new search.
				for (int i = 0; i < projects.length; i++) {
					if (projects[i].getName().equalsIgnoreCase(projName)) {
						projetSelected = projects[i];
						findExecutableunderProject();
					}

				}

			}
		});
		Label lblempty = new Label(dialogArea, SWT.NONE);
		lblempty.setText("");

		Label lblExec = new Label(dialogArea, SWT.NONE);
		lblExec.setText(UiMessages.ChoiceDialog_Select_Elf);

		txtExec = new Text(dialogArea, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 200;
		txtExec.setLayoutData(gridData);
		if (executableFile != null)
			txtExec.setText(executableFile.getPath());
		// Runs after txtExec exists, because the search may write the path it finds into it.
		findExecutableunderProject();

		txtExec.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent evt) {

			}

		});

		btnExec = new Button(dialogArea, SWT.PUSH);
		btnExec.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog=new FileDialog(parent.getDisplay().getActiveShell(), SWT.OPEN);
				// extensionArtifact is "*" without a usable project, which gives the filter "*.*".
				String[] extensions = { "*." + extensionArtifact };
				dialog.setFilterExtensions(extensions);
				if (projetSelected!=null) {
					dialog.setFilterPath(projetSelected.getLocation().toOSString());
				}
				dialog.setText(UiMessages.ChoiceDialog_Select_Elf);
				String res=dialog.open();
				if (res!=null) {
					executableFile=new File(res);
					txtExec.setText(res);
				}

			}
		});
		btnExec.setLayoutData(new GridData(SWT.FILL, SWT.RIGHT, false, false, 1, 1));
		btnExec.setText("...");
		return dialogArea;

	}

	/**
	 * Find in the selected Project the suitable Binary
	 *
	 */
	void findExecutableunderProject() {

		// Also sets extensionArtifact, which the browse button uses for its file filter.
		if ((projetSelected != null) && (!projetSelected.getName().contains("RemoteSystemsTempFiles"))) {

			IResource[] resourcesFolder = null;
			String pathBinary = "";

			IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(projetSelected);
			// getBuildInfo returns null for a project that is not a managed build project (or is closed):
			// it gets the filter of no project.
			extensionArtifact = info != null ? info.getBuildArtifactExtension() : "*";
			int count = 0;
			try {
				resourcesFolder = projetSelected.members();
				ArrayList res = new ArrayList();
				getFiles(res, resourcesFolder);

				for (int i = 0; i < res.size(); i++) {
					String nametest = ((IResource) res.get(i)).getName();
					IResource r = (IResource) res.get(i);
					if (r.getType() == IResource.FILE) {
						String ext = r.getFileExtension();
						if (ext != null && (ext.equalsIgnoreCase(extensionArtifact))) {

							(count)++;
							pathBinary = ((IResource) res.get(i)).getLocation().toOSString();

						}
					}
				}

			} catch (CoreException e) {
				e.printStackTrace();
			}
			// The path is filled in only when exactly one file has the artifact extension; with
			// zero or several matches the field is left as it was.
			if (count == 1) {
				executableFile = new File(pathBinary);
				txtExec.setText(pathBinary);
			}

		} else
			extensionArtifact = "*"; // no usable project selected.

	}

	/**
	 * Get all files under the given resources. Do a recursive search on all folders
	 *
	 * @param target list receiving the IResource of each file found
	 * @param resources resources to search
	 */
	protected void getFiles(ArrayList target, IResource[] resources) {
		for (IResource res : resources) {
			if (res.getType() == IResource.FOLDER) {
				IFolder folder = (IFolder) res;

				try {
					IResource[] resourcesFolder = folder.members();

					getFiles(target, resourcesFolder);
				} catch (CoreException e) {
					e.printStackTrace();
				}

			} else if (res.getType() == IResource.FILE) {
				target.add(res);

			}

		}
	}

	/**
	 * Save the contents of the widgets and give the validity the user input
	 *
	 * @return
	 * 	0: Input is right
	 * 	1: No file selected
	 * 	2: Bad format of binary file
	 * 	3: The dump tool cannot be started or reports another error
	 */

	private int saveInput() {
		// Built from the text field, so a path that was typed takes priority over one chosen with
		// the browse button.
		executableFile = new File(txtExec.getText());

		// executableFile cannot be null here; only the empty-text test can return CODE_NO_FILE.
		if ((executableFile == null) || (txtExec.getText().isEmpty())) {
			return CODE_NO_FILE;
		}
		else {
			String pathCompiler="";
			String[] cmd;
			try {
				// If substitution fails, pathCompiler stays "" and the command becomes a separator
				// followed by the objdump name.
				pathCompiler = VariablesPlugin.getDefault().getStringVariableManager()
						.performStringSubstitution("${openstm32_compiler_path}", false);
			} catch (CoreException e) {
				e.printStackTrace();
			}

			String  exeObjdump;
			// Every OS other than Linux and macOS is given the ".exe" name.
			if ((Platform.getOS().equalsIgnoreCase("linux"))  || (Platform.getOS().equalsIgnoreCase("macosx")) )
			{	exeObjdump="arm-none-eabi-objdump";
			}
			else
			{
				exeObjdump="arm-none-eabi-objdump.exe";
			}
			// objdump -a prints archive headers; an unreadable format shows up as an error message
			// on stderr.
			cmd=new String[] { pathCompiler+File.separatorChar+exeObjdump, "-a", executableFile.toString() };

			Process proc = null;
			try {
				proc = Runtime.getRuntime().exec(cmd);
			} catch (IOException e) {
				// the dump tool cannot be started (no tool in that folder): say why
				MessageDialog.openError(shell, UiMessages.ChoiceDialog_Error_Title, e.getMessage());
				return CODE_TOOL_ERROR;
			}

			InputStream out = proc.getInputStream();
			InputStream err = proc.getErrorStream();
			PowerMonitorServer.MyBuffer bufferOut = new PowerMonitorServer.MyBuffer();
			PowerMonitorServer.MyBuffer bufferErr = new PowerMonitorServer.MyBuffer();
			PowerMonitorServer.MyThread readOutThread = new PowerMonitorServer.MyThread(bufferOut, out);
			PowerMonitorServer.MyThread readErrThread = new PowerMonitorServer.MyThread(bufferErr, err);
			// Closing stdin means objdump never waits for input.
			try {
				proc.getOutputStream().close();
			} catch (IOException e3) {
				e3.printStackTrace();
			}

			// Both streams are read on their own threads so that neither pipe can fill up and
			// block the process.
			readErrThread.start();
			readOutThread.start();

			StringBuffer slineErrBuff = new StringBuffer();
			StringBuffer slineOutBuff = new StringBuffer();
			String sErr;
			// stderr is drained completely before stdout; stdout keeps being read by its own
			// thread in the meantime.
			while ( (sErr = bufferErr.get()) != null) {

				slineErrBuff.append(sErr + " \n");
			}
			String outError = slineErrBuff.toString();

			Vector svList = new Vector();

			String sOut;
			int nbTgt = 0;
			while ((sOut = bufferOut.get()) != null) {

				slineOutBuff.append(sOut + " \n");

			}

			proc.destroy();
			// Only the text "format not recognized" is treated as a bad format; any other error output
			// (a file that does not exist, for one) is shown as the tool wrote it.
			if (!outError.isEmpty() && outError.contains("format not recognized")) {
				return CODE_BAD_FORMAT;
			}
			else if (!outError.isEmpty()) {
				MessageDialog.openError(shell, UiMessages.ChoiceDialog_Error_Title, outError.trim());
				return CODE_TOOL_ERROR;
			}
			else
				return CODE_OK;
		}
	}

	protected void okPressed() {

		int error=saveInput();
		if (error== CODE_OK)
		{
			super.okPressed();
		}
		else
		{
			if (error==CODE_NO_FILE) {
				MessageDialog.openError(shell, UiMessages.ChoiceDialog_Error_Title,UiMessages.ChoiceDialog_No_File_Selected);
			}
			if (error==CODE_BAD_FORMAT){
				MessageDialog.openError(shell, UiMessages.ChoiceDialog_Error_Title,UiMessages.ChoiceDialog_Format_Not_Recongnized);
			}

		}
	}


	public File getExecutableSelected() {
		return executableFile;
	}


	public IProject getProjectSelected() {
		return projetSelected;
	}

}
