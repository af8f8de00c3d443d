package fr.ac6.mcu.ide.ui.wizards;

/**
 * The firmware page of the new project wizard, contributed under the id
 * fr.ac6.mcu.ide.build.SetProjectStructureWizardPage
 */
public class SetProjectStructureWizardPage extends SetProjectStructureWizardPageAbstract {

	/**
	 * The id must equal STRUCTURE_PAGE_ID in SetConfigWizardPage, which looks this page up by it.
	 */
	public SetProjectStructureWizardPage() {
		super("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "SetProjectStructureWizardPage"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
