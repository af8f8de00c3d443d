package fr.ac6.mcu.projectimporter;

import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Asks which of the running IDEs import the project, or whether a new IDE is started.
 */
public class MCUInstanceSelectorJDailog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Kept in the same order as the list rows, so a row index maps back to its description.
	 */
	private final List<IMCURmiIntanceDescription> descriptions = new ArrayList<IMCURmiIntanceDescription>();
	private final JList<String> list;
	private int closeAction;

	/**
	 * @param map the running IDEs, by description
	 * @param path the project to import
	 */
	public MCUInstanceSelectorJDailog(Map<IMCURmiIntanceDescription, IMCURmiProjectImporter> map, String path) {
		// Modal, so setVisible blocks until a button disposes the dialog.
		super((Frame) null, "Project importer", true);
		DefaultListModel<String> model = new DefaultListModel<String>();
		for (IMCURmiIntanceDescription description : map.keySet()) {
			descriptions.add(description);
			try {
				model.addElement(description.getWorkspaceLocation());
			} catch (RemoteException e) {
				MCUProjectImporterClient.log(e);
				// The row is still added, so indexes stay aligned with descriptions.
				model.addElement(description.toString());
			}
		}
		list = new JList<String>(model);
		// The first row is preselected, so Import works without a click.
		list.setSelectedIndex(0);

		JPanel buttons = new JPanel();
		// These codes are what getCloseAction returns. Closing the window leaves 0, which counts
		// as a cancel.
		addButton(buttons, "Import", 2);
		addButton(buttons, "New instance", 3);
		addButton(buttons, "Cancel", 0);

		add(new JLabel("Import '" + path + "' into the IDEs of these workspaces:"), BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	private void addButton(JPanel panel, String text, int action) {
		JButton button = new JButton(text);
		button.addActionListener(e -> {
			closeAction = action;
			dispose();
		});
		panel.add(button);
	}

	/** @return 2 to import into the selections, 3 to start a new IDE, else cancel */
	public int getCloseAction() {
		return closeAction;
	}

	/** @return the descriptions of the selected IDEs */
	public List<IMCURmiIntanceDescription> getSelections() {
		List<IMCURmiIntanceDescription> selections = new ArrayList<IMCURmiIntanceDescription>();
		// JList allows several selected rows by default, and no selection gives an empty list.
		for (int index : list.getSelectedIndices())
			selections.add(descriptions.get(index));
		return selections;
	}
}
