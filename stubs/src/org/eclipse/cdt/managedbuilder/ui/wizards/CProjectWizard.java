// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * The New C Project wizard: project name, location and project type, the configurations, then
 * the contributed pages whose tool chain filter matches. Finish creates the managed C project
 * with the checked configurations, then runs the operations of the shown contributed pages in
 * page order.
 */
public class CProjectWizard extends Wizard implements INewWizard {
	private MainPage mainPage;
	private CDTConfigWizardPage cfgPage;

	public CProjectWizard() {
		setWindowTitle("New C Project");
		setNeedsProgressMonitor(true);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		MBSCustomPageManager.init();
		mainPage = new MainPage();
		cfgPage = new CDTConfigWizardPage(() -> mainPage.configurations);
		for (IWizardPage page : new IWizardPage[] { mainPage, cfgPage }) {
			addPage(page);
			MBSCustomPageManager.addStockPage(page);
		}
		try {
			MBSCustomPageManager.loadExtensions();
		} catch (CoreException e) {
			Platform.getLog(getClass()).log(e.getStatus());
		}
		for (MBSCustomPageData data : MBSCustomPageManager.getCustomPageData())
			addPage(data.getWizardPage());
	}

	/**
	 * Each page control is made when the page is first shown, after the pages before it
	 */
	@Override
	public void createPageControls(Composite pageContainer) {
	}

	private boolean isShown(IWizardPage page) {
		for (MBSCustomPageData data : MBSCustomPageManager.getCustomPageData())
			if (data.getWizardPage() == page)
				return data.isPageActive(cfgPage.getCfgItems(true));
		return true;
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		IWizardPage[] pages = getPages();
		int i = List.of(pages).indexOf(page);
		while (++i < pages.length)
			if (isShown(pages[i]))
				return pages[i];
		return null;
	}

	/**
	 * Finish is offered on the last shown page.
	 */
	@Override
	public boolean canFinish() {
		IWizardPage page = getContainer().getCurrentPage();
		return page != null && page.isPageComplete() && getNextPage(page) == null;
	}

	@Override
	public boolean performFinish() {
		IProject project = mainPage.getProjectHandle();
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
		if (!mainPage.useDefaults())
			description.setLocationURI(mainPage.getLocationURI());
		CfgHolder[] cfgs = cfgPage.getCfgItems(true);
		try {
			getContainer().run(false, true, monitor -> {
				try {
					createProject(project, description, cfgs, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
			for (MBSCustomPageData data : MBSCustomPageManager.getCustomPageData())
				if (data.isPageActive(cfgs))
					if (data.getOperation() instanceof IRunnableWithProgress)
						getContainer().run(false, true, (IRunnableWithProgress) data.getOperation());
					else if (data.getOperation() instanceof Runnable)
						((Runnable) data.getOperation()).run();
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			ErrorDialog.openError(getShell(), "Project creation failed", null, t instanceof CoreException
					? ((CoreException) t).getStatus() : org.eclipse.core.runtime.Status.error(String.valueOf(t), t));
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	/**
	 * Creates the C project and its configurations from the given extension configurations.
	 */
	private static void createProject(IProject project, IProjectDescription description, CfgHolder[] cfgs,
			IProgressMonitor monitor) throws CoreException {
		CCorePlugin.getDefault().createCDTProject(description, project, monitor);
		ICProjectDescriptionManager mngr = CoreModel.getDefault().getProjectDescriptionManager();
		ICProjectDescription des = mngr.createProjectDescription(project, false);
		ManagedProject mProj = new ManagedProject(des);
		for (CfgHolder cfg : cfgs) {
			Configuration cf = (Configuration) cfg.getConfiguration();
			Configuration config = new Configuration(mProj, cf, ManagedBuildManager.calculateChildId(cf.getId(), null), false, true);
			config.setConfigurationDescription(des.createConfiguration(
					"org.eclipse.cdt.managedbuilder.core.configurationDataProvider", config.getConfigurationData()));
		}
		mngr.setProjectDescription(project, des);
	}

	/**
	 * Project name and location, and the project types of the buildDefinitions extensions.
	 */
	private static class MainPage extends WizardNewProjectCreationPage {
		private final List<IConfigurationElement> types = new ArrayList<>();
		private org.eclipse.swt.widgets.List typeList;
		/** The extension configurations of the selected type */
		IConfiguration[] configurations = new IConfiguration[0];

		MainPage() {
			super("mainPage");
			setTitle("C Project");
			setDescription("Create a C project of the selected type");
			// Every projectType element is listed, sorted by name, whereas CDT's wizard leaves out
			// abstract and system project types.
			for (IConfigurationElement e : Platform.getExtensionRegistry()
					.getConfigurationElementsFor("org.eclipse.cdt.managedbuilder.core.buildDefinitions"))
				if (e.getName().equals("projectType"))
					types.add(e);
			types.sort(Comparator.comparing(e -> e.getAttribute("name")));
		}

		@Override
		public void createControl(Composite parent) {
			super.createControl(parent);
			Composite composite = (Composite) getControl();
			new Label(composite, SWT.NONE).setText("Project type:");
			typeList = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
			typeList.setLayoutData(new GridData(GridData.FILL_BOTH));
			for (IConfigurationElement e : types)
				typeList.add(e.getAttribute("name"));
			typeList.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> select()));
			if (!types.isEmpty())
				typeList.select(0);
			select();
		}

		private void select() {
			List<IConfiguration> list = new ArrayList<>();
			if (typeList.getSelectionIndex() >= 0)
				for (IConfigurationElement c : types.get(typeList.getSelectionIndex()).getChildren("configuration"))
					list.add(ManagedBuildManager.getExtensionConfiguration(c.getAttribute("id")));
			configurations = list.toArray(new IConfiguration[0]);
			setPageComplete(validatePage());
		}

		@Override
		protected boolean validatePage() {
			return super.validatePage() && (typeList == null || typeList.getSelectionIndex() >= 0);
		}
	}
}
