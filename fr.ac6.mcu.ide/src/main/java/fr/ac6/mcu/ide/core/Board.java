package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.ITargetPart.MarketingStatus;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Class to handle Board element.
 * 
 */
public class Board implements ITargetObject {

	public Board() {
		dbgIFSet = new HashSet<DebugInterface>();
		dbgDEVSet = new HashSet<DebugDevice>();
		try {
			// Passing the reserved id always throws here, but the id stays assigned, which marks
			// this board as generic until setMcuId gives it a real id.
			setId(Board.GENERIC_ID);
		} catch (CoreException e) {
			// Expected: the generic id is reserved, but it is assigned before the check
		}
		setTested(true);
		setCustom(true);
	}

	/** Copy constructor */
	public Board(final Board board) {
		this();
		try {
			// Copying a generic board throws the same way; the id is still copied, so the copy
			// stays generic.
			setId(board.getId());
		} catch (CoreException e) {
			// The id is assigned even when it is the reserved generic one
		}
		setName(board.getName());
		for (DebugDevice debugDevice : board.getDbgDEVSet()) {
			addDbgDEV(debugDevice);
		}
		for (DebugInterface debugInterface : board.getDbgIFSet()) {
			addDbgIF(debugInterface);
		}
		setCustom(board.isCustom());
		setMcuId(board.getMcuId());
		setMarketingStatus(board.getMarketingStatus());
		setSvd(board.getSvd());
		setTested(board.isTested());
		setDevice(board.getDevice());
		setListCDefines(board.getListCDefines());
		setListMemories(board.getListMemories());
		setListFirmwares(board.getListFirmwares());
		setListPeripherals(board.getListPeripherals());
	}

	public Board(String boardId) throws CoreException {
		this();
		// Unlike the other constructors, an empty boardId is not caught here and reaches the
		// caller as a CoreException.
		setId(boardId.toLowerCase());
		setName(boardId);
		setTested(true);
		setCustom(false);
	}

	public static String ELEMENT_NAME = "board"; //$NON-NLS-1$
	public static String ELEMENT_ATTR = "id"; //$NON-NLS-1$

	public static String NAME = "name"; //$NON-NLS-1$
	public static String STATUS = "status"; //$NON-NLS-1$
	/** Mcu id to be used for board-Mcu link. */
	public static String MCU_ID = "mcuId"; //$NON-NLS-1$
	public static String DBG_IF = "dbgIF"; //$NON-NLS-1$
	public static String DBG_DEV = "dbgDEV"; //$NON-NLS-1$
	public static String MEMORIES = "memories"; //$NON-NLS-1$
	public static String SVD = "svd"; //$NON-NLS-1$
	public static String PERIPHERALS = "peripherals"; //$NON-NLS-1$
	public static String FIRMWARES = "firmwares"; //$NON-NLS-1$
	public static String CDEFINES = "CDefines"; //$NON-NLS-1$

	/** Board attributes */
	private String id;

	private String name;

	private static final String GENERIC_ID = ""; //$NON-NLS-1$ 
	private static final String GENERIC_BOARD_NAME = "genericBoard"; //$NON-NLS-1$

	private ITargetPart.MarketingStatus status = null;

	public static Set<String> genericBoardNameSet;

	/** Debug specific information */
	private Set<DebugInterface> dbgIFSet;
	private Set<DebugDevice> dbgDEVSet;

	/** Components linked to a Board */
	private Svd svd;
	private ArrayList<Memory> listMemories = new ArrayList<Memory>();
	private ArrayList<Peripheral> listPeripherals = new ArrayList<Peripheral>();
	private ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();
	private ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();
	private ArrayList<Core> listCores = new ArrayList<Core>();

	/** For Mcu liaison */
	private String mcuId;

	/** Specific to user embedded boards/mcu definition */
	private IDevice deviceSVD;
	private boolean custom;
	private boolean tested;

	/**
	 * @return the id, stored in lower case.
	 */
	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) throws CoreException {
		if (id != null) {
			this.id = id.toLowerCase();
		}
		// The id is stored before the reserved check, so a caught exception still leaves the field
		// set; the no-arg and copy constructors rely on this to hold the generic id.
		if (GENERIC_ID.equals(id)) {
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(),
					"Used board object id is reserved")); //$NON-NLS-1$
		}
	}

	@Override
	public String getName() {
		return getName(false);
	}

	@Override
	public String getName(boolean applyMarketingStatusDecoration) {

		if (applyMarketingStatusDecoration && getMarketingStatus() != null) {
			return name + getMarketingStatus().getDecorationLabel();
		} else {
			return name;
		}
	}

	@Override
	public void setName(String name) {
		// While the id is generic, the given name is ignored: the name becomes the shared generic
		// name once an Mcu resolves from mcuId, and null otherwise.
		if (!GENERIC_ID.equals(id)) {
			this.name = name;
		} else {
			Mcu mcu = getMcu();
			if (mcu != null) {
				this.name = getGenericName();
			} else {
				this.name = null;
			}
		}
	}

	private String getGenericName() {
		return getGenericName(getMcu());
	}

	/* All generic boards share the same name, whatever their Mcu */
	private static String getGenericName(Mcu mcu) {
		return GENERIC_BOARD_NAME;
	}

	public static Set<String> getGenericNameSet() {
		// Built once on first use and cached; Mcus added afterwards are not reflected.
		if (genericBoardNameSet == null) {
			genericBoardNameSet = new HashSet<String>();
			for (Mcu mcu : MCUIdeResources.getInstance().getSupportedMcuSet(true)) {
				genericBoardNameSet.add(getGenericName(mcu));
			}
		}
		return genericBoardNameSet;
	}

	@Override
	public DebugInterface getDbgIF() {
		/** If just one element, returns it */
		if (getDbgIFSet().size() == 1) {
			return getDbgIFSet().iterator().next();
		} else if (getDbgIFSet().isEmpty()) {
			return null;
		} else {
			/** If multiple elements, return the default */
			for (DebugInterface dbgIF : getDbgIFSet()) {
				if (dbgIF.isDefault()) {
					return dbgIF;
				}
			}
			/** If no default, return the first element */
			return getDbgIFSet().iterator().next();
		}
	}

	@Override
	public Set<DebugInterface> getDbgIFSet() {
		// An empty own set falls back to the parent Mcu's set, when the Mcu resolves.
		if (!dbgIFSet.isEmpty() || getMcu() == null) {
			return dbgIFSet;
		} else {
			return getMcu().getDbgIFSet();
		}
	}

	/**
	 * Looks only at this board's own interfaces, ignoring the Mcu fallback used by getDbgIFSet.
	 */
	public boolean isDbgIFSetEmpty() {
		return dbgIFSet.isEmpty();
	}

	@Override
	public void addDbgIF(DebugInterface dbgIF) {
		if (dbgIF != null) {
			this.dbgIFSet.add(dbgIF);
		}
	}

	public DebugDevice getDbgDEV() {
		/** If just one element, returns it */
		if (getDbgDEVSet().size() == 1) {
			return getDbgDEVSet().iterator().next();
		} else if (getDbgDEVSet().isEmpty()) {
			return null;
		} else {
			/** If multiple elements, return the default */
			for (DebugDevice dbgDEV : getDbgDEVSet()) {
				if (dbgDEV.isDefault()) {
					return dbgDEV;
				}
			}
			/** If none default, return the first element */
			return getDbgDEVSet().iterator().next();
		}
	}

	public Set<DebugDevice> getDbgDEVSet() {
		return dbgDEVSet;
	}

	public void addDbgDEV(DebugDevice dbgDEV) {
		if (dbgDEV != null) {
			this.dbgDEVSet.add(dbgDEV);
		}
	}

	@Override
	public Svd getSvd() {
		return svd;
	}

	@Override
	public void setSvd(Svd svd) {
		this.svd = svd;
	}

	@Override
	public ArrayList<Memory> getListMemories() {
		return listMemories;
	}

	@Override
	public void setListMemories(ArrayList<Memory> listMemories) {
		this.listMemories = listMemories;
	}

	@Override
	public ArrayList<Peripheral> getListPeripherals() {
		return listPeripherals;
	}

	@Override
	public void setListPeripherals(ArrayList<Peripheral> listPeripherals) {
		this.listPeripherals = listPeripherals;
	}

	@Override
	public ArrayList<Firmware> getListFirmwares() {
		return listFirmwares;
	}

	@Override
	public void setListFirmwares(ArrayList<Firmware> listFirmwares) {
		this.listFirmwares = listFirmwares;
	}

	@Override
	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}

	@Override
	public void setListCDefines(ArrayList<CDefine> listCDefines) {
		this.listCDefines = listCDefines;
	}

	@Override
	public ArrayList<Core> getListCores() {
		return listCores;
	}

	public String getMcuId() {
		return mcuId;
	}

	public void setMcuId(String mcuId) {
		// The copy constructor passes the source mcuId as it is, which may be null.
		this.mcuId = mcuId != null ? mcuId.toLowerCase() : null;
		/* If no Id set, set it with the name as a default */
		if (GENERIC_ID.equals(id)) {
			setName(null);
			try {
				setId(getName());
			} catch (CoreException e) {
				/* Should not happen */
			}
		}
	}

	@Override
	public boolean isTested() {
		/* if Mcu untested -> everything untested */
		if (getMcu() != null && !getMcu().isTested()) {
			setTested(false);
		}
		return tested;
	}

	public void setTested(boolean isTested) {
		this.tested = isTested;
	}

	public boolean isCustom() {
		return custom;
	}

	public void setCustom(boolean isCustom) {
		this.custom = isCustom;
	}

	/** return true if the name matches a generic board name */
	public boolean isGeneric() {
		// Since all generic names are equal, this is true when the name equals the shared generic
		// name and at least one supported Mcu exists.
		return getGenericNameSet().contains(getName());
	}

	/** Getters/setters for device */
	@Override
	public IDevice getDevice() {
		return deviceSVD;
	}

	@Override
	public void setDevice(IDevice device) {
		this.deviceSVD = device;
	}

	@Override
	public void parseCMSIS_SVD(File cmsisFile) {
	}

	@Override
	public String getCoreOption() {
		// Casts the parent to Mcu; throws NullPointerException when mcuId is null or empty.
		return ((Mcu) getParent()).getCoreOption();
	}

	@Override
	public String getCoreOption(String coreName) {
		return ((Mcu) getParent()).getCoreOption(coreName);
	}

	@Override
	public String getParentId() {
		return getMcuId();
	}

	@Override
	public ITargetPart getParent() {
		if (getParentId() == null || getParentId().isEmpty()) {
			return null;
		} else {
			return MCUIdeResources.getInstance().getMcuFromId(getParentId());
		}
	}

	@Override
	public Set<ITargetPart> getChildren(boolean includingObsoleteOnes) {
		return null;
	}

	@Override
	public String toString() {
		return "Board " + id + " - name : " + name + " - parent mcu : " + mcuId; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public File getDefFile() {
		if (custom) {
			// listFiles returns null when the directory is missing or unreadable.
			File[] files = new File(MCUIdePlugin.getCustomBoardLocation()).listFiles();
			if (files == null) {
				return null;
			}
			for (File file : files) {
				// Matches on the file base name equal to the board name, so "Foo.xml" matches a
				// board named "Foo".
				if (file.getName().endsWith(".xml") && FileUtils.stripExtension(file.getName()).equals(getName())) { //$NON-NLS-1$
					return file;
				}
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object target) {
		if (target == null) {
			return false;
		} else if (target instanceof Board) {
			// Identity is by name only; two boards without a name are equal.
			return Objects.equals(this.getName(), ((Board) target).getName());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.getName());
	}

	@Override
	public int compareTo(ITargetObject target) {

		ITargetObject t1 = this;
		ITargetObject t2 = target;

		/** Just compare the names */
		if (t1 instanceof Board && t2 instanceof Board) {

			if (t1.getName().compareTo(t2.getName()) > 0) {
				return +1;
			} else if (t1.getName().compareTo(t2.getName()) < 0) {
				return -1;
			} else {
				return 0;
			}

		} else {
			// Non-board targets compare as equal, so mixed collections sort without a defined
			// order among them.
			return 0;
		}
	}

	/**
	 * Compares two boards according to the attributes relevant for the given usage.
	 */
	public boolean equals(Board target, BoardUsageType boardUsageType) {

		/** If target is of same class and target build information are equal */
		if (boardUsageType == null) { /* No BoardUsageType defined, use full equality */
			return this.equals(target);
		} else if (target == null) {
			return false;
		} else if (this.getName() == null || target.getName() == null || this.getMcu() == null
				|| target.getMcu() == null) {
			return false;
		}
		// Build and setup usages ignore debug settings; only the custom flag, name and Mcu must
		// match.
		if (boardUsageType.equals(BoardUsageType.PRJ_BUILD) || boardUsageType.equals(BoardUsageType.NEW_PRJ_SETUP)) {
			if (this.isCustom() != target.isCustom() || !this.getName().equals(target.getName())
					|| !this.getMcu().equals(target.getMcu())) {
				return false;
			} else {
				return true;
			}
		} else if (boardUsageType.equals(BoardUsageType.PRJ_DEBUG)) {
			if (this.isCustom() == target.isCustom() && this.getName().equals(target.getName())
					&& this.getMcu().equals(target.getMcu())) {
				/**
				 * Check if both boards have same debug device/interface, whether if they are both custom boards, or
				 * from delivered definition code
				 */
				if (this.getDbgDEVSet().containsAll(target.getDbgDEVSet())
						&& target.getDbgDEVSet().containsAll(this.getDbgDEVSet())
						&& this.getDbgIFSet().containsAll(target.getDbgIFSet())
						&& target.getDbgIFSet().containsAll(this.getDbgIFSet())) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public void overwrites(ITargetPart target) {
		if (target instanceof Board) {
			setName(((Board) target).getName());
			// The sets are refilled rather than replaced, while the lists are shared by reference
			// with the target; id and mcuId are left as they are.
			dbgIFSet.clear();
			dbgIFSet.addAll(((Board) target).getDbgIFSet());
			dbgDEVSet.clear();
			dbgDEVSet.addAll(((Board) target).getDbgDEVSet());
			setSvd(((Board) target).getSvd());
			setListMemories(((Board) target).getListMemories());
			setListPeripherals(((Board) target).getListPeripherals());
			setListFirmwares(((Board) target).getListFirmwares());
			setListCDefines(((Board) target).getListCDefines());
			setTested(((Board) target).tested);
			setCustom(((Board) target).custom);
		}
	}

	@Override
	public Mcu getMcu() {
		return (Mcu) getParent();
	}

	@Override
	public MarketingStatus getMarketingStatus() {
		// Resolution order: own status, then parent Mcu status, then the default.
		if (status != null) {
			/* Status set overriding set specifically for this board */
			return status;
		} else {
			/* Let's use parent Mcu status if any */
			Mcu mcu = getMcu();
			if (mcu != null) {
				return getMcu().getMarketingStatus();
			} else {
				return MarketingStatus.getDefault();
			}
		}
	}

	@Override
	public void setMarketingStatus(MarketingStatus status) {
		this.status = status;
	}

	/**
	 * Check that Board has necessary attributes to be used for providing specific
	 * service such as building/debugging
	 */
	public boolean isUsageCompliant(BoardUsageType boardUsageType) {
		if (getMcuId() == null || getMcuId().isEmpty()) {
			return false;
		}
		Mcu mcuParent = MCUIdeResources.getInstance().getMcuFromId(getMcuId());
		if (mcuParent == null) {
			return false;
		}
		if (getName() == null || getName().isEmpty()) {
			return false;
		}
		/* Most of the attributes are optional */
		if (boardUsageType.equals(BoardUsageType.PRJ_BUILD) || boardUsageType.equals(BoardUsageType.NEW_PRJ_SETUP)) {
			return true;
		} else if (boardUsageType.equals(BoardUsageType.PRJ_DEBUG)) {
			/* Delivered boards only need a resolvable debug device and debug interface */
			if (!isCustom()) {
				if (getDbgDEV() != null && getDbgIF() != null) {
					return true;
				}
			} else {
				/* Mandatory for custom boards : only one debug device and one debug interface must be set */
				if (dbgDEVSet.size() == 1 && dbgIFSet.size() == 1) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public List<String> getSymbols() {
		List<String> symbolList = new ArrayList<String>();
		for (CDefine cdef : ITargetPart.getListSymbols(this)) {
			symbolList.add(cdef.getDefineValue());
		}
		return symbolList;
	}

	@Override
	public boolean isMultiCore() {
		return getMcu().isMultiCore();
	}

}
