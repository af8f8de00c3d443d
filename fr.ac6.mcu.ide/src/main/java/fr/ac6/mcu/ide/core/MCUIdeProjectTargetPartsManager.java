package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.engine.CustomBoardGenerator;
import fr.ac6.mcu.ide.parser.TargetsParser;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.NewBoardDialog;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.SelectTargetDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.SAXException;

/**
 * this class provides tools to manage target parts (Mcu & Board) to a project
 */

public class MCUIdeProjectTargetPartsManager {
	
	/**
	 * describes what type of transaction we do with the board
	 * this compels to which type configuration we make the board applicable
	 */
	public enum BoardUsageType {
		/**
		 * project is already built and modify a detail of the board that applies to this project 
		 */
		PRJ_BUILD,
		
		/**
		 * we only set up some fields of the board that do not yet apply to the project we set up 
		 */
		NEW_PRJ_SETUP,
		
		/**
		 * we modify a built project for debug or run purpose. 
		 */
		PRJ_DEBUG
	}
	
	private IProject project;
	private BoardUsageType targetedConfigurationType;

	
	/**
	 * Not to be used.
	 */
	@SuppressWarnings("unused")
	private MCUIdeProjectTargetPartsManager() {
		super();
	}

	
	/**
	 * @param project
	 * 		for this project
	 * @param usageType
	 * 		what operations we do with the board 
	 *
	 */
	public MCUIdeProjectTargetPartsManager(IProject project, BoardUsageType usageType) {
		this.project = project;
		targetedConfigurationType = usageType;
	}
	
	/**
	 * @param config
	 * 		from configuration
	 * @param usageType
	 * 		what operations we do with the board
	 *
	 */
	public MCUIdeProjectTargetPartsManager(IConfiguration config, BoardUsageType usageType) {
		// The managed project owner is cast to IProject, so the configuration must belong to a
		// project.
		this((IProject) config.getManagedProject().getOwner(), usageType);
	}
	
	/**
	 * @param buildObject
	 * 		from build object
	 * @see #getConfiguration(IBuildObject)
	 * @param usageType
	 * 		what operations we do with the board
	 * 
	 */
	public MCUIdeProjectTargetPartsManager(IBuildObject buildObject, BoardUsageType usageType) {
		// A build object that is not a configuration, a folder info or a resource configuration
		// gives a null configuration. The configuration constructor then fails with a
		// NullPointerException.
		this(getConfiguration(buildObject), usageType);
	}
	
	/**
	 * Returns the active configuration for the current project.
	 * 
	 * @return IConfiguration the active configuration.
	 */
	public IConfiguration getActiveConfiguration() {
		IConfiguration config = null;
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		if (info == null)
			return null;
		config = info.getDefaultConfiguration();
		
		return config;
	}
	
	/**
	 * Returns an IConfiguration from any of its build objects
	 * 
	 * @param buildObject
	 * @return IConfiguration
	 */
	private static IConfiguration getConfiguration(IBuildObject buildObject) {
		IConfiguration config = null;
		if (buildObject instanceof IConfiguration) {
			config = (IConfiguration) buildObject;
		} else if (buildObject instanceof IFolderInfo) {
			IFolderInfo folderInfo = (IFolderInfo) buildObject;
			config = folderInfo.getParent();
		} else if (buildObject instanceof IResourceConfiguration) {
			IResourceConfiguration resConfig = (IResourceConfiguration) buildObject;
			config = resConfig.getParent();
		}
		return config;
	}
	
	/**
	 * Assign a target to a given managed-build configuration.
	 * 
	 * @param configuration.
	 * @param target.
	 * @return
	 */
	public boolean setBuildConfigurationTarget(IConfiguration configuration, ITargetPart target) {
		
		if (target instanceof Mcu) {
			return setBuildConfigurationTarget(configuration, (Mcu)target);
			
		} else if (target instanceof Board) {
			return setBuildConfigurationTarget(configuration, (Board)target);
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param configuration
	 * @param mcu
	 * @return
	 */
	private boolean setBuildConfigurationTarget(IConfiguration configuration, Mcu mcu) {
		
		// Only toolchains that define this MCU option can take a target. Without it, nothing is
		// changed and false is returned.
		IOption mcuOption = configuration.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
		if (mcuOption == null) {
			return false;
		}

		try {
			configuration.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").setValue(mcu.getName());
			
		} catch (BuildException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * 
	 * @param configuration
	 * @param board
	 * @return
	 */
	private boolean setBuildConfigurationTarget(IConfiguration configuration, Board board) {
		
		IOption boardOption = configuration.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board");
		if (boardOption == null) {
			return false;
		}

		try {
			configuration.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").setValue(board.getName());
			
		} catch (BuildException e) {
			return false;
		}
		// Setting a board also sets the MCU option, so the two options stay consistent.
		return setBuildConfigurationTarget(configuration, board.getMcu());
	}
	
	
	/**
	 * @return
	 * 		The map of all local boards that apply to current board usage type (project build, debug or other)
	 */
	public Map<Board, IFile> getTargetConfigurationCompliantLocalBoardMap() {
		Map<Board, IFile> boardMap = new HashMap<Board, IFile>();

		for (IFile boardDescriptionFile : getLocalBoardDefinitionFileSet()) {

			Board board = getBoard(boardDescriptionFile);

			if (board != null) {
				if (board.isUsageCompliant(targetedConfigurationType)) {
					boardMap.put(board, boardDescriptionFile);
				}
			}
		}
		return boardMap;
	}
	
	/**
	 * @param includeGenericBoard
	 * 			if we include generic boards
	 * @return
	 * 		the local board map
	 */
	public Map<Board, IFile> getAllLocalBoardMap(boolean includeGenericBoard) {
		Map<Board, IFile> boardMap = new HashMap<Board, IFile>();

		for (IFile boardDescriptionFile : getLocalBoardDefinitionFileSet()) {

			Board board = getBoard(boardDescriptionFile);

			if (board != null) {
				if (includeGenericBoard || !board.isGeneric()) {
					boardMap.put(board, boardDescriptionFile);
				}
			}
		}
		return boardMap;
	}
	
	/**
	 * @return
	 * 		project's local target definition file list
	 */
	private Set<IFile> getLocalBoardDefinitionFileSet() {
		Set<IFile> boardDescriptionFileSet = new HashSet<IFile>();
		
		try {
			// Only the top level of the project is scanned; files in subfolders are not seen. Any
			// failure is logged and returns the files collected so far, possibly none.
			for (IResource res : project.members()) {
				if (res instanceof IFile) {
					if (TargetsParser.isTargetFile(res.getLocation().toOSString())) {
						IFile file = (IFile) res;
						boardDescriptionFileSet.add(file);
					}
				}
			}
			
		} catch (CoreException e) {
			e.printStackTrace();
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		
		} catch (SAXException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return boardDescriptionFileSet;
	}
	
	/**
	 * Remove user board
	 * 
	 * @param board
	 * @return
	 */
	public boolean removeLocalBoard(Board board) {

		// The file map is read again on every call. A board that is not found, or whose file is
		// already gone, still returns true.
		Map<Board, IFile> boardMap = getAllLocalBoardMap(true);
		
		if (boardMap.containsKey(board)) {
			
			IFile boardDescriptionFile = boardMap.get(board);
			
			if (boardDescriptionFile != null) {
				if (boardDescriptionFile.exists()) {
					try {
						boardDescriptionFile.delete(true, null);
						
					} catch (CoreException e) {
						return false;
					}
				}
			}
		}

		try {
			// Refresh failures are ignored. Only a failed delete gives false.
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e) {
		}
		
		return true;
	}
	
	/**
	 * Removes all local boards
	 * 
	 * @return
 	 * 		false if some local board could not be removed
	 */
	public boolean removeAllLocalBoard() {
		boolean status = true;
		
		Map<Board, IFile> boardMap = getAllLocalBoardMap(true);

		// Each removeLocalBoard call rescans the project, so this costs one scan per board.
		for (  Board board : boardMap.keySet() ) {
			if (!removeLocalBoard(board)) {
				status = false;
			}
		}
		return status;
	}
	
	/**
	 * Get a local board
	 * 
	 * @param boardName
	 * @return
	 */
	public Board getLocalBoard(String boardName) {
		Board lookedForBoard;
		try {
			lookedForBoard = new Board(boardName);
		} catch (CoreException e) {
			e.printStackTrace();
			return null;
		}
		
		// The probe board is built from the name alone, so the match below relies on
		// Board.equals over those fields.
		lookedForBoard.setName(boardName);
		
		Board board = null;
		Map<Board, IFile> localBoardMap = getAllLocalBoardMap(true);
		for (  Board _board : localBoardMap.keySet() ) {
			if (_board.equals(lookedForBoard)) {
				// A copy is returned, so callers can change it without affecting the parsed board.
				// If several files match, the last one iterated wins.
				board = new Board(_board);
			}
		}
		return board;
	}

	/**
	 * @param file
	 * @return
	 * 	null if no file found or file does not contain board informations
	 */
	private Board getBoard(IFile file) {
		Board board = null;

		if ((file != null) && (file.exists())) {
			try {
				TargetsParser parser = new TargetsParser(file.getLocation().toOSString());
				try {
					parser.parse();
					
				} catch (CoreException e) {
					e.printStackTrace();
					return null;
				}
				// Only the first board of the file is used, and it is always flagged custom
				// because it comes from the project. Parse errors are logged and give null.
				board = parser.getListBoards().get(0);
				
				board.setCustom(true);
				
			} catch (ParserConfigurationException e2) {
				e2.printStackTrace();
			} catch (SAXException e2) {
				e2.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		} else {
			return board;
		}

		return board;
	}

	/**
	 * This is a set of existing boards from all build configurations in current project.
	 * 
	 * @return the set of boards.
	 */
	public Set<Board> getBoardSet() {
		Set<Board> boardSet = new HashSet<Board>();
		
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations()) {
			// getBoard may return null for a configuration. The HashSet then holds a single null
			// entry alongside the real boards. The same applies to getMcuSet.
			boardSet.add(getBoard(config));
		}
		return boardSet;
	}
	
	/**
	 * This is the board for current active build configuration.
	 * 
	 * @return Board.
	 */
	public Board getBoard() {
		IConfiguration config = getActiveConfiguration();
		return getBoard(config);
	}

	/**
	 * This is the board for specified configuration.
	 * 
	 * @param config, build configuration.
	 * @return Board.
	 */
	public Board getBoard(IConfiguration config) {
		
		if (config != null) {
			Board board = doGetBoard(config);
			
			if (board != null) {
				return board;
			}
		}
		return null;
	}

	/**
	 * @return Whether board exists or not for the specified configuration
	 */
	public boolean hasExistingBoard(IConfiguration config) {
		return (getBoard(config) != null);
	}
	
	/**
	 * @return Whether board exists or not for current active configuration
	 */
	public boolean hasExistingBoard() {
		IConfiguration config = getActiveConfiguration();
		return hasExistingBoard(config);
	}
	
	/**
	 * This is a set of existing MCUs from all build configurations in current project.
	 * 
	 * @return the set of MCUs.
	 */
	public Set<Mcu> getMcuSet() {
		Set<Mcu> mcuSet = new HashSet<Mcu>();
		
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations()) {
			mcuSet.add(getMcu(config));
		}
		return mcuSet;
	}
	
	/**
	 * This is the MCU for current active build configuration.
	 * 
	 * @return Mcu.
	 */
	public Mcu getMcu() {
		IConfiguration config = getActiveConfiguration();
		return getMcu(config);
	}

	/**
	 * This is the mcu for specified configuration.
	 * @param config, build configuration.
	 * @return Mcu.
	 */
	public Mcu getMcu(IConfiguration config) {
		return getMcu(config, true);
	}

	private Mcu getMcu(IConfiguration config, boolean doCheckBoardCoherency) {
		Mcu buildMcu=null;
		
		if (config == null) {
			return null;
		}
		IToolChain toolchain = config.getToolChain();

		IOption option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
		if (option == null) {
			return null;
		}
		try {
			// A board-coherency check follows, and a board MCU that is absent or different yields
			// null.
			buildMcu = MCUIdeResources.getInstance().getMcu(option.getStringValue());
		} catch (BuildException e) {
			e.printStackTrace();
		}
		
		// if build mcu is absent : no mcu !
		if (buildMcu == null) {
			return null;
		}
		
		// we also have to check if build option does correspond
		// to board option 
		if (doCheckBoardCoherency) {
			// getBoard may itself create and apply a board through visitBoardSetup, but it opens
			// no dialogs here because doCreateIfMissing is false.
			Board board = getBoard(config);
			
			// board is set in build options so check shall be true
			if (board != null) {
				Mcu boardMcu = board.getMcu();
				
				// this board has no MCU
				if (boardMcu == null) {
					return null;
				}
				
				// mismatch between board mcu and build mcu
				if (!buildMcu.equals(boardMcu)) {
					return null;
				}
			}
		}

		return buildMcu;
	}

	/**
	 * This is the MCU for specified build object.
	 * @param buildObject, build object from which config should be found.
	 * @return Mcu.
	 */
	public Mcu getMcu(IBuildObject buildObject, boolean doCheckBoardCoherency) {
		return getMcu(getConfiguration(buildObject), doCheckBoardCoherency);
	}

	
	/**
	 * @return Whether MCU exists or not for the specified configuration
	 */
	public boolean hasExistingMcu(IConfiguration config) {
		return (getMcu(config) != null);
	}
	
	/**
	 * @return Whether MCU exists or not for current active configuration
	 */
	public boolean hasExistingMcu() {
		IConfiguration config = getActiveConfiguration();
		return hasExistingMcu(config);
	}

	/**
	 * Assigns target parts to the project's active configuration.
	 * 
	 * @param shell
	 * 		use this shell telling it is a dialog with parent
	 * @param doPresentObsoleteTargets
	 * 		whether or not obsolete targets have to be presented
	 * 
	 * @return Board set up, else NULL if canceled by user or no active configuration.
	 */
	public Board applyBoard(Shell shell, boolean doPresentObsoleteTargets) {
		IConfiguration config = getActiveConfiguration();
		
		if (config == null) {
			return null;
		}
		return applyBoard(config, shell, doPresentObsoleteTargets);
	}
	
	/**
	 * Assigns target parts to the given configuration. User may be asked to select or
	 * complete the board through a dialog.
	 * 
	 * @param config
	 * @param shell
	 * 		parent shell for dialogs
	 * @param doPresentObsoleteTargets
	 * 		whether or not obsolete targets have to be presented
	 * 
	 * @return Board set up, else NULL if canceled by user.
	 */
	public Board applyBoard(IConfiguration config, Shell shell, boolean doPresentObsoleteTargets) {
		
		return visitBoardSetup(config, true, shell, doPresentObsoleteTargets);
		
	}
	
	/**
	 * Applies an already available board to the project's active configuration.
	 * 
	 * @param board
	 * 
	 * @return Board applied, else NULL.
	 */
	public Board setBoard(Board board) {
		IConfiguration config = getActiveConfiguration();
		
		if (config == null) {
			return null;
		}
		return setBoard(board, config);
	}
	
	/**
	 * Applies an already available board to the given configuration.
	 * 
	 * @param board
	 * @param config
	 * 
	 * @return Board applied, else NULL.
	 */
	public Board setBoard(Board board, IConfiguration config) {
		return doSetBoard(config, board);
	}
	
	/**
	 * @param config
	 * 
	 * @return Board of the configuration, else NULL.
	 * 
	 */
	private Board doGetBoard(IConfiguration config) {
		
		return visitBoardSetup(config, false, null, false);
	}
	
	/**
	 * Goes on getting some board. May find out from configuration there is no 
	 * applicable-in-all-configuration (target compliant) board for this project.
	 * 
	 * @param config
	 * @param doCreateIfMissing
	 * @param shell
	 * @param doPresentObsoleteTargets
	 * 
	 * @return Board to board set up, else NULL if canceled by user.
	 * 		if {@param doCreateIfMissing} is FALSE and no applicable-in-all-configuration board
	 * 		is to be found, method returns NULL.
	 */
	private Board visitBoardSetup(IConfiguration config, boolean doCreateIfMissing, Shell shell, boolean doPresentObsoleteTargets) {
		
		IToolChain toolchain = config.getToolChain();
		IOption boardOption = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board");
		if (boardOption == null) {
			return null;
		}
		String builBoardName = null;
		try {
			builBoardName = boardOption.getStringValue();
			
		} catch (BuildException e) {
			e.printStackTrace();
		}
		
		// find board from DB
		Board dbBoard = null;
		
		// The board option may be unreadable, giving a null name, or empty. Both cases skip the
		// database lookup and fall into the no-board branch below.
		if ((builBoardName != null) && (!builBoardName.isEmpty())) {
			Set<Board> supportedBoardSet = MCUIdeResources.getInstance().getSupportedBoardSet(true);
			// Names are matched exactly. If several supported boards share a name, the last one
			// iterated wins.
			for (Board _board : supportedBoardSet) {
				if (_board.getName().equals(builBoardName)) {
					dbBoard = _board;
				}
			}
		}
		
		//
		// project has no board ...
		//
		if ((builBoardName == null) || (builBoardName.isEmpty()) || (Board.getGenericNameSet().contains(builBoardName))) {
			// The check flag is false here because getMcu(config, true) calls getBoard, which
			// comes back to this method. Passing true would recurse without end.
			Mcu mcu = getMcu(config, false);
			if (mcu != null) {
				Board newBoard = new Board();
				newBoard.setMcuId(mcu.getId());
				return newBoard;
			}
			return null;
		}
		
		
		// ... project has a board
		
		// this is the board in project directory
		Board localBoard =  getLocalBoard(builBoardName);
		
		// The branches below cover four cases, depending on whether a database board and a local
		// board were found. A board is reused as-is only if it is usage compliant and its MCU
		// agrees with the build MCU (getValidMcu returns null). Otherwise it goes through
		// updateExistingBoard, which may open a dialog, and only when doCreateIfMissing is true.
		// When doCreateIfMissing is false, as in doGetBoard, this method never opens a dialog.
		if (dbBoard == null) {
			if (localBoard == null) {
				if (doCreateIfMissing) {
					
					// no local board; take new board created from build
					Board newBoard;
					try {
						// The board named in the build option is found neither in the database nor
						// in the project. It is rebuilt from the name and the build MCU and marked
						// custom, so doApplyBoard will write it to the database and to the
						// project.
						newBoard = new Board(builBoardName);
					} catch (CoreException e) {
						e.printStackTrace();
						return null;
					}
					newBoard.setName(builBoardName);
					Mcu mcu = getMcu(config, false);
					
					if (mcu != null) {
						newBoard.setMcuId(mcu.getId());
					}
					
					newBoard.setCustom(true);
					return createNewBoard(config, newBoard, shell, doPresentObsoleteTargets);
				}
				
				return null;
				
			} else {
				// if local board is target compliant, use it
				if ((localBoard.isUsageCompliant(targetedConfigurationType)) && (getValidMcu(config, localBoard) == null)) {
					return syncExistingBoard(config, localBoard);
					
				} else {
					if (doCreateIfMissing) {
						return updateExistingBoard(config, localBoard, shell, doPresentObsoleteTargets);
					} else {
						return null;
					}
				}
			}
			
		} else if (localBoard == null) {
			
			// if db board is target compliant, use it
			if ((dbBoard.isUsageCompliant(targetedConfigurationType)) && (getValidMcu(config, dbBoard) == null)) {
				return syncExistingBoard(config, dbBoard);
				
			} else {
				if (doCreateIfMissing) {
					return updateExistingBoard(config, dbBoard, shell, doPresentObsoleteTargets);
				} else {
					return null;
				}
			}
		
		} else {
			
			// both local and DB boards exist

			// DB board MCU does not match build MCU: use local board
			if (getValidMcu(config, dbBoard) != null) {
				if (getValidMcu(config, localBoard) == null) {
					
					if (localBoard.isUsageCompliant(targetedConfigurationType)) {
						return syncExistingBoard(config, localBoard);
					}
				}
				
				if (doCreateIfMissing) {
					
					// now do we still have a valid MCU in local board ?
					if (getValidMcu(config, localBoard) != null) {
						Mcu mcu = getMcu(config, false);
						if (mcu != null) {
							localBoard.setMcuId(mcu.getId());
						}
					}
					return updateExistingBoard(config, localBoard, shell, doPresentObsoleteTargets);
				}
				
				return null;
			}

			// DB board MCU matches build MCU: use DB board
			else {
				if (getValidMcu(config, dbBoard) == null) {
					if (dbBoard.isUsageCompliant(targetedConfigurationType)) {
						return syncExistingBoard(config, dbBoard);
					}
					
					if (doCreateIfMissing) {
						return updateExistingBoard(config, dbBoard, shell, doPresentObsoleteTargets);
					}
					
				} else {
					// The database board's MCU was found to agree with the build on the outer
					// check, so this inner branch is not reached with the same inputs.
					return null;
				}
			}
		}
		
		return null;
	}

	/**
	 * Compares board's Mcu with the build configuration Mcu.
	 * 
	 * @param config
	 * @param board
	 * @return the build configuration Mcu if it differs from the board's Mcu, else NULL
	 */
	private Mcu getValidMcu(IConfiguration config, Board board) {
		
		Mcu boardMcu = board.getMcu();
		Mcu buildMcu = getMcu(config, false);
		
		// Returns null when both MCUs match or both are absent. It also returns null when the
		// board has an MCU but the build has none. In every one of these cases the
		// board counts as consistent with the build. A non-null result is always the build MCU.
		if (((boardMcu != null) && (buildMcu != null) && (boardMcu.equals(buildMcu))) || ((boardMcu == null) && (buildMcu == null))) {
			// ok, both mcus are null (board with null mcu and project with null mcu)
			// or both mcus are equal
			return null;
		}
		
		if (buildMcu == null) {
			return null;
		}
		return buildMcu;
	}

	/**
	 * @param config
	 * @param board
	 * @return
	 */
	private Board syncExistingBoard(IConfiguration config, Board board) {
		
		// Both conditions are checked again, so the method stays correct even when callers have
		// not already checked them.
		if ((board != null) && (board.isUsageCompliant(targetedConfigurationType)) && (getValidMcu(config, board) == null)) {
			return doApplyBoard(config, board);
		}
		return null;
	}
	
	/**
	 * @param config
	 * @param board
	 * @param shell
	 * @param doPresentObsoleteTargets
	 * @return
	 */
	private Board updateExistingBoard(IConfiguration config, Board board, Shell shell, boolean doPresentObsoleteTargets) {
		
		// The work is done on a copy, so the database or local board passed in is not changed by
		// setMcuId or by the dialog.
		Board _board = new Board(board);
		
		// update MCU in board if needed ...
		Mcu mcu = getValidMcu(config, _board);
		if (mcu != null) {
			_board.setMcuId(mcu.getId());
		}
		
		_board = doBuildBoard(config, _board, shell, doPresentObsoleteTargets);
		// doBuildBoard returns null when the user cancels. doApplyBoard then returns null as well.
		return doApplyBoard(config, _board);
	}
	
	/**
	 * @param config
	 * @param board
	 * @param shell
	 * @param doPresentObsoleteTargets
	 * @return
	 */
	private Board createNewBoard(IConfiguration config, Board board, Shell shell, boolean doPresentObsoleteTargets) {
		
		Board _board = doBuildBoard(config, board, shell, doPresentObsoleteTargets);
		
		return doApplyBoard(config, _board);
	}
	
	/**
	 * 
	 * @param config
	 * @param board
	 * @return
	 */
	private Board doSetBoard(IConfiguration config, Board board) {
		
		// Unlike syncExistingBoard, the MCU is not checked here. A mismatching board is still
		// rejected later in doApplyBoard.
		if ((board != null) && (board.isUsageCompliant(targetedConfigurationType))) {
			return doApplyBoard(config, board);
		}
		return null;
	}
	
	
	/**
	 * @param config					build configuration
	 * @param board					existing board (maybe null)
	 * @param shell					parent shell for dialogs (maybe null)
	 * @param doPresentObsoleteTargets	whether or not obsolete targets have to be presented
	 *	
	 * @return
	 */
	private Board doBuildBoard(IConfiguration config, Board board, Shell shell, boolean doPresentObsoleteTargets) {
		
		if (board == null) {
			// no board: let user choose board...
			
			Shell _shell = shell;
			
			// With no parent shell given, the workbench's active shell is used. This must run on
			// the UI thread.
			if (_shell == null) {
				_shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
			}
			
			SelectTargetDialog selectBoardDialog = new SelectTargetDialog(_shell, doPresentObsoleteTargets, project);
			
			if (selectBoardDialog.open()) {
				// this board is the board to be retained, user's job is done
				return selectBoardDialog.getBoard();
			}
			
			//...until he cancels
			return null;
		} 

		// if board is set, but fails usage requirement, ask user for action
		else if (!board.isUsageCompliant(targetedConfigurationType)) {
			
			Shell _shell = shell;
			
			
			if (_shell == null) {
				_shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
			}
			
			// Dialog completion is offered only when the board already has a debug device.
			// Otherwise a non-compliant board is simply rejected.
			if (board.getDbgDEV() != null) {
				NewBoardDialog updateBoardDialog = new NewBoardDialog(_shell, board, doPresentObsoleteTargets, project);
				
				// set up dialog gives last chance to cancel
				if (updateBoardDialog.open()) {
					return updateBoardDialog.getBoard();
				}
			}
			
			return null;
		}
		
		// board is usage compliant: no dialog is needed
		return board;
		
	}

	/**
	 * @param config
	 * @param board
	 * @return
	 */
	private Board doApplyBoard(IConfiguration config, Board board) {
		
		if (board == null) {
			return null;
		}
		
		// check if passed board has to be set as local board only (project-specific)
		boolean isLocalOnly = true;
		
		// Only custom boards need the database-versus-project decision. Generic and database
		// boards go straight to the second doApplyBoard.
		if (board.isCustom()) {
			
			// find board from DB
			Board dbBoard = null;
			Set<Board> supportedBoardSet = MCUIdeResources.getInstance().getSupportedBoardSet(true);
			for (Board _board : supportedBoardSet) {
				if (_board.getName().equals(board.getName())) {
					dbBoard = _board;
				}
			}
			
			// this is the board in project directory
			Board localBoard = getLocalBoard(board.getName());
			
			// If no board of this name exists yet, or if one exists only locally, the custom board
			// is also added to the database. A database board with a different MCU keeps the
			// custom board project-local, so the database entry is not overwritten with another
			// MCU.
			if ((dbBoard == null) && (localBoard == null)) {
				isLocalOnly = false;
				
			} else if ((dbBoard != null) && (localBoard == null)) {
				// board.getMcu() is dereferenced here, so a custom board that reaches this point
				// with a database entry must have an MCU.
				if (board.getMcu().equals(dbBoard.getMcu())) {
					// Db board has the same MCU as the given board
					isLocalOnly = false;
				
				} else {
					isLocalOnly = true;
				}
			
			} else if ((dbBoard == null) && (localBoard != null)) {
				isLocalOnly = false;
				
			} else if ((dbBoard != null) && (localBoard != null)) {
				// local board and DB board are co-present
				// if MCU match, then add dialog-generated board to db
				if (board.getMcu().equals(dbBoard.getMcu())) {
					isLocalOnly = false;
				
				} else {
					isLocalOnly = true;
				}
			} else {
				// This branch is never taken, because the four conditions above cover every null
				// combination.
				return null;
			}
		}
		return doApplyBoard(isLocalOnly, config, board);
	}
	
	/**
	 * @param isLocalOnly
	 * @param config
	 * @param board
	 * @return
	 */
	private Board doApplyBoard(boolean isLocalOnly, IConfiguration config, Board board) {
		
		// if final board is usage-compliant and MCU is valid proceed
		if ((board != null) && (board.isUsageCompliant(targetedConfigurationType) && (getValidMcu(config, board) == null))) {
			
			Board _board = null;
			
			// A generic board is only copied, never written to a file.
			// setBuildConfigurationTarget then records its name in the configuration.
			if (board.isGeneric()) {
				_board = new Board(board);
			} else
			
			if (board.isCustom()) {
				
				if (isLocalOnly) {
					_board = new CustomBoardGenerator(board, targetedConfigurationType).addCustomBoardToProject(project);
				} else {
					// The board is added to the database first and then to the project. Only the
					// project copy is returned and applied.
					new CustomBoardGenerator(board, targetedConfigurationType).addCustomBoardToDb();
					_board = new CustomBoardGenerator(board, targetedConfigurationType).addCustomBoardToProject(project);
				}
				
			} else {
				// add board to local project, newly generated for the configuration.
				_board = new CustomBoardGenerator(MCUIdeResources.getInstance().getBoardFromDb(board.getName()), targetedConfigurationType).addCustomBoardToProject(project);
			}
			
			if (_board == null) {
				return null;
			}
			
			// configuration now uses newly generated board
			if (!setBuildConfigurationTarget(config, _board)) {
				return null;
			}
			return _board;
		}
		
		return null;
	}
	
}
