/*
 * Fills a linker script template with a board's memory layout and writes the result into the
 * project. generate builds one memory list per core, made of the memories inherited from the board
 * and its ancestors plus the core's own, or one list for the whole board when the MCU lists no
 * cores. doGenerate turns each list into a macro map and expands the template through CDT's
 * ProcessHelper. The map holds the stack top, the minimum stack size, the region names and
 * alignments, and two blocks built from per-memory line templates. The result goes to
 * LinkerScript.ld or LinkerScript_<core>.ld, and only when that file does not yet exist.
 */
package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Core;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class MCULinkScriptGenerator implements ILinkScriptGenerator {

	private static String LINKERSCRIPT_FILENAME = "LinkerScript";
	private static String LINKERSCRIPT_FILENAME_EXTENSION = ".ld";
	private static String BARE_PROJECT_DIRECTORY = "bare_project";
	private static String LINKERSCRIPT_TEMPLATE = "template_linker_stm32_v2.ld";

	private static String TEMPLATE_CURRENT_YEAR = "current_year";
	private static String TEMPLATE_VAR_BOARD_NAME = "board";
	private static String TEMPLATE_VAR_MCU_NAME = "mcu";
	private static String TEMPLATE_VAR_FAMILY_NAME = "family";
	private static String TEMPLATE_VAR_ROM_SIZE = "rom_size";
	private static String TEMPLATE_VAR_ROM_ADDR = "rom_addr";
	private static String TEMPLATE_VAR_RAM_SIZE = "ram_size";
	private static String TEMPLATE_VAR_RAM_ADDR = "ram_addr";
	private static String TEMPLATE_VAR_STACK_ADDR = "stack_addr";
	private static String TEMPLATE_VAR_MIN_HEAP_SIZE = "min_heap_size";
	private static String TEMPLATE_VAR_MIN_STACK_SIZE = "min_stack_size";
	private static String TEMPLATE_VAR_CPU_NAME = "cpu";
	private static String TEMPLATE_VAR_MEMORY_INFOS = "mem_infos";
	private static String TEMPLATE_VAR_MEMORY_LINES = "mem_lines";
	private static String TEMPLATE_VAR_MEMORY_NAME = "mem_name";
	private static String TEMPLATE_VAR_MEMORY_TYPE = "mem_type";
	private static String TEMPLATE_VAR_MEMORY_SIZE = "mem_size";
	private static String TEMPLATE_VAR_MEMORY_ADDR = "mem_addr";
	private static String TEMPLATE_VAR_ROM_SECTION_ALIGN = "rom_align";
	private static String TEMPLATE_VAR_RAM_SECTION_ALIGN = "ram_align";
	private static String DEFAULT_SECTION_ALIGN = "4";
	private static String TEMPLATE_VAR_ROM_NAME = "rom_name";
	private static String TEMPLATE_VAR_RAM_NAME = "ram_name";

	private static String DEFAULT_MIN_HEAP_SIZE = "0";
	private static String DEFAULT_MIN_STACK_SIZE = "0x400";
	private static String DEFAULT_SMALL_MIN_STACK_SIZE = "0x40";

	/**
	 * One MEMORY region line, with sizes given in kilobytes. For example, a ROM region FLASH at
	 * 0x8000000 of 512K expands to "  ROM-key (rx)\t\t: ORIGIN = 0x8000000, LENGTH = 512K", where
	 * the name may first be replaced by getMemoryName.
	 */
	private static String TEMPLATE_MEMORY_LINE = "  $("+TEMPLATE_VAR_MEMORY_NAME+") ($("+TEMPLATE_VAR_MEMORY_TYPE+"))\t\t: ORIGIN = $("+TEMPLATE_VAR_MEMORY_ADDR+"), LENGTH = $("+TEMPLATE_VAR_MEMORY_SIZE+")K";
	private static String TEMPLATE_MEMORY_INFO_LINE = "**                $("+TEMPLATE_VAR_MEMORY_SIZE+")Kbytes $("+TEMPLATE_VAR_MEMORY_NAME+")";

	private static String NEW_LINE = "\n";
	private static String UNDERSCORE = "_";

	// Current project
	private IProject project;

	/**
	 * Keeps instances from being made without a project, because every generated file is created
	 * inside that project.
	 */
	private MCULinkScriptGenerator() {
	}

	public MCULinkScriptGenerator(IProject currentProj) {
		this.project = currentProj;
	}

	@Override
	public void generate(Board myBoard) {
		if (myBoard != null) {
			Mcu myMcu = myBoard.getMcu();
			if (myMcu != null) {
				ArrayList<Core> listCores = myMcu.getListCores();
				if ((listCores != null) && !listCores.isEmpty()) {
					// getMemories returns a new list on each call, so adding one core's memories
					// never leaks into the list of the next core.
					for (Core coreIter : listCores) {
						ArrayList<Memory> listMem = getMemories(myBoard);
						ArrayList<Memory> listMemCore = coreIter.getListMemories();
						listMem.addAll(listMemCore);
						// Each core gets its own script, named with the core's short name.
						doGenerate(myBoard, listMem, coreIter.getShortCoreName());
					}
				} else {
					// With no cores, only board-level and inherited memories are used, and the
					// script gets the plain LinkerScript.ld name.
					ArrayList<Memory> listMem = getMemories(myBoard);
					doGenerate(myBoard, listMem, null);
				}
			}

		}
	}

	private void doGenerate(Board myBoard, ArrayList<Memory> listMem, String name) {
		String filePath = getLinkerScriptTemplateLocation();
		// Find the first RAM memory
		Memory ramMem = null;
		// This takes the first RAM in list order, and ancestor memories come before the board's
		// own. ramMem is used without a null check below, so the list must hold at least one RAM
		// region.
		for (Memory memory : listMem) {
			if (memory.getType().equals(Memory.Type.RAM)) {
				ramMem = memory;
				break;
			}
		}

		// Stack starts at the end of the first RAM memory
		Map<String, String> mapRemplace = new HashMap<>();
		mapRemplace.put(TEMPLATE_CURRENT_YEAR, Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
		mapRemplace.put(TEMPLATE_VAR_BOARD_NAME, myBoard.getName());
		mapRemplace.put(TEMPLATE_VAR_MCU_NAME, myBoard.getMcu().getName());
		mapRemplace.put(TEMPLATE_VAR_FAMILY_NAME, myBoard.getMcu().getParent().getName());
		// Integer.decode accepts the 0x prefix. For example, RAM at 0x20000000 with 131072 bytes
		// gives a stack address of 0x20020000.
		mapRemplace.put(TEMPLATE_VAR_STACK_ADDR, "0x" + Integer.toHexString(Integer.decode(ramMem.getAddress()) + ramMem.getBytesSize()));
		mapRemplace.put(TEMPLATE_VAR_MIN_HEAP_SIZE, DEFAULT_MIN_HEAP_SIZE);
		// The threshold is 2048 bytes. A RAM of 2K or less gets a 0x40 (64-byte) minimum stack
		// instead of 0x400 (1024 bytes).
		if (ramMem.getBytesSize() > (2 * 1024)) { // > 2K use MIN_STACK_SIZE
			mapRemplace.put(TEMPLATE_VAR_MIN_STACK_SIZE, DEFAULT_MIN_STACK_SIZE);
		} else { // SMALL MIN_STACK_SIZE
			mapRemplace.put(TEMPLATE_VAR_MIN_STACK_SIZE, DEFAULT_SMALL_MIN_STACK_SIZE);
		}
		String memInfo = "";
		String memLine = "";
		// The alignment keys are overwritten on each pass, so the last ROM and the last RAM in the
		// list decide rom_align and ram_align.
		for (Memory mem : listMem) {
			memInfo += generateMemoryInfoLine(mem) + NEW_LINE;
			memLine += generateMemoryLine(mem) + NEW_LINE;
			if (mem.getType().equals(Memory.Type.ROM)) {
				mapRemplace.put(TEMPLATE_VAR_ROM_SECTION_ALIGN, getAlign(listMem, mem.getName()));
			}
			if (mem.getType().equals(Memory.Type.RAM)) {
				mapRemplace.put(TEMPLATE_VAR_RAM_SECTION_ALIGN, getAlign(listMem, mem.getName()));
			}
		}
		// trim drops the trailing newline of the last line.
		mapRemplace.put(TEMPLATE_VAR_MEMORY_INFOS, memInfo.trim());
		// trim also strips the two leading spaces of the first region line, so they are added back
		// to keep it indented like the rest.
		mapRemplace.put(TEMPLATE_VAR_MEMORY_LINES, "  " + memLine.trim());
		// Region names come from the first memory of each type, unlike the alignments, which come
		// from the last.
		mapRemplace.put(TEMPLATE_VAR_ROM_NAME, getMemName(listMem, Memory.Type.ROM));
		mapRemplace.put(TEMPLATE_VAR_RAM_NAME, getMemName(listMem, Memory.Type.RAM));

		InputStream contents = null;
		try {
			// The template is read through a temporary copy turned into a URL, since
			// ProcessHelper.readFromFile takes a URL.
			File templateFile = FileUtils.createTemporaryFileClone(new File(filePath));
			URL path = templateFile.toURI().toURL();
			String fileContents = ProcessHelper.readFromFile(path);
			// The keys are the macro names found in the template text, and each one present in the
			// map is replaced by its value.
			Set<String> replaceKeys = ProcessHelper.getReplaceKeys(fileContents);
			fileContents = ProcessHelper.getValueAfterExpandingMacros(fileContents, replaceKeys, mapRemplace);
			// getBytes uses the platform default charset.
			contents = new ByteArrayInputStream(fileContents.getBytes());
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
					"Create minimal project failure: cannot read template source", e);
			e.printStackTrace();
			// If reading fails, nothing is written into the project.
			return;
		}
		// --- Copy file into the current project (pre-process it)
		try {
			IFile iFile = null;
			if ((name != null) && !name.isEmpty()) {
				iFile = this.project.getFile(LINKERSCRIPT_FILENAME + UNDERSCORE + name + LINKERSCRIPT_FILENAME_EXTENSION);
			} else {
				iFile = this.project.getFile(LINKERSCRIPT_FILENAME + LINKERSCRIPT_FILENAME_EXTENSION);
			}
			// An existing script is left untouched, so running again never overwrites it and the
			// expanded contents are then unused.
			if (!iFile.exists()) {
				// --- Create the file in the project
				iFile.create(contents, true, null);
			}
			// File is refresh automatically, but try to force the process
			iFile.refreshLocal(IResource.DEPTH_ONE, null);
			// Refresh the whole project
			this.project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
					"Create minimal project failure: cannot copy template", e);
			e.printStackTrace();
		}
	}

	/**
	 * Resolves bare_project/<template> under the plugin's resource location. If resolution fails,
	 * it shows an error dialog and returns null.
	 */
	private static String getLinkerScriptTemplateLocation() {
		try {
			File bareProjResources = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + BARE_PROJECT_DIRECTORY);
			File scriptTemplate = new File(bareProjResources, LINKERSCRIPT_TEMPLATE);
			return scriptTemplate.getAbsolutePath();
		} catch (URISyntaxException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
					"Create minimal project failure: cannot read template source", e);
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
					"Create minimal project failure: cannot read template source", e);
		}
		return null;
	}

	/**
	 * Recurses up the parent chain, so the memories of the farthest ancestor come first. The walk
	 * stops at the first parent that is null or is not an ITargetObject.
	 */
	private static ArrayList<Memory> getMemories(ITargetObject myMcu) {
		ArrayList<Memory> listMem = new ArrayList<Memory>();
		if ((myMcu.getParent() != null) && (myMcu.getParent() instanceof ITargetObject)) {
			listMem.addAll(getMemories((ITargetObject) myMcu.getParent()));
		}
		listMem.addAll(myMcu.getListMemories());
		return listMem;
	}

	private static String generateMemoryLine(Memory mem) {
		Map<String, String> mapRemplace = new HashMap<>();
		mapRemplace.put(TEMPLATE_VAR_MEMORY_NAME, getMemoryName(mem));
		mapRemplace.put(TEMPLATE_VAR_MEMORY_TYPE, getMemType(mem));
		mapRemplace.put(TEMPLATE_VAR_MEMORY_SIZE, Integer.toString(mem.getKBytesSize()));
		mapRemplace.put(TEMPLATE_VAR_MEMORY_ADDR, mem.getAddress());

		Set<String> replaceKeys = ProcessHelper.getReplaceKeys(TEMPLATE_MEMORY_LINE);
		String memLine = ProcessHelper.getValueAfterExpandingMacros(TEMPLATE_MEMORY_LINE, replaceKeys, mapRemplace);
		return memLine;
	}

	/**
	 * The type is put into the map, but the info line template has no type macro.
	 */
	private static String generateMemoryInfoLine(Memory mem) {
		Map<String, String> mapRemplace = new HashMap<>();
		mapRemplace.put(TEMPLATE_VAR_MEMORY_NAME, getMemoryName(mem));
		mapRemplace.put(TEMPLATE_VAR_MEMORY_TYPE, getMemType(mem));
		mapRemplace.put(TEMPLATE_VAR_MEMORY_SIZE, Integer.toString(mem.getKBytesSize()));

		Set<String> replaceKeys = ProcessHelper.getReplaceKeys(TEMPLATE_MEMORY_INFO_LINE);
		String memLine = ProcessHelper.getValueAfterExpandingMacros(TEMPLATE_MEMORY_INFO_LINE, replaceKeys, mapRemplace);
		return memLine;
	}

	/**
	 * Anything that is not RAM gets read and execute access; RAM gets execute, read and write.
	 */
	private static String getMemType(Memory mem) {
		String memType = "rx";
		if (mem.getType().equals(Memory.Type.RAM)) {
			memType = "xrw";
		}
		return memType;
	}

	/**
	 * Renames two cases to the type's XML key: a RAM region named RAMEXEC, and a ROM region named
	 * FLASH or EEP_PROG_MEM whose address string is exactly "0x8000000". The match is a string
	 * comparison, so "0x08000000" keeps its own name.
	 */
	private static String getMemoryName(Memory mem) {
		if (mem.getName().equals("RAMEXEC") && mem.getType().equals(Memory.Type.RAM)) {
			return Memory.Type.RAM.getXmlKey();
		}
		if ((mem.getName().equals("FLASH") || mem.getName().equals("EEP_PROG_MEM")) && mem.getType().equals(Memory.Type.ROM) && mem.getAddress().equals("0x8000000")) {
			return Memory.Type.ROM.getXmlKey();
		}
		return mem.getName();
	}

	/**
	 * Returns the minimum alignment of the first memory with that name, or "4" when no memory
	 * matches.
	 */
	private static String getAlign(ArrayList<Memory> listMem, String name) {
		for (Memory memory : listMem) {
			if (memory.getName().equals(name)) {
				return memory.getMinAlign();
			}
		}
		return DEFAULT_SECTION_ALIGN;
	}

	/**
	 * Returns the linker name of the first memory of the given type, or the type's XML key when
	 * the list has none of that type.
	 */
	private static String getMemName(ArrayList<Memory> listMem, Memory.Type type) {
		for (Memory memory : listMem) {
			if (memory.getType().equals(type)) {
				return getMemoryName(memory);
			}
		}
		return type.getXmlKey();
	}
}
