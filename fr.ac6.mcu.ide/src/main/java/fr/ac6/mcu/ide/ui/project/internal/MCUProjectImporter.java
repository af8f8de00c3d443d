/*
 * Imports an Eclipse project into the workspace on a remote request, or refreshes it if it is
 * already there. importProject turns the given path (a file URI or a plain path) into a .project
 * file and rejects a missing project or one that holds the workspace root. It then runs a
 * ProjectOperation under a busy cursor, which creates the project, or opens and refreshes it, and
 * may ask to delete a same-named project at another location before a second run.
 * testImportProject predicts the outcome without changing the workspace. All messages go through
 * display, which works from any thread and prints to stdout in non-intrusive mode.
 */
package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.project.rmi.IMCUImporterStatus;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;
import fr.ac6.mcu.utils.MCUUtilsActivator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

public class MCUProjectImporter implements IMCURmiProjectImporter {
	/**
	 * Created on first use; getInstance hands back this same object on every later call.
	 */
	private static MCUProjectImporter instance;
	/**
	 * Reset at the start of each import and set by ProjectOperation only when it creates a new
	 * project; it decides whether the success dialog appears.
	 */
	private boolean creationDone;

	public static MCUProjectImporter getInstance() {
		if (instance == null)
			instance = new MCUProjectImporter();

		return instance;
	}

	@Override
	public long getAPIVersion() {
		return 2;
	}

	@Override
	public void importProject(String path) throws RemoteException {
		MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", String.format("Receive RMI request to import the project '%s'", path));
		importProjectImpl(path);
	}

	/**
	 * Blocks the calling thread until the operation ends. A CoreException from reading the
	 * .project is only logged, and other failures are reported through dialogs, so nothing is
	 * thrown.
	 */
	public void importProjectImpl(String path) {
		try {
			creationDone = false;
			File file = null;

			try {
				// A string that is not a URI, or a URI that File rejects, throws
				// IllegalArgumentException and leaves file null, so the plain path is used.
				// Example: "file:/home/u/proj" becomes /home/u/proj, while "/home/u/proj" is a
				// relative URI, File rejects it and the plain path is taken.
				URI uri = URI.create(path);

				file = new File(uri);
			} catch (IllegalArgumentException e) {
			}

			if (file == null)
				file = new File(path);
			// Kept for the macOS cleanup further down, which needs the path as requested rather
			// than the resolved .project.
			final File requested = file;

			// A file path points to the .project beside it, so naming any file in the project
			// folder works: /p/proj/.cproject gives /p/proj/.project. A folder path points to the
			// .project inside it.
			if (file.isFile())
				file = new File(file.getParentFile(), ".project");
			else
				file = new File(file, ".project");

			// Brings the first workbench window to the front asynchronously so the dialogs that
			// follow can be seen.
			if (!MCUUtilsActivator.isNonIntrusiveRuntime()) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().forceActive();
						} catch (Exception e) {
							MCUIdePlugin.logException(e);
						}
					}
				});
			}

			// The message names the folder, not the .project file itself.
			if (file.isFile() == false) {
				display(MessageDialog.ERROR, "Project not found...", String.format("The path '%s' does not refer to a valid Eclipse project location: a .project is expected", file.getParent()));
				return;
			}

			File workspaceRoot = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();

			// A project folder equal to, or containing, the workspace root is rejected. Paths are
			// compared segment by segment, so a sibling folder whose name starts the root's passes.
			if (new Path(file.getParentFile().getAbsolutePath()).isPrefixOf(new Path(workspaceRoot.getAbsolutePath()))) {
				display(MessageDialog.ERROR, "Inconsistency detected...",
						String.format("Inconsistency detected between the project to import and the workspace location:\n"
								+ "The workspace location cannot be part of the project, please choose another workspace folder.\n\nWorkspace: %s\nProject: %s",
								workspaceRoot.getAbsolutePath(), file.getParent()));
				return;
			}

			// The workspace handle comes from the name stored in .project, not from the folder
			// name, and may not exist yet. A CoreException here reaches the outer catch and is
			// only logged.
			final IProjectDescription description = ResourcesPlugin.getWorkspace().loadProjectDescription(new Path(file.getAbsolutePath()));
			final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(description.getName());
			final File fFile = file;

			// syncExec makes this thread wait for the operation and any second run, so the macOS
			// cleanup and the creationDone check below see the final state.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
						ProjectOperation operation = new ProjectOperation(shell, description, fFile, project);

						// busyCursorWhile runs the operation off the UI thread, which is why
						// display calls inside it go through syncExec.
						PlatformUI.getWorkbench().getProgressService().busyCursorWhile(operation);
						// The second run happens only when the first run set doRelaunch after
						// starting the delete command. The flag stays true, so the second run
						// skips the location question.
						if (operation.shouldRelaunch())
							PlatformUI.getWorkbench().getProgressService().busyCursorWhile(operation);
					} catch (InterruptedException e) {
						MCUIdePlugin.logException(e);
					} catch (InvocationTargetException e) {
						// The operation wraps rethrown CoreExceptions in
						// InvocationTargetException; the message of the wrapped exception is
						// shown.
						display(MessageDialog.ERROR, "Internal error...", e.getTargetException().getMessage());
					}
				}
			});

			// On macOS, remove the .osx.project file left by CubeMX
			if (Platform.getOS().equals(Platform.OS_MACOSX)) {
				// This uses the requested file (from the URI or plain path), not the resolved
				// .project, so only a request naming the .osx.project file itself causes a delete.
				file = requested;
				if (file.getName().equals(".osx.project")) {
					file.delete();
					MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", String.format("Deleted CubeMX file '%s'", path));
				} else
					MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", String.format("'%s' not deleted, not a CubeMX file", path));
			}

			// Only a newly created project gets a success dialog; refreshing an existing one
			// reports nothing.
			if (creationDone)
				display(MessageDialog.INFORMATION, "Operation completed...", String.format("Successfully imported the project '%s' into the workspace.", description.getName()));

			MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", String.format("Imported/refreshed project '%s'", path));
		} catch (CoreException e) {
			MCUIdePlugin.logException(e);
		}
	}

	/**
	 * Returns the dialog result, which is non-null only for MessageDialog.QUESTION. Off the UI thread
	 * it blocks in syncExec until the user answers.
	 */
	private Boolean display(final int type, final String title, final String message) {
		if (Display.getDefault().getThread() == Thread.currentThread())
			return showMessageDialog(type, title, message);

		// Carries the dialog result out of the runnable that syncExec runs on the UI thread.
		final AtomicReference<Boolean> ret = new AtomicReference<>();

		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				ret.set(showMessageDialog(type, title, message));
			}
		});

		return ret.get();
	}

	/**
	 * Reports what importProject would do, without changing the workspace. Unlike
	 * importProjectImpl, it reads path only as a plain file path, not as a URI. Each return resets
	 * and fills the object from MCUImporterStatus.getInstance().
	 */
	@Override
	public IMCUImporterStatus testImportProject(String path) throws RemoteException {
		File file = new File(path);

		if (file.isFile())
			file = new File(file.getParentFile(), ".project");
		else
			file = new File(file, ".project");

		try {
			IProjectDescription description = ResourcesPlugin.getWorkspace().loadProjectDescription(new Path(file.getAbsolutePath()));
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(description.getName());

			// Same name in the same folder: the project exists and the import is doable as a
			// refresh. Same name in another folder: it exists but is not doable.
			if (project.exists()) {
				// The project's location is resolved even in the default workspace location, where
				// the descriptions' location URIs are null.
				if (project.getLocation().equals(new Path(file.getParentFile().getAbsolutePath())))
					return MCUImporterStatus.getInstance().reset().setExist(true).setDoable(true)
							.setErrorMessage("This project already exists into the workspace, a refresh will be performed instead");
				else
					return MCUImporterStatus.getInstance().reset().setExist(true).setDoable(false)
							.setErrorMessage("A project with this name already exists into the workspace, but refers to another location '"
									+ project.getLocationURI().getPath() + "'");
			}
		} catch (CoreException e) {
			MCUIdePlugin.log(e);
			// A missing or unreadable .project gives exist=false and doable=false, with the
			// exception's message.
			return MCUImporterStatus.getInstance().reset().setExist(false).setDoable(false).setErrorMessage(e.getMessage());
		}

		// No project of that name is in the workspace, so a fresh import is possible.
		return MCUImporterStatus.getInstance().reset().setExist(false).setDoable(true);
	}

	/**
	 * The type is MessageDialog.ERROR, INFORMATION or QUESTION. Unknown types show nothing and return
	 * null. In non-intrusive mode the message goes to stdout and true is returned, so questions
	 * count as accepted.
	 */
	private Boolean showMessageDialog(int type, String title, String message) {
		if (MCUUtilsActivator.isNonIntrusiveRuntime()) {
			System.out.println("[Non-intrusive runtime mode] dialog message: " + message);
			return true;
		}

		Boolean ret = null;

		try {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

			switch (type) {
			case MessageDialog.ERROR:
				MessageDialog.openError(shell, title, message);
				break;
			case MessageDialog.INFORMATION:
				MessageDialog.openInformation(shell, title, message);
				break;
			case MessageDialog.QUESTION:
				ret = MessageDialog.openQuestion(shell, title, message);
				break;
			}
		} catch (Exception e) {
			MCUIdePlugin.logException(e);
		}

		return ret;
	}

	/**
	 * Creates a missing project, or opens and refreshes an existing one. When a project of the
	 * same name lives in another folder, the user is asked. A yes runs the framework
	 * delete-resources command and, if the project is gone, marks a relaunch. A no, or a project
	 * that survives the command, ends with an "Aborted" message.
	 */
	private final class ProjectOperation extends WorkspaceModifyOperation {
		private final IProjectDescription description;
		private final File fFile;
		private final IProject project;
		private Shell shell;
		private boolean doRelaunch = false;

		private ProjectOperation(Shell shell, IProjectDescription description, File fFile, IProject project) {
			this.description = description;
			this.fFile = fFile;
			this.project = project;
			this.shell = shell;
		}

		@Override
		public void execute(IProgressMonitor monitor) throws CoreException {
			try {
				if (monitor.isCanceled())
					throw new OperationCanceledException();

				if (!project.exists()) {
					project.create(description, monitor);

					creationDone = true;
				} else {
					Boolean answer = null;

					// Asked only on the first run and only when the folders differ; a project at
					// the same location is simply opened and refreshed. Otherwise answer stays
					// null, so execution goes on to open and refresh.
					if (!doRelaunch && !project.getLocation().equals(new Path(fFile.getParentFile().getAbsolutePath()))) {
						answer = display(MessageDialog.QUESTION, "Project exists...",
								"A project '" + project.getName() + "' already exist into the workspace:" + "\n" + "This: " + project.getLocation().toOSString() + "\n"
										+ "Their: " + new Path(fFile.getParentFile().getAbsolutePath()).toOSString() + "\n\n"
										+ "Would you like to remove it and import the new version?");

						// If the dialog fails, showMessageDialog returns null. Then nothing is
						// deleted, and since the abort check below also needs a non-null answer,
						// the project is opened and refreshed.
						if (answer != null && answer) {
							Display.getDefault().syncExec(new Runnable() {
								@Override
								public void run() {
									StructuredSelection selection = new StructuredSelection(project);
									ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
									IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
									Command cmd = commandService.getCommand("org.eclipse.ltk.ui.refactoring.commands.deleteResources");

									if (cmd.isDefined() == false) {
										MCUIdePlugin.logErrorMessage("Cannot ask the framework to delete the project because 'org.eclipse.ltk.ui.refactoring.commands.deleteResources' is not defined");
										return;
									}

									// The handler sees the project as its selection and default
									// variable, and the import's shell as activeShell.
									EvaluationContext context = new EvaluationContext(handlerService.createContextSnapshot(false), selection.toList());

									context.addVariable("selection", selection);
									context.addVariable("activeShell", shell);

									try {
										// Set before the command runs; the existence check after
										// syncExec clears it again if the project is still there.
										doRelaunch = true;
										handlerService.executeCommandInContext(new ParameterizedCommand(cmd, null), null, context);
									} catch (Exception e) {
										MCUIdePlugin.log(e);
									}
								}
							});

							// A project still present after the command counts as a refusal: no
							// relaunch, and the abort message follows.
							if (project.exists()) {
								answer = false;
								doRelaunch = false;
							}
						}
					}

					if (answer != null && !answer) {
						display(MessageDialog.INFORMATION, "Import...", "Aborted import request.");
						return;
					}
				}

				project.open(monitor);
				project.refreshLocal(IResource.DEPTH_INFINITE, monitor);

				if (monitor.isCanceled())
					throw new OperationCanceledException();
			} catch (CoreException e) {
				// CoreExceptions go on to the caller wrapped in InvocationTargetException. Any
				// other exception, including OperationCanceledException, is only logged.
				throw e;
			} catch (Exception e) {
				MCUIdePlugin.log(e);
			} finally {
				monitor.done();
			}
		}

		public boolean shouldRelaunch() {
			return doRelaunch;
		}
	}

	/**
	 * Examples: level 0x11 shows an error dialog, 0x01 an information dialog, 0x10 only writes to
	 * the error log, and 0x00 only reaches the debug log.
	 */
	@Override
	public void report(int level, String message, String title) throws RemoteException {
		MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer/client", String.format("[CLIENT LOG] '%s'", message));
		// bit 0x01: show a message dialog, bit 0x10: error level
		if ((level & 1) == 1) {
			if ((level & 0x10) == 0x10)
				display(MessageDialog.ERROR, title, message);
			else
				display(MessageDialog.INFORMATION, title, message);
		} else if ((level & 0x10) == 0x10) {
			MCUIdePlugin.logErrorMessage(message);
		}
	}
}
