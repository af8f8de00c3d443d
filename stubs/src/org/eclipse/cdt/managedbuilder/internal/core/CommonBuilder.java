// Stands in for CDT: the project builder of managed C projects.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.managedbuilder.buildproperties.IBuildProperty;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

/**
 * Builds the default configuration of the project with its cross tool chain: every C, C++ and
 * assembler file of its source entries is compiled into &lt;project&gt;/&lt;configuration&gt;/, then
 * linked (with the linker script option, then the library paths and libraries of the linker) into
 * &lt;artifact name&gt;.&lt;artifact extension&gt;, or archived for a library into
 * lib&lt;artifact name&gt;.a. Commands are &lt;path&gt;/&lt;prefix&gt;gcc with -mcpu from the core
 * option (or the MCU option), the commands of the enumerated options of the tool chain (FPU,
 * float ABI, instruction set) and of the compiler's dialect, the symbols and include paths.
 * A failed step leaves a problem marker on the project with the tool's output. Auto-builds are
 * ignored; clean removes the output folder.
 */
public class CommonBuilder extends IncrementalProjectBuilder {
	public static final String ID = "org.eclipse.cdt.managedbuilder.core.genmakebuilder";
	private static final String PREFIX = "fr.ac6.managedbuild.option.gnu.cross.prefix";
	private static final String PATH = "fr.ac6.managedbuild.option.gnu.cross.path";
	private static final String MCU = "fr.ac6.managedbuild.option.gnu.cross.mcu";
	private static final String CORE = "fr.ac6.managedbuild.option.gnu.cross.core";
	private static final String C_SCRIPT = "fr.ac6.managedbuild.tool.gnu.cross.c.linker.script";
	private static final String CPP_SCRIPT = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker.script";
	private static final String C_LIBS = "gnu.c.link.option.libs", CPP_LIBS = "gnu.cpp.link.option.libs";
	private static final String C_PATHS = "gnu.c.link.option.paths", CPP_PATHS = "gnu.cpp.link.option.paths";
	private static final String C_DIALECT = "gnu.c.compiler.option.dialect.std";
	private static final String CPP_DIALECT = "gnu.cpp.compiler.option.dialect.std";
	/** The core of each STM32 series, for an MCU option that names the MCU only */
	private static final String SERIES = " F1=m3 F4=m4 H7=m7";
	private static final Set<String> C = Set.of("c"), CPP = Set.of("cpp", "cc", "cxx"), ASM = Set.of("s", "S");

	private IConfiguration getConfiguration() {
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(getProject());
		return info == null ? null : info.getDefaultConfiguration();
	}

	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		// Clean only deletes the configuration's output folder, unlike CDT, where a makefile build
		// runs the builder's clean target (make clean).
		IConfiguration config = getConfiguration();
		IFolder out = config == null ? null : getProject().getFolder(config.getName());
		if (out != null && out.exists())
			out.delete(true, monitor);
	}

	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		IConfiguration config = getConfiguration();
		if (kind == AUTO_BUILD || config == null)
			return null;
		IProject project = getProject();
		project.deleteMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
		IFolder out = project.getFolder(config.getName());
		try {
			// Every source file is compiled again on each build, with the tools run directly,
			// unlike CDT, whose managed build generates makefiles so that make rebuilds only
			// out-of-date files.
			build(config, project, out.getLocation().toFile(), monitor);
		} catch (BuildException e) {
			throw new CoreException(Status.error("Build of " + config.getName() + " failed", e));
		} catch (InterruptedException e) {
			throw new OperationCanceledException();
		} finally {
			out.refreshLocal(IResource.DEPTH_INFINITE, null);
		}
		return null;
	}

	private void build(IConfiguration config, IProject project, File out, IProgressMonitor monitor)
			throws CoreException, BuildException, InterruptedException {
		ICConfigurationDescription cfgDes = ManagedBuildManager.getDescriptionForConfiguration(config);
		IToolChain tc = config.getToolChain();
		String prefix = tc.getOptionBySuperClassId(PREFIX).getStringValue();
		String path = resolve(tc.getOptionBySuperClassId(PATH).getStringValue(), cfgDes);
		String tools = path.isEmpty() ? prefix : new File(path, prefix).getPath();

		// flags of every step: the target, then those of compiling
		List<String> target = new ArrayList<>();
		String cpu = getCpu(tc);
		if (cpu != null)
			target.add("-mcpu=" + cpu);
		for (IOption o : tc.getOptions())
			if (o.getValueType() == IOption.ENUMERATED)
				addCommand(target, o.getEnumCommand(o.getSelectedEnum()));
		List<String> compile = new ArrayList<>(target);
		IBuildProperty type = config.getBuildProperties().getProperty("org.eclipse.cdt.build.core.buildType");
		compile.addAll(type != null && type.getValue().getId().endsWith(".debug") ? List.of("-g3", "-O0") : List.of("-O3"));
		Set<String> symbols = new LinkedHashSet<>(), includes = new LinkedHashSet<>();
		for (ICLanguageSetting lang : cfgDes.getRootFolderDescription().getLanguageSettings()) {
			for (ICLanguageSettingEntry e : lang.getSettingEntriesList(ICSettingEntry.MACRO))
				symbols.add("-D" + e.getName() + (e.getValue() == null || e.getValue().isEmpty() ? "" : "=" + e.getValue()));
			for (ICLanguageSettingEntry e : lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH))
				includes.add("-I" + resolve(e.getValue(), cfgDes));
		}
		compile.addAll(symbols);
		compile.addAll(includes);

		// the source files of the source entries, out of the output folders of the configurations
		Set<String> outputs = new LinkedHashSet<>();
		for (IConfiguration c : config.getManagedProject().getConfigurations())
			outputs.add(c.getName());
		Set<IFile> sources = new LinkedHashSet<>();
		for (ICSourceEntry entry : cfgDes.getSourceEntries()) {
			IResource root = ResourcesPlugin.getWorkspace().getRoot().findMember(entry.getValue());
			if (root != null)
				root.accept(r -> {
					IPath rel = r.getFullPath().makeRelativeTo(root.getFullPath());
					for (IPath x : entry.getExclusionPatterns())
						if (x.isPrefixOf(rel))
							return false;
					if (r.getType() == IResource.FOLDER && r.getParent() == project && outputs.contains(r.getName()))
						return false;
					String ext = r.getFileExtension();
					if (r.getType() == IResource.FILE && (C.contains(ext) || CPP.contains(ext) || ASM.contains(ext)))
						sources.add((IFile) r);
					return true;
				});
		}

		monitor.beginTask("Building " + project.getName() + " [" + config.getName() + "]", sources.size() + 1);
		boolean cpp = false;
		List<String> objects = new ArrayList<>();
		for (IFile src : sources) {
			if (monitor.isCanceled())
				throw new InterruptedException();
			String ext = src.getFileExtension();
			cpp |= CPP.contains(ext);
			File obj = new File(out, src.getProjectRelativePath().removeFileExtension().addFileExtension("o").toString());
			obj.getParentFile().mkdirs();
			List<String> cmd = new ArrayList<>(List.of(tools + (CPP.contains(ext) ? "g++" : "gcc")));
			cmd.addAll(compile);
			if (!ASM.contains(ext))
				addCommand(cmd, dialect(config, CPP.contains(ext) ? CPP_DIALECT : C_DIALECT));
			cmd.addAll(List.of("-c", src.getLocation().toOSString(), "-o", obj.getPath()));
			if (!run(cmd, out))
				return;
			objects.add(obj.getPath());
			monitor.worked(1);
		}

		boolean archive = "a".equals(config.getArtifactExtension());
		String artifact = (archive ? "lib" : "") + resolve(config.getArtifactName(), cfgDes) + "." + config.getArtifactExtension();
		List<String> cmd = new ArrayList<>();
		if (archive) {
			new File(out, artifact).delete();
			cmd.addAll(List.of(tools + "ar", "-rcs", artifact));
		} else {
			cmd.add(tools + (cpp ? "g++" : "gcc"));
			cmd.addAll(target);
			String script = null;
			for (ITool tool : config.getTools()) {
				IOption o = tool.getOptionById(cpp ? CPP_SCRIPT : C_SCRIPT);
				if (o != null && !o.getStringValue().isEmpty())
					script = resolve(o.getStringValue(), cfgDes);
			}
			if (script != null)
				cmd.add("-T" + script);
			cmd.addAll(List.of("-specs=nosys.specs", "-o", artifact));
		}
		cmd.addAll(objects);
		// then the libraries of the linker (-L, -l) after the objects that use them
		for (ITool tool : archive ? new ITool[0] : config.getTools()) {
			IOption paths = tool.getOptionById(cpp ? CPP_PATHS : C_PATHS), libs = tool.getOptionById(cpp ? CPP_LIBS : C_LIBS);
			for (String p : paths == null ? new String[0] : paths.getBasicStringListValue())
				cmd.add("-L" + resolve(p, cfgDes));
			for (String l : libs == null ? new String[0] : libs.getBasicStringListValue())
				cmd.add("-l" + l);
		}
		out.mkdirs();
		run(cmd, out);
		monitor.done();
	}

	/**
	 * -mcpu: the core option (e.g. "ARM Cortex-M4" gives cortex-m4), else the series of the MCU option.
	 */
	private static String getCpu(IToolChain tc) throws BuildException {
		String[] cores = tc.getOptionBySuperClassId(CORE).getBasicStringListValue();
		if (cores.length > 0 && cores[0].contains("Cortex"))
			return cores[0].substring(cores[0].indexOf("Cortex")).replace("+", "plus").toLowerCase().trim();
		String mcu = tc.getOptionBySuperClassId(MCU).getStringValue().toUpperCase();
		int i = mcu.startsWith("STM32") && mcu.length() > 7 ? SERIES.indexOf(" " + mcu.substring(5, 7) + "=") : -1;
		return i < 0 ? null : "cortex-" + SERIES.substring(i + 4).split(" ")[0];
	}

	private static String dialect(IConfiguration config, String optionId) throws BuildException {
		for (ITool tool : config.getTools()) {
			IOption o = tool.getOptionBySuperClassId(optionId);
			if (o != null)
				return o.getEnumCommand(o.getSelectedEnum());
		}
		return null;
	}

	private static void addCommand(List<String> cmd, String command) {
		if (command != null && !command.isEmpty())
			cmd.add(command);
	}

	private static String resolve(String value, ICConfigurationDescription cfgDes) throws CoreException {
		return CCorePlugin.getDefault().getCdtVariableManager().resolveValue(value, "", " ", cfgDes);
	}

	/**
	 * Runs the command in the folder; on failure marks the project with the command and its output.
	 */
	private boolean run(List<String> cmd, File dir) throws InterruptedException, CoreException {
		// The tools' output is read only to fill the marker of a failed step, unlike CDT, which
		// shows the build output in the build console.
		String output;
		try {
			Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
			output = new String(p.getInputStream().readAllBytes());
			if (p.waitFor() == 0)
				return true;
		} catch (IOException e) {
			output = e.getMessage();
		}
		IMarker marker = getProject().createMarker(IMarker.PROBLEM);
		marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		marker.setAttribute(IMarker.MESSAGE, String.join(" ", cmd) + ": " + output.trim());
		return false;
	}
}
