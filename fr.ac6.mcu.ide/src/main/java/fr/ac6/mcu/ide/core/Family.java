package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Family (serie) object. A family with a <code>familyId</code> is a sub-family of that family;
 * the MCUs name their family the same way.
 */
public class Family implements ITargetPart, Comparable<Family> {

	// XML Listing elements
	public static String ELEMENT_NAME = "family"; //$NON-NLS-1$
	/**
	 * Name of the XML attribute that holds the family id.
	 */
	public static String ELEMENT_ATTR = "id"; //$NON-NLS-1$

	public static String NAME = "name"; //$NON-NLS-1$
	public static String STATUS = "status"; //$NON-NLS-1$
	public static String FAMILY_ID = "familyId"; //$NON-NLS-1$
	public static String SVD = "svd"; //$NON-NLS-1$
	public static String PERIPHERALS = "peripherals"; //$NON-NLS-1$
	public static String FIRMWARES = "firmwares"; //$NON-NLS-1$
	public static String CDEFINES = "CDefines"; //$NON-NLS-1$
	public static String DBG_IF = "dbgIF"; //$NON-NLS-1$

	private String id;
	private String name;
	/**
	 * A null status is inherited from the parent family in getMarketingStatus.
	 */
	private MarketingStatus status = null;
	private String familyId;
	/**
	 * An empty set is inherited from the parent family in getDbgIFSet. addDbgIF ignores null
	 * entries.
	 */
	private Set<DebugInterface> dbgIFSet = new HashSet<>();
	private Svd svd;
	private ArrayList<Peripheral> listPeripherals = new ArrayList<Peripheral>();
	private ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();
	private ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();
	private IDevice deviceSVD;

	public Family(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return getName(false);
	}

	@Override
	public String getName(boolean applyMarketingStatusDecoration) {
		if (applyMarketingStatusDecoration && getMarketingStatus() != null) {
			return name + getMarketingStatus().getDecorationLabel();
		}
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param familyId the id of the parent family, making this family a sub-family
	 */
	public void setFamilyId(String familyId) {
		this.familyId = familyId;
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
	public String getParentId() {
		return familyId;
	}

	/**
	 * @return the parent family, or null for a top family
	 */
	@Override
	public Family getParent() {
		if (familyId == null || familyId.isEmpty()) {
			return null;
		}
		// The parent is looked up by id on every call and never stored, so it follows whatever
		// family the resources hold for that id.
		return MCUIdeResources.getInstance().getFamilyFromId(familyId);
	}

	/**
	 * @return the family at the top of the parent chain, this one when it has no parent
	 */
	public Family getTopFamily() {
		Family parent = getParent();
		// Recursion follows familyId. Parent ids must not form a cycle, or this and the other
		// parent walks never end.
		return parent == null ? this : parent.getTopFamily();
	}

	/**
	 * @return the MCUs of this family and of its sub-families
	 */
	@Override
	public Set<ITargetPart> getChildren(boolean includingObsoleteOnes) {
		Set<ITargetPart> targetSet = new HashSet<>();
		for (Mcu mcu : MCUIdeResources.getInstance().getSupportedMcuSet(includingObsoleteOnes)) {
			// The walk starts at the MCU's own family, so MCUs of any sub-family are included.
			// equals compares ids only.
			for (Family family = mcu.getFamily(); family != null; family = family.getParent()) {
				if (equals(family)) {
					targetSet.add(mcu);
					break;
				}
			}
		}
		return targetSet;
	}

	/**
	 * Own status first, then the parent family's, then the default one.
	 */
	@Override
	public MarketingStatus getMarketingStatus() {
		if (status != null) {
			return status;
		}
		Family parent = getParent();
		return parent == null ? MarketingStatus.getDefault() : parent.getMarketingStatus();
	}

	@Override
	public void setMarketingStatus(MarketingStatus status) {
		this.status = status;
	}

	/**
	 * Own interfaces when any, else the parent family's.
	 */
	@Override
	public Set<DebugInterface> getDbgIFSet() {
		Family parent = getParent();
		if (dbgIFSet.isEmpty() && parent != null) {
			return parent.getDbgIFSet();
		}
		return dbgIFSet;
	}

	@Override
	public void addDbgIF(DebugInterface dbgIF) {
		if (dbgIF != null) {
			dbgIFSet.add(dbgIF);
		}
	}

	/**
	 * The single interface, else the default one, else the first; null when there is none.
	 */
	@Override
	public DebugInterface getDbgIF() {
		Set<DebugInterface> set = getDbgIFSet();
		for (DebugInterface dbgIF : set) {
			// With several interfaces and more than one default, HashSet iteration order decides
			// which default is returned.
			if (set.size() == 1 || dbgIF.isDefault()) {
				return dbgIF;
			}
		}
		// Reached only when there are several interfaces and none is the default. The pick then
		// depends on HashSet order.
		return set.isEmpty() ? null : set.iterator().next();
	}

	@Override
	public IDevice getDevice() {
		return deviceSVD;
	}

	@Override
	public void setDevice(IDevice device) {
		this.deviceSVD = device;
	}

	/**
	 * Families read no SVD file, so this does nothing.
	 */
	@Override
	public void parseCMSIS_SVD(File svdFile) {
	}

	@Override
	public boolean isMultiCore() {
		return false;
	}

	/**
	 * The id, parent family, marketing status and debug interfaces are kept.
	 */
	@Override
	public void overwrites(ITargetPart target) {
		if (target instanceof Family) {
			setName(target.getName());
			setSvd(target.getSvd());
			// The target's list instances are assigned, not copied, so both families share the
			// same lists afterwards.
			setListPeripherals(target.getListPeripherals());
			setListFirmwares(target.getListFirmwares());
			setListCDefines(target.getListCDefines());
		}
	}

	@Override
	public int compareTo(Family family) {
		// Orders by id, which matches equals and hashCode. A null id throws here.
		return getId().compareTo(family.getId());
	}

	@Override
	public boolean equals(Object target) {
		// family id is unique in the application
		return target instanceof Family && getId().equals(((Family) target).getId());
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public String toString() {
		return "Family " + id + " - name : " + name + " - parent family : " + familyId; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
