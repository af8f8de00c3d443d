// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The description of a C project: its configurations, kept in the project's .cproject file.
 */
public class ProjectDescription implements ICProjectDescription {
	private static final String FILE = ".cproject";
	final IProject project;
	final List<Configuration> configurations = new ArrayList<>();
	ManagedProject managedProject;
	String defaultName;

	public ProjectDescription(IProject project) {
		this.project = project;
	}

	public ICConfigurationDescription[] getConfigurations() {
		return configurations.toArray(new ICConfigurationDescription[0]);
	}

	/**
	 * Adds the configuration (the data is the configuration itself).
	 */
	public ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data) {
		// The buildSystemId is ignored, and the data is cast to Configuration and returned as its
		// own description, whereas CDT wraps the data in a new configuration description.
		configurations.add((Configuration) data);
		return (Configuration) data;
	}

	/**
	 * The managed project of this description, or null.
	 */
	public ManagedProject getManagedProject() {
		return managedProject;
	}

	/**
	 * Writes the .cproject file.
	 */
	public void save() throws CoreException {
		try {
			// The file gets a cproject root with a default attribute and one configuration element
			// per configuration, a layout of this stub only, since CDT's .cproject keeps its
			// settings in storageModule elements.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("cproject");
			doc.appendChild(root);
			if (managedProject != null && managedProject.getDefaultConfiguration() != null)
				root.setAttribute("default", managedProject.getDefaultConfiguration().getName());
			for (Configuration c : configurations) {
				Element e = doc.createElement("configuration");
				root.appendChild(e);
				c.write(e);
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(doc), new StreamResult(out));
			IFile file = project.getFile(FILE);
			InputStream in = new ByteArrayInputStream(out.toByteArray());
			if (file.exists())
				file.setContents(in, true, false, null);
			else
				file.create(in, true, null);
		} catch (CoreException e) {
			throw e;
		} catch (Exception e) {
			throw new CoreException(Status.error("Cannot write " + project.getFile(FILE).getFullPath(), e));
		}
	}

	/**
	 * Reads the description of the project from its .cproject file.
	 *
	 * @return the description, or null if the project has no such file
	 */
	public static ProjectDescription load(IProject project) {
		IFile file = project.getFile(FILE);
		if (!project.isAccessible() || !file.exists())
			return null;
		try (InputStream in = file.getContents(true)) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			ProjectDescription des = new ProjectDescription(project);
			ManagedProject mp = new ManagedProject(des);
			des.defaultName = root.getAttribute("default");
			for (Element e : Configuration.children(root, "configuration")) {
				Configuration parent = (Configuration) ManagedBuildManager.getExtensionConfiguration(e.getAttribute("parent"));
				Configuration c = new Configuration(mp, parent, e.getAttribute("id"), true, false);
				c.setName(e.getAttribute("name"));
				c.read(e);
				des.configurations.add(c);
			}
			return des;
		} catch (Exception e) {
			Platform.getLog(ProjectDescription.class).error("Cannot read " + file.getFullPath(), e);
			return null;
		}
	}
}
