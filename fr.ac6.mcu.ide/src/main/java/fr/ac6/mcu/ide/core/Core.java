/*
 * Holds the description of one processor core: its full and short names, an id, an optional FPU
 * setting, an SVD and device, and lists of memories, peripherals, firmwares and C defines. The two
 * names are fixed at construction, and everything else is set afterwards through plain setters,
 * which keep the passed lists and objects themselves rather than copies. getFpuOptionValue and
 * getCoreOption derive build option text from the FPU value and the core name.
 */
package fr.ac6.mcu.ide.core;

import java.util.ArrayList;

public class Core  implements ICDefined {

	public static final String ELEMENT_NAME = "core"; //$NON-NLS-1$
	public static final String ELEMENT_ATTR_NAME = "name"; //$NON-NLS-1$
	public static final String ELEMENT_ATTR_SHORT_NAME = "shortname"; //$NON-NLS-1$
	public static final String ID = "id"; //$NON-NLS-1$
	public static final String FPU = "fpu"; //$NON-NLS-1$
	public static final String MEMORIES = "memories"; //$NON-NLS-1$
	public static final String PERIPHERALS = "peripherals"; //$NON-NLS-1$
	public static final String FIRMWARES = "firmwares"; //$NON-NLS-1$
	public static final String CDEFINES = "CDefines"; //$NON-NLS-1$
	public static final String SVD = "svd"; //$NON-NLS-1$

	private IDevice deviceSVD;
	
	private final String coreName;
	private final String shortCoreName;

	private String id;
	
	private String fpu;

	private ArrayList<Memory> listMemories = new ArrayList<Memory>();
	private ArrayList<Peripheral> listPeripherals = new ArrayList<Peripheral>();
	private ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();
	private ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();
	private Svd svd;
	
	/**
	 * The short name comes first in the argument order, then the full name.
	 */
	public Core(String shortcore, String core) {
		this.shortCoreName = shortcore;
		this.coreName = core;
	}

	public String getCoreName() {
		return coreName;
	}

	public String getShortCoreName() {
		return shortCoreName;
	}

	/** id parsing */
	public void setId(String new_id) {
		id = new_id;
	}
	public String getId() {
		return id;
	}

	/** FPU Getter, Setter*/
	public void setFpu(String fpu) {
		this.fpu = fpu;
	}
	public String getFpu() {
		return fpu;
	}
	/**
	 * Any non-null FPU value, including an empty string, counts as having an FPU.
	 */
	public boolean hasFpu() {
		if (getFpu() != null)
			return true;
		else 
			return false;
	}
	/**
	 * Appends the FPU value unchanged to the fixed build option prefix.
	 */
	public String getFpuOptionValue() {
		return "fr.ac6.managedbuild.option.gnu.cross.fpu." //$NON-NLS-1$
		+ getFpu() ;
	}

	/** Getter, Setter for Memories */
	public ArrayList<Memory> getListMemories() {
		return listMemories;
	}
	/**
	 * Keeps the list reference itself, so the caller's later edits to that list show up in this
	 * core.
	 */
	public void setListMemories(ArrayList<Memory> listMemories) {
		this.listMemories = listMemories;
	}

	/** Getter, Setter for Svd */
	public Svd getSvd() {
		return svd;
	}
	public void setSvd(Svd svd) {
		this.svd = svd;
	}

	/** Getter, Setter for Peripherals */
	public ArrayList<Peripheral> getListPeripherals() {
		return listPeripherals;
	}
	public void setListPeripherals(ArrayList<Peripheral> listPeripherals) {
		this.listPeripherals = listPeripherals;
	}

	/** Getter, Setter for Firmwares */
	public ArrayList<Firmware> getListFirmwares() {
		return listFirmwares;
	}
	public void setListFirmwares(ArrayList<Firmware> listFirmwares) {
		this.listFirmwares = listFirmwares;
	}

	/** Getter, Setter for CDefines*/
	@Override
	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}
	@Override
	public void setListCDefines(ArrayList<CDefine> listCDefines) {
		this.listCDefines = listCDefines;
	}

	/** Getters/setters for device */
	public IDevice getDevice() {
		return deviceSVD;
	}
	public void setDevice(IDevice device) {
		this.deviceSVD = device;
	}
	
	/**
	 * Requires the full name to contain "Cortex", and the text before it is dropped. Example: "ARM
	 * Cortex-M0+ " gives "Cortex-M0+ ", then "Cortex-M0plus ", then "cortex-m0plus" after
	 * lower-casing and trimming.
	 */
	public String getCoreOption() {
		return coreName.substring(coreName.indexOf("Cortex")).replace("+", "plus").toLowerCase().trim(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
