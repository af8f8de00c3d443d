/*
 * Builds, on first access, the shared catalogue of target families, MCUs and boards by parsing XML
 * definition files from the plugin resource directory (or a single test file), the custom board
 * directory, directories from registered providers and an optional additional folder. Each kind is
 * kept twice: a master set including obsolete entries, filled by the loaders, and a filtered set
 * rebuilt from it on demand when empty. Definitions from extra sources that equal an existing
 * entry trigger a confirmation dialog on the display thread, and some board overwrites are held
 * back until construction ends. Static helpers locate an SVD file by name and parse it into a
 * Device.
 */
package fr.ac6.mcu.ide;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Core;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.svd.Device;
import fr.ac6.mcu.ide.core.svd.SVDEmptyElementException;
import fr.ac6.mcu.ide.parser.SVDParser;
import fr.ac6.mcu.ide.parser.TargetsParser;
import fr.ac6.mcu.ide.registry.IMCUIdeResourcesProvider;
import fr.ac6.mcu.ide.registry.IMCUIdeSvdProvider;
import fr.ac6.mcu.ide.registry.MCUIdeRegistry;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.xml.sax.SAXException;

/**
 * Singleton: the constructor is private, so getInstance is the only way to obtain the catalogue.
 */
public final class MCUIdeResources { 

	/*
	 * The singleton
	 */
	private volatile static MCUIdeResources resource = null;
	
	/*
	 * Relative locations
	 */
	private static File testOrientedSupportedTargetsBoardDefFile;
	/**
	 * Stored by the static test setters, which also drop the singleton so the next getInstance
	 * rebuilds from the new location.
	 */
	protected static File testOrientedCustomBoardRepository;
	protected static File testOrientedResourcesBackDoorRepository;
	
	public static String RESOURCES_DIR = "resources";
	public static String BOARD_DEF_DIR	= "board_def";
	/**
	 * Computed once at class initialisation, so later changes to BOARD_DEF_DIR do not update it;
	 * on Unix it reads "board_def/supported".
	 */
	public static String SUPPORTED_BOARD_DIR = BOARD_DEF_DIR+File.separatorChar+"supported";
	public static String BASE_PROJECT_DIR = "base_project";
	public static String BASE_LIB_DIR = "base_lib";
	public static String TEMPLATES_DIR = "templates"; 
	
	/*
	 * List of servers
	 */
	private ArrayList<String> listServers;
	/**
	 * Pairs of {existing board, new board} whose overwrite is delayed until postInstanceHook; null
	 * until the first pair is queued.
	 */
	private ArrayList<ITargetPart[]> postLoadOverwrites;
	
	/*
	 * List of supported boards
	 */
	private Set<Board> supportedBoardSet;
	/**
	 * The master sets receive everything the loaders parse; the plain sets are derived views
	 * rebuilt by filterObsoleteTargets.
	 */
	private Set<Board> supportedIncludingObsoleteOnesBoardSet;
	
	/*
	 * List of supported mcus
	 */
	private Set<Mcu> supportedMcuSet;
	private Set<Mcu> supportedIncludingObsoleteOnesMcuSet;
	
	/*
	 * List of supported series
	 */
	private Set<Family> supportedFamilySet;
	private Set<Family> supportedIncludingObsoleteOnesFamilySet;

	/**
	 * A field rather than a local so the anonymous Runnable can assign it; syncExec waits for run
	 * to finish, so the value is set before it is read.
	 */
	boolean toOverwrite = false;

	/**
	 * Path pieces used by loadCMSISDevice to build SVD file locations; EXTENSION_SVD is appended
	 * to a core option to form a file name.
	 */
	public static String CMSIS_DIR = "cmsis";
	public static String STM_CMSIS_SVD_DIR = "STMicroelectronics_CMSIS_SVD";
	public static String ARM_CMSIS_SVD_DIR = "ARM_CMSIS_SVD";
	public static String EXTENSION_SVD = ".svd";
	
	private MCUIdeResources() {
		listServers = new ArrayList<String>();
		supportedBoardSet= new HashSet<Board>();
		supportedIncludingObsoleteOnesBoardSet = new HashSet<Board>();
		supportedMcuSet= new HashSet<Mcu>();
		supportedIncludingObsoleteOnesMcuSet= new HashSet<Mcu>();
		supportedFamilySet = new HashSet<Family>();
		supportedIncludingObsoleteOnesFamilySet=new HashSet<Family>();
		// Order matters: built-in targets first, then custom boards (skipped when an equal board
		// exists), then additional targets, which are checked against everything already loaded.
		loadListSupportedTargets();
		loadListCustomTargets();
		loadListAdditionalTargets();
	}

	/**
	 * Synchronized on the class, so at most one thread builds the instance, and the hook runs
	 * before any caller sees it.
	 */
	public final static synchronized MCUIdeResources getInstance() {

		if (MCUIdeResources.resource == null) {
			synchronized (MCUIdeResources.class) {
				if (MCUIdeResources.resource == null) {
					MCUIdeResources.resource = new MCUIdeResources();
					// Runs after the constructor so queued overwrites apply only once every loader
					// has filled the sets.
					MCUIdeResources.resource.postInstanceHook();
				}
			}
		}
		return resource;
	}
	/**
	 * Applies each queued pair by letting the existing board absorb the new definition.
	 */
	private void postInstanceHook() {
		if(postLoadOverwrites!=null)
			for(ITargetPart[] parts:postLoadOverwrites)
				parts[0].overwrites(parts[1]);
	}
	/*
	 * Reload custom boards
	 */

	public void forceRefreshCustomBoardSet() {
		// Forces the filtered sets to be built first; otherwise adding only custom boards below
		// would make the filtered set non-empty and later calls would never refilter the built-in
		// boards.
		getSupportedBoardSet(false);
		// Iterates a copy because removing from the set being iterated would throw
		// ConcurrentModificationException.
		Set<Board> snapshot = new HashSet<Board>();
		snapshot.addAll(this.supportedIncludingObsoleteOnesBoardSet);
		for (Board board : snapshot) {
			if (board.isCustom()) {
				this.supportedIncludingObsoleteOnesBoardSet.remove(board);
				this.supportedBoardSet.remove(board);
			}
		}
		// Re-parses the custom directory; because old custom boards were removed, edited or new
		// files are picked up, while a board equal to a built-in one is still skipped.
		loadListCustomTargets();
		// Only custom boards are re-added to the filtered view; built-in entries in it were left
		// untouched.
		for (Board board : supportedIncludingObsoleteOnesBoardSet) {
			if (board.isCustom() && !board.getMarketingStatus().equals(ITargetPart.MarketingStatus.OBSOLETE))
				this.supportedBoardSet.add(board);
		}
	}

	/**
	 * Rebuilds all three filtered sets from the master sets. If every entry of a kind is obsolete,
	 * its filtered set stays empty and the getters rerun this on each call.
	 */
	private void filterObsoleteTargets() {
		supportedFamilySet.clear();
		supportedMcuSet.clear();
		supportedBoardSet.clear();
		for (Family family : supportedIncludingObsoleteOnesFamilySet)
			if (!family.getMarketingStatus().equals(ITargetPart.MarketingStatus.OBSOLETE))
				supportedFamilySet.add(family);
		
		for (Mcu mcu : supportedIncludingObsoleteOnesMcuSet)
			if (!mcu.getMarketingStatus().equals(ITargetPart.MarketingStatus.OBSOLETE))
				supportedMcuSet.add(mcu);
		
		for (Board board : supportedIncludingObsoleteOnesBoardSet)
			if (!board.getMarketingStatus().equals(ITargetPart.MarketingStatus.OBSOLETE))
				supportedBoardSet.add(board);
	}
	
	private void loadListSupportedTargets() {

		List<File> boardDefFileList = new ArrayList<File>();
		
		// A test file replaces the directory scan entirely.
		if(testOrientedSupportedTargetsBoardDefFile != null) {
			boardDefFileList.add(testOrientedSupportedTargetsBoardDefFile);
		} else {
			try {
				File boardDefinitions = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + BOARD_DEF_DIR);
				// Only top-level .xml files are taken; subdirectories such as the supported one
				// are not descended into.
				for (File boardDefFile : boardDefinitions.listFiles()) {
					if (boardDefFile.getName().endsWith(".xml")) {
						boardDefFileList.add(boardDefFile);
					}
				}
	
			} catch (URISyntaxException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
				e.printStackTrace();
	
			} catch (IOException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
				e.printStackTrace();
			}
		}
		
		// IOException, ParserConfigurationException and SAXException leave the loop, so files
		// after the failing one are not parsed.
		try {

			// The test URLs are put once at the front of the list, before the servers of the files.
			ArrayList<String> testServerUrl = MCUIdePlugin.getTestServersUrl();
			if (testServerUrl != null)
				this.listServers.addAll(0, testServerUrl);

			for (File boardDefFile : boardDefFileList) {
				TargetsParser targetParser = new TargetsParser(boardDefFile.getAbsolutePath());
				try {
					targetParser.parse();
				} catch (CoreException e) {
					MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
					e.printStackTrace();
				}
				// HashSet add ignores an entry equal to one already present, so the first file
				// defining a target wins.
				for (Family fam: targetParser.getListFamilies())
					this.supportedIncludingObsoleteOnesFamilySet.add(fam); 
				
				for (Mcu mcu: targetParser.getListMcus())
					this.supportedIncludingObsoleteOnesMcuSet.add(mcu); 
				
				for (Board board : targetParser.getListBoards())
					this.supportedIncludingObsoleteOnesBoardSet.add(board); 
				
				// Servers are appended in file order and duplicates are kept.
				this.listServers.addAll(targetParser.getListServers());

				
			}

		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();

		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();

		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();

		}
	}

	/**
	 * Adds boards only; families and MCUs in custom files are ignored, and every board parsed here
	 * is flagged custom.
	 */
	private void loadListCustomTargets() {
		try {
			File customBoardDefinitions = new File(MCUIdePlugin.getCustomBoardLocation());
			if (!customBoardDefinitions.exists()) {
				// Creates the directory so a fresh installation has a place for custom boards.
				customBoardDefinitions.mkdirs();
			}
			for (File boardDefFile : customBoardDefinitions.listFiles()) {
				if (boardDefFile.getName().endsWith(".xml")) {
					TargetsParser targetParser = new TargetsParser(boardDefFile.getAbsolutePath());
					try {
						targetParser.parse();
					} catch (CoreException e) {
						MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
						e.printStackTrace();
					}
					for (Board pBoard : targetParser.getListBoards()) {
						pBoard.setCustom(true);
						
						// An equal board already in the catalogue, built-in or custom, is kept and
						// the parsed one is dropped.
						if (!this.supportedIncludingObsoleteOnesBoardSet.contains(pBoard)) 
								this.supportedIncludingObsoleteOnesBoardSet.add(pBoard);
					}
				}
			}

		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();

		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();

		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();

		}
	}

	/**
	 * Provider directories go into a HashSet, so a directory reported by several providers is
	 * parsed once. Provider targets are marked tested, those from the additional folder untested.
	 */
	private void loadListAdditionalTargets() {

		Set<File> targetDefinitionDirectorySet = new HashSet<File>();
		for (IMCUIdeResourcesProvider targetDefinitionDirectoryProvider : MCUIdeRegistry.getInstance().getTargetDefinitionDirectoryProviderSet()) {
			File targetDefinitionDirectory = targetDefinitionDirectoryProvider.getTargetDefinitionFileRepository();
			if (targetDefinitionDirectory != null && targetDefinitionDirectory.exists() && targetDefinitionDirectory.isDirectory())
				targetDefinitionDirectorySet.add(targetDefinitionDirectory);
		}
		
		try {

			for (File targetDefinitionDirectory : targetDefinitionDirectorySet)
				addAdditionalTargets(targetDefinitionDirectory, true);
				
			if (MCUIdePlugin.hasAdditional()) {
				File targetDefinitionDirectory = MCUIdePlugin.getAdditionalFile();
				if (targetDefinitionDirectory != null && targetDefinitionDirectory.exists() && targetDefinitionDirectory.isDirectory())
					addAdditionalTargets(targetDefinitionDirectory, false);
			}

		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading additional board definition error", "Board definition not found", e);
			e.printStackTrace();

		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading additional board definition error", "Board definition not found", e);
			e.printStackTrace();

		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading additional board definition error", "Board definition not found", e);
			e.printStackTrace();

		}
	}

	/**
	 * Per file, families are merged first, then MCUs, then boards; boards are checked against the
	 * master MCU set, so an MCU defined earlier in the same file is already visible.
	 */
	private void addAdditionalTargets(File targetDefinitionDirectory, boolean areBoardTested) throws ParserConfigurationException, SAXException, IOException {
		for (File boardDefFile : targetDefinitionDirectory.listFiles()) {
			if (boardDefFile.getName().endsWith(".xml")) {
				TargetsParser targetParser = new TargetsParser(boardDefFile.getAbsolutePath());
				try {
					targetParser.parse();
				} catch (CoreException e) {
					MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(),
							"Loading board definition error",
							"Board definition not found", e);
					e.printStackTrace();
				}

				for (final Family pFamily : targetParser.getListFamilies()) {
					boolean isDuplicated = false;
					Family oldFamily = null;
					// Set offers no lookup, so the stored equal instance is found by a linear scan
					// after contains confirms it is there.
					if (this.supportedIncludingObsoleteOnesFamilySet.contains(pFamily)) {
						for (Family lFamily : this.supportedIncludingObsoleteOnesFamilySet) {
							if (lFamily.equals(pFamily)) {
								isDuplicated = true;
								oldFamily = lFamily;
								break;
							}
						}
					}
					if (!isDuplicated) {
						this.supportedIncludingObsoleteOnesFamilySet.add(pFamily);
					} else {
						// Reset so a failed or cancelled dialog leaves the answer false.
						toOverwrite = false;
						// syncExec runs the dialog on the UI thread and blocks this thread until
						// the user answers.
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								toOverwrite = MessageDialog.openConfirm(
										MCUIdePlugin.getShell(),
										"This serie already exists",
										"Do you want to overwrite the serie :"
												+ pFamily.getId());
							}
						});
						if (toOverwrite) {
							// The stored instance takes over the new definition; the parsed family
							// is not added.
							oldFamily.overwrites(pFamily);
						}
					}
				}
				for (final Mcu pMcu : targetParser.getListMcus()) {
					// The flag is set before the duplicate check, so it is set even on an MCU that
					// is then discarded.
					pMcu.setTested(areBoardTested);
					boolean isDuplicated = false;
					Mcu oldMcu = null;
					if (this.supportedIncludingObsoleteOnesMcuSet.contains(pMcu)) {
						for (Mcu lMcu : this.supportedIncludingObsoleteOnesMcuSet) {
							if (lMcu.equals(pMcu)) {
								isDuplicated = true;
								oldMcu = lMcu;
								break;
							}
						}
					}
					if (!isDuplicated) {
						this.supportedIncludingObsoleteOnesMcuSet.add(pMcu);
					} else {
						toOverwrite = false;
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								toOverwrite = MessageDialog.openConfirm(
										MCUIdePlugin.getShell(),
										"This mcu already exists",
										"Do you want to overwrite the mcu :"
												+ pMcu.getId());
							}
						});
						if (toOverwrite) {
							oldMcu.overwrites(pMcu);
						}
					}
				}
				for (final Board pBoard : targetParser.getListBoards()) {
					pBoard.setTested(areBoardTested);
					boolean isDuplicated = false;
					boolean isValid = true;
					Board oldBoard = null;
					// The board's MCU id must match an MCU already in the master set, obsolete
					// ones included.
					Mcu mcu = getMcuFromId(pBoard.getMcuId());
					if(mcu==null){
						isValid = false;
						// asyncExec shows the error without blocking loading; the board is
						// skipped.
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								MessageDialog.openError(MCUIdePlugin.getShell(), "Not existing MCU", "The following board has an unknown MCU : \n"+
										"- Board: "+pBoard.getName()+"\n"+"- Unknown Mcu: "+pBoard.getMcuId());
							}
						});
					}
					
					if(isValid) {
						if (this.supportedIncludingObsoleteOnesBoardSet.contains(pBoard)) {
							for (Board lBoard : this.supportedIncludingObsoleteOnesBoardSet) {
								if (lBoard.equals(pBoard)) {
									isDuplicated = true;
									oldBoard = lBoard;
									break;
								}
							}
						}
						if (!isDuplicated) {
							this.supportedIncludingObsoleteOnesBoardSet.add(pBoard);
						} else {
							toOverwrite = false;
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									toOverwrite = MessageDialog.openConfirm(
											MCUIdePlugin.getShell(),
											"This board already exists",
											"Do you want to overwrite the board :"
													+ pBoard.getName());
								}
							});
							if (toOverwrite) {
								// A board with an empty debug interface set is queued and
								// overwrites the stored board in postInstanceHook after
								// construction; otherwise the overwrite happens now.
								if(pBoard.isDbgIFSetEmpty()){
									if(postLoadOverwrites==null)
										postLoadOverwrites = new ArrayList<>();
									postLoadOverwrites.add(new ITargetPart[] {oldBoard,pBoard});
								}else{
									oldBoard.overwrites(pBoard);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * false returns the filtered set, rebuilt if empty; true returns the master set. Both are the
	 * live internal sets, so callers' changes alter the catalogue.
	 */
	public Set<Board> getSupportedBoardSet(boolean includingObsoleteOnes) {
		if(!includingObsoleteOnes) {
			if (supportedBoardSet.isEmpty()) 
					filterObsoleteTargets();
			return supportedBoardSet;
		} else
			return supportedIncludingObsoleteOnesBoardSet;
	}

	public Set<Mcu> getSupportedMcuSet(boolean includingObsoleteOnes) {
		if(!includingObsoleteOnes) {
			if (supportedMcuSet.isEmpty()) 
					filterObsoleteTargets();
			return supportedMcuSet;
		} else
			return supportedIncludingObsoleteOnesMcuSet;
	}

	public Set<Family> getSupportedFamilySet(boolean includingObsoleteOnes) {
		if(!includingObsoleteOnes) {
			if (supportedFamilySet.isEmpty()) 
					filterObsoleteTargets();
			return supportedFamilySet;
		} else
			return supportedIncludingObsoleteOnesFamilySet;
	}
	/**
	 * Maps each family that has a parent to its top family; root families with no parent are only
	 * included as the top of some child. The TreeSet sorts and removes duplicates by Family's
	 * natural ordering.
	 */
	public Set<Family> getSupportedShowFamilySet(boolean includingObsoleteOnes) {
		Set<Family> familySet = new TreeSet<Family>();
		for (Family fam : getSupportedFamilySet(includingObsoleteOnes))
			if (fam.getParent() == null) {
				continue;
			} else {
				familySet.add(fam.getTopFamily());
			}
		return familySet;
	}

		/*
		 *  Add or remove a board from supported boards database
		 */
	
	public void addBoardToSupportedBoardSet(Board boardToAdd) {

		// Removes first because HashSet add keeps an existing equal element; this makes the stored
		// instance the one passed in.
		if (this.supportedIncludingObsoleteOnesBoardSet.contains(boardToAdd)) 			
			this.supportedIncludingObsoleteOnesBoardSet.remove(boardToAdd);
		
		this.supportedIncludingObsoleteOnesBoardSet.add(boardToAdd);
		
		// The filtered set is updated only once built; if still empty, the next filtering picks
		// the board up from the master set.
		if (!this.supportedBoardSet.isEmpty()) {
			if (this.supportedBoardSet.contains(boardToAdd))
				this.supportedBoardSet.remove(boardToAdd);
			
			if (!boardToAdd.getMarketingStatus().equals(ITargetPart.MarketingStatus.OBSOLETE))
				this.supportedBoardSet.add(boardToAdd);
		}

	}

	public void removeBoardFromSupportedBoardSet(Board boardToRemove) {

		if (this.supportedIncludingObsoleteOnesBoardSet.contains(boardToRemove)) {
			
			this.supportedIncludingObsoleteOnesBoardSet.remove(boardToRemove);
			// For a custom board found in the master set, its definition file and matching OpenOCD
			// script are deleted from disk too.
			if (boardToRemove.isCustom()) {
				File defFile = boardToRemove.getDefFile();
				if (defFile != null && defFile.exists()) defFile.delete();
				File scriptFile = getCustomBoardOpenOCDGlobalScriptFile(boardToRemove);
				if (scriptFile != null && scriptFile.exists()) scriptFile.delete();
			}
			
		}
		// Removed from the filtered view whether or not it was in the master set.
		if (this.supportedBoardSet.contains(boardToRemove))
			this.supportedBoardSet.remove(boardToRemove);

	}

	/*
	 *  Servers list getter and setter
	 */
	
	public ArrayList<String> getListServers() {
		// Returns the live list, not a copy.
		return listServers;
	}

	public void setListServers(ArrayList<String> listServers) {
		this.listServers = listServers;
	}

	/**
	 * Exact, case-sensitive name match over all boards, obsolete included; null or empty names
	 * give null.
	 */
	public Board getBoardFromDb(String boardName) {

		if (boardName != null && ! boardName.isEmpty()) {
			for (Board board : getSupportedBoardSet(true))
				if (boardName.equals(board.getName()))	
					return board;
		} 
		return null;
	}
	
	/**
	 * Case-insensitive name match through toLowerCase; returns the first match in set iteration
	 * order.
	 */
	public Mcu getMcu(String mcuName) {
		if (mcuName != null && ! mcuName.isEmpty()) {
			for (Mcu mcu: getSupportedMcuSet(true))
				if (mcu.getName().toLowerCase().equals(mcuName.toLowerCase())) 
					return mcu;
		} 
		return null;
	}
	
	/**
	 * Compares the parts after the first '-' of both names, ignoring case; with no '-' indexOf
	 * gives -1, so the whole name is used. "Cortex-M4" and "ARM-m4" both reduce to "M4" and match.
	 */
	public Core getCore(Mcu mcu, String coreName) {
		if (coreName != null && ! coreName.isEmpty()) {
			for (Core core: mcu.getListCores()) {
				String coreAbbName = coreName.substring(coreName.indexOf("-") + 1);
				String corecpu = core.getCoreName().substring(core.getCoreName().indexOf("-")+1);
				if (coreAbbName.equalsIgnoreCase(corecpu))
					return core;
			}
		} 
		return null;
	}
	
	/**
	 * Exact id match over all MCUs, obsolete included; null or empty ids give null.
	 */
	public Mcu getMcuFromId(String mcuId) {
		if (mcuId != null && ! mcuId.isEmpty()) {
			for (Mcu mcu: getSupportedMcuSet(true))
				if (mcu.getId().equals(mcuId)) 
					return mcu;
		} 
		return null;
	}

	/**
	 * Case-insensitive name match over all families, obsolete included.
	 */
	public Family getFamily(String familyName) {
		if (familyName != null && ! familyName.isEmpty()) {
			for (Family family: getSupportedFamilySet(true))
				if (family.getName().toLowerCase().equals(familyName.toLowerCase())) 
					return family;
		} 
		return null;
	}
	
	/**
	 * Exact id match over all families, obsolete included.
	 */
	public Family getFamilyFromId(String familyId) {
		if (familyId != null && ! familyId.isEmpty()) {
			for (Family family: getSupportedFamilySet(true))
				if (family.getId().equals(familyId)) 
					return family;
		} 
		return null;
	}
	
	/**
	 * Union of the three kinds, filtered or not as requested, in a new set the caller may modify.
	 */
	public Set<ITargetPart> getListSupportedTargetParts(boolean includingObsoleteOnes){
		Set<ITargetPart> targetSet = new HashSet<ITargetPart>();
		targetSet.addAll(getSupportedFamilySet(includingObsoleteOnes));
		targetSet.addAll(getSupportedBoardSet(includingObsoleteOnes));
		targetSet.addAll(getSupportedMcuSet(includingObsoleteOnes));
		return targetSet;
		
	}	

	/**
	 * Scans the custom OpenOCD script directory for a .cfg file whose name without extension
	 * normalises to the board name; with no break, the last match in listing order wins.
	 * Non-custom boards and a missing directory give null.
	 */
	private File getCustomBoardOpenOCDGlobalScriptFile(Board board) {

		File script = null;
		if (board == null || !board.isCustom()) {
			return script;
		} else {
			String pathToScript = MCUIdePlugin.getCustomBoardOpenOCDScriptLocation();
			File scriptDir = new File(pathToScript);
			if (scriptDir.exists()) {
				for (File scriptFile : scriptDir.listFiles()) {
					if (scriptFile.getName().endsWith(".cfg")) {
						if (formattedStr(FileUtils.stripExtension(scriptFile.getName()))
								.equals(formattedStr(board.getName()))) {
							script = scriptFile;
						}
					}
				}
			} else {
				return script;
			}
			return script;
		}
	}
	
	/**
	 * Lower-cases, removes every character outside letters, digits and underscore, then removes
	 * underscores: "STM32 Nucleo_F4-1" becomes "stm32nucleo_f41" and then "stm32nucleof41".
	 */
	public static String formattedStr(String input) {
		return input.toLowerCase()
				.replaceAll("\\W", "")
				.replaceAll("_", "");
	}

	/**
	 * Dropping the singleton makes the next getInstance reload everything from the new source.
	 */
	public static void setTestOrientedSupportedTargetsBoardDefFile(File supportedTargetsBoardDefFile) {
		testOrientedSupportedTargetsBoardDefFile = supportedTargetsBoardDefFile;
		MCUIdeResources.resource = null;
	}
	
	public static void setTestOrientedCustomBoardRepository(File customBoardRepository) {
		testOrientedCustomBoardRepository = customBoardRepository;
		MCUIdeResources.resource = null;
	}
	
	public static void setTestOrientedResourcesBackDoorRepository(File resourcesBackDoorRepository) {
		testOrientedResourcesBackDoorRepository = resourcesBackDoorRepository;
		MCUIdeResources.resource = null;
	}
	
	
	
	/**
	 * Searches in order the additional folder's STMicroelectronics SVD directory, the plugin's own
	 * one, then each SVD provider repository, and parses the first existing .svd file alone.
	 * Errors show a dialog; null is returned when nothing is found or parsing fails.
	 */
	@SuppressWarnings("restriction")
	public static Device loadCMSISDevice(String svdFilename, String coreSvdFilename) {
		ArrayList<File> arrayFile = new ArrayList<File>();
		try {
			File additionalFolder = MCUIdePlugin.getAdditionalFile();
			if (additionalFolder != null && additionalFolder.exists() && additionalFolder.isDirectory()) {
				File additionalSVDFile = new File(additionalFolder,CMSIS_DIR + File.separatorChar + STM_CMSIS_SVD_DIR + File.separatorChar + svdFilename);
				if(additionalSVDFile!=null&& additionalSVDFile.exists() && additionalSVDFile.getName().endsWith(".svd")){
					arrayFile.add(additionalSVDFile);
					SVDParser svdParser = new SVDParser(arrayFile.toArray(new File[0]));
					return svdParser.parseIntoDevice();
				}
			}
			File cmsisFile;
			cmsisFile = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + CMSIS_DIR + File.separatorChar + STM_CMSIS_SVD_DIR + File.separatorChar + svdFilename);
			if (cmsisFile.getName().endsWith(".svd") && cmsisFile.exists()) {
				arrayFile.add(cmsisFile);
				SVDParser svdParser = new SVDParser(arrayFile.toArray(new File[0]));
				return svdParser.parseIntoDevice();
			}
			
			for (IMCUIdeSvdProvider svdRepositoryProvider : MCUIdeRegistry.getInstance().getSvdRepositoryProviderSet()) {
				if (svdRepositoryProvider.getSvdRepository() == null) continue;
					cmsisFile = new File(svdRepositoryProvider.getSvdRepository(), svdFilename);
					if (cmsisFile.getName().endsWith(".svd") && cmsisFile.exists()) {
						arrayFile.add(cmsisFile);
						SVDParser svdParser = new SVDParser(arrayFile.toArray(new File[0]));
						return svdParser.parseIntoDevice();
					}
			}
			
		} catch (URISyntaxException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), UiMessages.Svd_Loading_InternalError_Dialog_Title, UiMessages.Svd_Loading_InternalError_Dialog_Msg, e);
			e.printStackTrace();

		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), UiMessages.Svd_Loading_InternalError_Dialog_Title, UiMessages.Svd_Loading_InternalError_Dialog_Msg0, e);
			e.printStackTrace();

		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), UiMessages.Svd_Loading_InternalError_Dialog_Title, UiMessages.Svd_Loading_InternalError_Dialog_Msg1, e);
			e.printStackTrace();

		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), UiMessages.Svd_Loading_InternalError_Dialog_Title, UiMessages.Svd_Loading_InternalError_Dialog_Msg2, e);
			e.printStackTrace();

		}  catch (SVDEmptyElementException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), UiMessages.Svd_Loading_InternalError_Dialog_Title, UiMessages.Svd_Loading_InternalError_Dialog_Msg3, e);
			e.printStackTrace();

		}

		return null;
	}
	
	/**
	 * Same as passing a null core, so the MCU's own SVD and core option are used.
	 */
	public static Device loadCMSISDevice(Mcu mcu) {
		return loadCMSISDevice(mcu, null);
	}
	
	/**
	 * With a core, the MCU's SVD name is preferred and the core's is used only when the MCU has
	 * none; the second name is the core option plus ".svd", e.g. "cm4" gives "cm4.svd".
	 */
	public static Device loadCMSISDevice(Mcu mcu,Core core) {
		if (core != null) {
			if (mcu.getSvd() == null) {
				return loadCMSISDevice(core.getSvd().getName(),core.getCoreOption()+EXTENSION_SVD);
			}else{
				return loadCMSISDevice(mcu.getSvd().getName(),core.getCoreOption()+EXTENSION_SVD);
			}
		}else{
			// Without a core, both names come from the MCU.
			return loadCMSISDevice(mcu.getSvd().getName(),mcu.getCoreOption()+EXTENSION_SVD);
		}
	}
	
}
