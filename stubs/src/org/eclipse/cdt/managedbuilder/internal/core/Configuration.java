// Stands in for CDT: only the members the plug-in calls.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.cdt.core.settings.model.ACSettingEntry;
import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.managedbuilder.buildproperties.IBuildProperty;
import org.eclipse.cdt.managedbuilder.buildproperties.IBuildPropertyValue;
import org.eclipse.cdt.managedbuilder.core.IBuildObjectProperties;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A configuration of a project type, read from a configuration element of the buildDefinitions
 * extension (id, name, toolChain, artifactExtension, buildProperties "key=value,..."), or of a
 * project, copied from one of those with its own option values. A project configuration is at
 * once its own settings description (source entries, root folder with one language setting per
 * tool with a languageId), its builder and its scanner discovery settings.
 */
public class Configuration implements IConfiguration, IBuilder, IBuildObjectProperties, CConfigurationData,
		ICConfigurationDescription, ICFolderDescription, IScannerConfigBuilderInfo2 {
	private final String id;
	private String name;
	private final Configuration parent;
	private final ManagedProject managedProject;
	private final ToolChain toolChain;
	private final Map<String, String> properties;
	private String artifactName = "${ProjName}";
	private String artifactExtension;
	private boolean managedBuildOn = true;
	private boolean parallelBuildOn;
	private int parallelizationNum = -1;
	private ICSourceEntry[] sourceEntries = new ICSourceEntry[0];
	private final Map<String, LanguageSetting> languageSettings = new LinkedHashMap<>();
	private boolean autoDiscovery = true;
	private final Map<String, String> runCommands = new TreeMap<>(Map.of("specsFile", "gcc"));

	/**
	 * An extension configuration of a project type.
	 */
	public Configuration(IConfigurationElement element, ToolChain toolChain) {
		id = element.getAttribute("id");
		name = element.getAttribute("name");
		parent = null;
		managedProject = null;
		this.toolChain = new ToolChain(toolChain);
		artifactExtension = element.getAttribute("artifactExtension");
		properties = new HashMap<>();
		String props = element.getAttribute("buildProperties");
		if (props != null)
			for (String p : props.split(","))
				properties.put(p.substring(0, p.indexOf('=')).trim(), p.substring(p.indexOf('=') + 1).trim());
		for (Tool tool : this.toolChain.tools)
			if (tool.languageId != null)
				languageSettings.put(tool.languageId, new LanguageSetting());
	}

	/**
	 * A configuration of the project, copied from the given configuration with all its settings
	 * (the flags are kept for the callers' form). A copy of an extension configuration gets the
	 * project folder as source entry.
	 */
	public Configuration(ManagedProject managedProject, Configuration cloneFrom, String id, boolean cloneChildren,
			boolean temporary) {
		this.id = id;
		this.managedProject = managedProject;
		parent = cloneFrom.parent != null ? cloneFrom.parent : cloneFrom;
		name = cloneFrom.name;
		toolChain = new ToolChain(cloneFrom.toolChain);
		properties = cloneFrom.properties;
		artifactName = cloneFrom.artifactName;
		artifactExtension = cloneFrom.artifactExtension;
		runCommands.putAll(cloneFrom.runCommands);
		sourceEntries = cloneFrom.parent != null ? cloneFrom.sourceEntries
				: new ICSourceEntry[] { new CSourceEntry(managedProject.getOwner().getFullPath().toString(), null, 0) };
		cloneFrom.languageSettings.forEach((lang, l) -> languageSettings.put(lang, new LanguageSetting(l)));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IConfiguration getParent() {
		return parent;
	}

	public IManagedProject getManagedProject() {
		return managedProject;
	}

	public IToolChain getToolChain() {
		return toolChain;
	}

	public ITool[] getTools() {
		return toolChain.getTools();
	}

	public String getArtifactName() {
		return artifactName;
	}

	public void setArtifactName(String name) {
		artifactName = name;
	}

	public String getArtifactExtension() {
		return artifactExtension;
	}

	public void setArtifactExtension(String extension) {
		artifactExtension = extension;
	}

	public CConfigurationData getConfigurationData() {
		return this;
	}

	/**
	 * The configuration is its own description: nothing to link.
	 */
	public void setConfigurationDescription(ICConfigurationDescription cfgDes) {
	}

	/**
	 * The artifact name and extension are read from the configuration itself: nothing to publish.
	 */
	public void exportArtifactInfo() {
	}

	// build properties

	public IBuildObjectProperties getBuildProperties() {
		return this;
	}

	public IBuildProperty getProperty(String id) {
		String value = properties.get(id);
		return value == null ? null : new Property(value);
	}

	public IBuildPropertyValue getBuildArtefactType() {
		IBuildProperty p = getProperty("org.eclipse.cdt.build.core.buildArtefactType");
		return p == null ? null : p.getValue();
	}

	/**
	 * A property value, named by the last segment of its id.
	 */
	private record Property(String id) implements IBuildProperty, IBuildPropertyValue {
		public IBuildPropertyValue getValue() {
			return this;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			// The name is the last segment of the id, e.g.
			// org.eclipse.cdt.build.core.buildType.debug gives debug, unlike CDT, where the name
			// comes from the value's definition in the extension.
			return id.substring(id.lastIndexOf('.') + 1);
		}
	}

	// builder

	public IBuilder getBuilder() {
		return this;
	}

	public IBuilder getEditableBuilder() {
		return this;
	}

	/**
	 * The flag is only stored and nothing in the stub reads it, unlike CDT, where turning it off
	 * makes the build use the project's own makefile instead of generated ones.
	 */
	public void setManagedBuildOn(boolean on) {
		managedBuildOn = on;
	}

	/**
	 * The parallel settings here and below are only stored, because the builder runs one tool at a
	 * time, unlike CDT, which passes the number of jobs to make for a parallel build.
	 */
	public void setParallelBuildOn(boolean on) {
		parallelBuildOn = on;
	}

	public void setParallelDef(boolean parallel) {
		parallelBuildOn = parallel;
	}

	public void setParallelizationNum(int num) {
		parallelizationNum = num;
	}

	public void setParallelNumber(int num) {
		parallelizationNum = num;
	}

	// scanner discovery

	public void setAutoDiscoveryEnabled(boolean enable) {
		// The flag is only stored and no discovery ever runs in the stub, unlike CDT, where it
		// lets the selected profile collect include paths and symbols from the compiler.
		autoDiscovery = enable;
	}

	public String getProviderRunCommand(String providerId) {
		return runCommands.get(providerId);
	}

	public void setProviderRunCommand(String providerId, String command) {
		runCommands.put(providerId, command);
	}

	public String getSelectedProfileId() {
		// The id is fixed whatever the settings, unlike CDT, which returns the profile selected in
		// the discovery settings.
		return "specsFile";
	}

	public void save() throws CoreException {
		managedProject.description.save();
	}

	// settings

	public ICSourceEntry[] getSourceEntries() {
		return sourceEntries.clone();
	}

	public void setSourceEntries(ICSourceEntry[] entries) {
		sourceEntries = entries.clone();
	}

	public ICFolderDescription getRootFolderDescription() {
		return this;
	}

	public ICLanguageSetting[] getLanguageSettings() {
		return languageSettings.values().toArray(new ICLanguageSetting[0]);
	}

	/**
	 * The entries of one language, by kind.
	 */
	private static class LanguageSetting implements ICLanguageSetting {
		final Map<Integer, List<ICLanguageSettingEntry>> entries = new TreeMap<>();

		LanguageSetting() {
		}

		LanguageSetting(LanguageSetting from) {
			from.entries.forEach((kind, list) -> entries.put(kind, new ArrayList<>(list)));
		}

		public List<ICLanguageSettingEntry> getSettingEntriesList(int kind) {
			return new ArrayList<>(entries.getOrDefault(kind, List.of()));
		}

		public void setSettingEntries(int kind, List<ICLanguageSettingEntry> list) {
			entries.put(kind, new ArrayList<>(list));
		}
	}

	// persistence in the project's .cproject

	private List<HoldsOptions> holders() {
		List<HoldsOptions> holders = new ArrayList<>(toolChain.tools);
		holders.add(0, toolChain);
		return holders;
	}

	void write(Element e) {
		e.setAttribute("id", id);
		e.setAttribute("name", name);
		e.setAttribute("parent", parent.id);
		e.setAttribute("artifactName", artifactName);
		if (artifactExtension != null)
			e.setAttribute("artifactExtension", artifactExtension);
		runCommands.forEach((provider, command) -> {
			Element x = child(e, "runCommand");
			x.setAttribute("provider", provider);
			x.setAttribute("command", command);
		});
		for (HoldsOptions holder : holders())
			for (Option o : holder.options)
				if (o.value != null) {
					Element x = child(e, "option");
					x.setAttribute("holder", holder.getId());
					x.setAttribute("id", o.getId());
					if (o.value instanceof String[])
						for (String v : (String[]) o.value)
							child(x, "listValue").setAttribute("value", v);
					else
						x.setAttribute("value", (String) o.value);
				}
		for (ICSourceEntry s : sourceEntries) {
			Element x = writeEntry(e, null, s);
			for (IPath p : s.getExclusionPatterns())
				child(x, "exclusion").setAttribute("path", p.toPortableString());
		}
		languageSettings.forEach((lang, l) -> l.entries.values().forEach(list -> list.forEach(s -> writeEntry(e, lang, s))));
	}

	private static Element writeEntry(Element e, String lang, ICSettingEntry s) {
		Element x = child(e, "entry");
		if (lang != null)
			x.setAttribute("language", lang);
		x.setAttribute("kind", Integer.toString(s.getKind()));
		x.setAttribute("name", s.getName());
		x.setAttribute("value", s.getValue());
		x.setAttribute("flags", Integer.toString(s.getFlags()));
		return x;
	}

	private static Element child(Element e, String name) {
		Element x = e.getOwnerDocument().createElement(name);
		e.appendChild(x);
		return x;
	}

	void read(Element e) {
		artifactName = e.getAttribute("artifactName");
		artifactExtension = e.hasAttribute("artifactExtension") ? e.getAttribute("artifactExtension") : null;
		for (Element x : children(e, "runCommand"))
			runCommands.put(x.getAttribute("provider"), x.getAttribute("command"));
		for (Element x : children(e, "option"))
			for (HoldsOptions holder : holders())
				if (holder.getId().equals(x.getAttribute("holder"))) {
					Option o = (Option) holder.getOptionById(x.getAttribute("id"));
					if (o != null)
						o.value = x.hasAttribute("value") ? x.getAttribute("value")
								: children(x, "listValue").stream().map(v -> v.getAttribute("value")).toArray(String[]::new);
				}
		List<ICSourceEntry> sources = new ArrayList<>();
		languageSettings.values().forEach(l -> l.entries.clear());
		for (Element x : children(e, "entry")) {
			IPath[] exclusions = children(x, "exclusion").stream().map(p -> IPath.fromPortableString(p.getAttribute("path")))
					.toArray(IPath[]::new);
			int kind = Integer.parseInt(x.getAttribute("kind"));
			ICSettingEntry s = ACSettingEntry.create(kind, x.getAttribute("name"), x.getAttribute("value"),
					Integer.parseInt(x.getAttribute("flags")), exclusions);
			LanguageSetting l = languageSettings.get(x.getAttribute("language"));
			if (s instanceof ICSourceEntry)
				sources.add((ICSourceEntry) s);
			else if (l != null)
				l.entries.computeIfAbsent(kind, k -> new ArrayList<>()).add((ICLanguageSettingEntry) s);
		}
		sourceEntries = sources.toArray(new ICSourceEntry[0]);
	}

	static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof Element && nodes.item(i).getNodeName().equals(name))
				list.add((Element) nodes.item(i));
		return list;
	}
}
