// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The configurations page of the New C Project wizard: one check box per configuration of the
 * chosen project type, all checked at first.
 */
public class CDTConfigWizardPage extends WizardPage {
	private final Supplier<IConfiguration[]> configurations;
	/** The configurations the check boxes stand for */
	private IConfiguration[] shown;
	private final List<Button> buttons = new ArrayList<>();

	/**
	 * @param configurations the configurations of the chosen project type
	 */
	public CDTConfigWizardPage(Supplier<IConfiguration[]> configurations) {
		super("CDTConfigWizardPage");
		setTitle("Select Configurations");
		setDescription("Select the configurations the project is created with");
		this.configurations = configurations;
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		setControl(composite);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible && shown != configurations.get()) {
			for (Control c : ((Composite) getControl()).getChildren())
				c.dispose();
			buttons.clear();
			shown = configurations.get();
			for (IConfiguration cfg : shown) {
				Button b = new Button((Composite) getControl(), SWT.CHECK);
				b.setText(cfg.getName());
				b.setSelection(true);
				b.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> setPageComplete(getCfgItems(true).length > 0)));
				buttons.add(b);
			}
			((Composite) getControl()).layout();
			setPageComplete(shown.length > 0);
		}
		super.setVisible(visible);
	}

	/**
	 * The configurations of the page (all of them, or the checked ones).
	 */
	public CfgHolder[] getCfgItems(boolean onlyChecked) {
		IConfiguration[] cfgs = configurations.get();
		List<CfgHolder> items = new ArrayList<>();
		for (int i = 0; i < cfgs.length; i++)
			if (!onlyChecked || shown != cfgs || buttons.get(i).getSelection())
				items.add(new CfgHolder(cfgs[i]));
		return items.toArray(new CfgHolder[0]);
	}
}
