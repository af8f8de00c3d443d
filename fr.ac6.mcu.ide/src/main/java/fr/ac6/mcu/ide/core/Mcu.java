package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * MCU object.<br>
 * 
 */
public class Mcu implements ITargetObject
{

	// ////////////////////////////////////
	// SERIALIZATION
	// ////////////////////////////////////
	
	// XML Listing elements
	public static String ELEMENT_NAME = "mcu";
	public static String ELEMENT_ATTR = "id";
	
	public static String NAME = "name";
	public static String STATUS = "status";
	public static String DIE_ID = "dieId";
	public static String CORES = "cores";
	public static String CORE = "core";
	public static String FPU = "fpu";
	public static String FAMILY_ID = "familyId";
	public static String PACKAGE = "package";
	public static String MEMORIES = "memories";
	public static String SVD = "svd";
	public static String PERIPHERALS = "peripherals";
	public static String FIRMWARES = "firmwares";
	public static String CDEFINES = "CDefines";
	public static String DBG_IF = "dbgIF";
	
	// ////////////////////////////////////
	// FIELDS
	// ////////////////////////////////////
	
	// Mains fields
	private String id;
	private String name;
	private MarketingStatus status = null;
	private Set<DebugInterface> dbgIFSet;
	private String dieId;
	private String core;
	private String fpu;
	private Svd svd;
	private String familyId;
	private String mcuPackage; // "package" is a reserved word
	private ArrayList<Memory> listMemories = new ArrayList<Memory>();
	/**
	 * The lists start empty and are never null unless a setter passes null; overwrites() replaces
	 * them with the other Mcu's own list instances, so both then share them.
	 */
	private ArrayList<Peripheral> listPeripherals = new ArrayList<Peripheral>();
	private ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();
	private ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();
	private ArrayList<Core> listCores = new ArrayList<Core>();
	private IDevice deviceSVD;
	// Test fields
	private boolean tested;

	// ////////////////////////////////////
	// CONSTRUCTORS
	// ////////////////////////////////////

	/**
	 * Constructor with id set by default to null
	 */
	public Mcu()
	{
		// The own set starts empty, so getDbgIFSet() falls back to the family's set until
		// addDbgIF() is called.
		dbgIFSet = new HashSet<>();
		// A new Mcu counts as tested unless a caller clears the flag.
		setTested(true);
	}

	public boolean isTested()
	{
		return tested;
	}

	public void setTested(boolean isTested)
	{
		this.tested = isTested;
	}

	/**
	 * Constructor with id
	 * 
	 * @param mcuId
	 */
	public Mcu(String mcuId)
	{
		this();
		// Chaining to this() first ensures the debug interface set exists before the id is stored.
		setId(mcuId);
	}

	// ////////////////////////////////////
	// GETTERS / SETTERS
	// ////////////////////////////////////

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public void setId(String id)
	{
		this.id = id;
	}

	@Override
	public String getName()
	{
		return getName(false);
	}

	@Override
	public String getName(boolean applyMarketingStatusDecoration)
	{
		// Decoration is applied only when a status resolves; getMarketingStatus() can still fail
		// if neither this MCU nor its family status is reachable.
		if (applyMarketingStatusDecoration && getMarketingStatus() != null)
		{
			return name + getMarketingStatus().getDecorationLabel();
		}
		else
		{
			return name;
		}
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the dieId
	 */
	public String getDieId()
	{
		return dieId;
	}

	/**
	 * @param dieId the dieId to set
	 */
	public void setDieId(String dieId)
	{
		this.dieId = dieId;
	}

	/**
	 * @return the fpu
	 */
	public String getFpu()
	{
		return fpu;
	}

	/**
	 * @param fpu the fpu to set
	 */
	public void setFpu(String fpu)
	{
		this.fpu = fpu;
	}

	/**
	 * @return the core
	 */
	public String getCore()
	{
		return core;
	}

	/**
	 * @param core the core to set
	 */
	public void setCore(String core)
	{
		this.core = core;
	}

	public Svd getSvd()
	{
		return svd;
	}

	@Override
	public void setSvd(Svd svd)
	{
		this.svd = svd;
	}
	
	/**
	 * @return the familyId
	 */
	public String getFamilyId()
	{
		return familyId;
	}
	
	/**
	 * @param familyId the familyId to set
	 */
	public void setFamilyId(String familyId)
	{
		this.familyId = familyId;
	}

	/**
	 * @return the mcuPackage
	 */
	public String getPackage()
	{
		return mcuPackage;
	}

	/**
	 * @param mcuPackage the mcuPackage to set
	 */
	public void setPackage(String mcuPackage)
	{
		this.mcuPackage = mcuPackage;
	}

	/**
	 * @return the mcuPackage
	 */
	public String getMcuPackage()
	{
		return mcuPackage;
	}
	
	/**
	 * @param mcuPackage the mcuPackage to set
	 */
	public void setMcuPackage(String mcuPackage)
	{
		this.mcuPackage = mcuPackage;
	}

	/**
	 * @return the listMemories
	 */
	public ArrayList<Memory> getListMemories()
	{
		return listMemories;
	}

	/**
	 * @param listMemories the listMemories to set
	 */
	public void setListMemories(ArrayList<Memory> listMemories)
	{
		this.listMemories = listMemories;
	}

	/**
	 * @return the listPeripherals
	 */
	public ArrayList<Peripheral> getListPeripherals()
	{
		return listPeripherals;
	}

	/**
	 * @param listPeripherals the listPeripherals to set
	 */
	public void setListPeripherals(ArrayList<Peripheral> listPeripherals)
	{
		this.listPeripherals = listPeripherals;
	}

	/**
	 * @return the listFirmwares
	 */
	public ArrayList<Firmware> getListFirmwares()
	{
		return listFirmwares;
	}

	/**
	 * @param listFirmwares the listFirmwares to set
	 */
	public void setListFirmwares(ArrayList<Firmware> listFirmwares)
	{
		this.listFirmwares = listFirmwares;
	}

	/**
	 * @return the listCDefines
	 */
	public ArrayList<CDefine> getListCDefines()
	{
		return listCDefines;
	}

	/**
	 * @param listCDefines the listCDefines to set
	 */
	public void setListCDefines(ArrayList<CDefine> listCDefines)
	{
		this.listCDefines = listCDefines;
	}
	
	/**
	 * @return the listCores
	 */
	public ArrayList<Core> getListCores()
	{
		return listCores;
	}

	/**
	 * @return the device (only for SVD)
	 */
	@Override
	public IDevice getDevice()
	{
		return deviceSVD;
	}

	/**
	 * @param device the device to set (only for SVD)
	 */
	@Override
	public void setDevice(IDevice device)
	{
		this.deviceSVD = device;
	}

	/**
	 * @param cmsisFile the CMSIS xml refers to CMSIS svd file to set
	 */
	@Override
	public void parseCMSIS_SVD(File cmsisFile)
	{
	}

	
	/**
	 * @return the GNU option for the core, extracted from the <code>core</code> field.<br>
	 * 	e.g. cortex-m7 for core "ARM Cortex-M7"
	 */
	@Override
	public String getCoreOption()
	{
		if (getCore() == null)
		{
			return null;
		}
		// If "Cortex" is absent, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException. Example: "ARM Cortex-M0+" becomes "Cortex-M0plus", then
		// "cortex-m0plus".
		String core = getCore().substring(getCore().indexOf("Cortex"));
		core = core.replace("+", "plus"); // M0+, M7+ ...
		return core.toLowerCase().trim();
	}

	@Override
	public String getCoreOption(String coreName)
	{
		// Returns the option of the first core whose name matches exactly, or null when none
		// matches; a matching core name without "Cortex" throws like getCoreOption().
		for (Core core : listCores)
		{
			if (core.getCoreName().equals(coreName))
			{
				String result = core.getCoreName().substring(core.getCoreName().indexOf("Cortex"));
				result = result.replace("+", "plus"); // M0+, M7+ ...
				return result.toLowerCase().trim();
			}
		}
		return null;
	}

	// ////////////////////////////////////
	// METHODS
	// ////////////////////////////////////
	
	public String getParentId()
	{
		return getFamilyId();
	}

	@Override
	public ITargetPart getParent()
	{
		// An empty family id is treated the same as a null one, so no lookup is made.
		if (getParentId() == null || getParentId().isEmpty())
		{
			return null;
		}
		else
		{
			return MCUIdeResources.getInstance().getFamilyFromId(getParentId());
		}
	}

	@Override
	public Set<ITargetPart> getChildren(boolean includingObsoleteOnes)
	{
		Set<ITargetPart> targetSet = new HashSet<>();
		for (ITargetPart target : MCUIdeResources.getInstance().getSupportedBoardSet(includingObsoleteOnes))
		{
			// Each board must have a non-null parent id, or equals() throws NullPointerException.
			if (target.getParentId().equals(this.getId()))
			{
				targetSet.add(target);
			}
		}
		return targetSet;
	}
	
	public boolean hasFpu()
	{
		// Only null counts as no FPU; an empty string still counts as having one.
		if (getFpu() != null)
		{
			return true;
		}
		return false;
	}

	public String getFpuOptionValue()
	{
		// A null FPU yields the option id ending in "null".
		return "fr.ac6.managedbuild.option.gnu.cross.fpu." + getFpu();
	}

	// ////////////////////////////////////
	// OBJECT METHODS
	// ////////////////////////////////////

	@Override
	public boolean equals(Object target)
	{
		if (target == null)
		{
			return false;
		}
		if (target instanceof Mcu)
		{
			// as Mcu id is unique in the application, it's enough to know if two Mcus should be considered as equal
			return this.getId().equals(((Mcu) target).getId());
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return getId().hashCode();
	}

	@Override
	public int compareTo(ITargetObject mcu)
	{
		if (mcu instanceof Mcu)
		{
			if (this.getId().compareTo(mcu.getId()) > 0)
			{
				return 1;
			}
			else if (this.getId().compareTo(mcu.getId()) < 0)
			{
				return -1;
			}
			else
			{
				return 0;
			}
		}
		else
		{
			// Non-Mcu targets compare as equal, so ordering is only consistent among Mcu objects.
			return 0;
		}
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Mcu ").append(id);
		builder.append(" - name : ").append(name);
		builder.append(" - parent family : ").append(familyId);
		return builder.toString();
	}

	@Override
	public void overwrites(ITargetPart target)
	{
		if (target instanceof Mcu)
		{
			// The id, family id, marketing status, debug interfaces, cores and tested flag are
			// kept; only the fields listed here are taken from the target.
			this.setName(((Mcu) target).getName());
			this.setDieId(((Mcu) target).getDieId());
			this.setFpu(((Mcu) target).getFpu());
			this.setCore(((Mcu) target).getCore());
			this.setSvd(((Mcu) target).getSvd());
			this.setPackage(((Mcu) target).getPackage());
			this.setListMemories(((Mcu) target).getListMemories());
			this.setListPeripherals(((Mcu) target).getListPeripherals());
			this.setListFirmwares(((Mcu) target).getListFirmwares());
			this.setListCDefines(((Mcu) target).getListCDefines());
		}
	}

	@Override
	public Mcu getMcu()
	{
		return this;
	}

	public Family getFamily()
	{
		return MCUIdeResources.getInstance().getFamilyFromId(getFamilyId());
	}

	public Family getTopFamily()
	{
		// Throws NullPointerException when the family id resolves to no family.
		return getFamily().getTopFamily();
	}	

	// Overridable marketing status
	@Override
	public MarketingStatus getMarketingStatus()
	{
		if (status != null)
		{
			// A status set on this MCU overrides the family one; setting null restores the
			// fallback.
			return status;
		}
		else
		{
			// If marketing status not overridden for this MCU, then return the parent family corresponding status
			return getFamily().getMarketingStatus();
		}
	}

	@Override
	public void setMarketingStatus(MarketingStatus status)
	{
		this.status = status;
	}

	@Override
	public DebugInterface getDbgIF()
	{
		// With several interfaces, the one flagged default wins; otherwise the first is taken in
		// HashSet iteration order, which is not stable across runs.
		if (this.getDbgIFSet().size() == 1)
		{
			return this.getDbgIFSet().iterator().next();
		}
		else if (this.getDbgIFSet().isEmpty())
		{
			return null;
		}
		else
		{
			// If several debug interfaces supported
			
			// return default interface
			Iterator<DebugInterface> iterator = this.getDbgIFSet().iterator();
			while (iterator.hasNext())
			{
				DebugInterface dbgIF = iterator.next();
				if (dbgIF.isDefault())
				{
					return dbgIF;
				}
			}
			
			// TODO : otherwise, return required DbgIF if implemented
			
			// by default, return the first debug interface in the set
			return this.getDbgIFSet().iterator().next();
		}
	}

	@Override
	public Set<DebugInterface> getDbgIFSet()
	{
		// Returns the live internal set when non-empty, so callers that modify it change this MCU.
		if (!dbgIFSet.isEmpty())
		{
			return dbgIFSet;
		}
		else
		{
			// If debugging interfaces not overridden for this MCU, then return parent family
			return this.getFamily().getDbgIFSet();
		}
	}

	@Override
	public void addDbgIF(DebugInterface dbgIF)
	{
		if (dbgIF != null)
		{
			dbgIFSet.add(dbgIF);
		}
	}

	public Integer getWorkAreaSize()
	{
		Iterator<Memory> iterator = this.getListMemories().iterator();
		while (iterator.hasNext())
		{
			Memory mem = iterator.next();
			// A memory with a null type throws NullPointerException here.
			if (mem.getType().equals(Memory.Type.RAM))
			{
				// TODO : validate Work Area choice in debugger configuration instead of returning first RAM memory size				
				return Integer.decode(mem.getSize());
			}
		}
		
		return null;
	}

	@Override
	public boolean isMultiCore()
	{
		// Any listed core makes the MCU count as multi-core, even a single one.
		if (this.getListCores() != null && !this.getListCores().isEmpty())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	

}
