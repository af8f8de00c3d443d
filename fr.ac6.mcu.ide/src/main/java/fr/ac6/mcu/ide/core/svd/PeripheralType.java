/*
 * Describes one SVD peripheral: version, group name and base address as text, plus lists of
 * address blocks, interrupts and registers. The default constructor gives each list a fresh empty
 * instance, while the copy constructor takes every value, lists included, from another
 * IPeripheralType. Registers and interrupts are found by name through linear scans that return the
 * first match or null, and Device builds its peripheral groups from the group name held here.
 */
package fr.ac6.mcu.ide.core.svd;

import java.util.ArrayList;

public class PeripheralType extends AbstractSVDElement implements IPeripheralType
{

	// ////////////////////////////////////
	// SERIALIZATION
	// ////////////////////////////////////

	// XML Listing elements
	public static String PERIPHERAL = "peripheral";
	public static String NAME = "name";
	public static String VERSION = "version";
	public static String DESCRIPTION = "description";
	public static String GROUP_NAME = "groupName";
	public static String BASE_ADDRESS = "baseAddress";
	public static String ADDRESS_BLOCK = "addressBlock";
	public static String INTERRUPT = "interrupt";
	public static String REGISTERS = "registers";

	// ////////////////////////////////////
	// FIELDS
	// ////////////////////////////////////

	// Main fields
	private String version;
	/**
	 * May be null; Device.initListPeriphGroup creates no group for a peripheral whose group name
	 * is null.
	 */
	private String groupName;
	private String baseAddress;
	private ArrayList<IAddressBlockType> listAddressBlock;
	private ArrayList<IInterruptType> listInterrupt;
	private ArrayList<IRegisterType> listRegisters;

	// ////////////////////////////////////
	// CONSTRUCTORS
	// ////////////////////////////////////

	/**
	 * Constructor
	 */
	public PeripheralType()
	{
		super();
		// Each list starts empty so the name lookups can iterate a new peripheral without a null
		// check.
		this.setListAddressBlock(new ArrayList<IAddressBlockType>());
		this.setListInterrupt(new ArrayList<IInterruptType>());
		this.setListRegisters(new ArrayList<IRegisterType>());
	}

	/**
	 * Copy-constructor
	 * @param iPeripheralType
	 */
	public PeripheralType(IPeripheralType iPeripheralType)
	{
		// The lists are stored as the very references the source's getters return, not new lists,
		// so adding a register through either peripheral changes the other. This constructor does
		// not call this(), so a list the source returns as null stays null here.
		this.setName(iPeripheralType.getName());
		this.setVersion(iPeripheralType.getVersion());
		this.setDescription(iPeripheralType.getDescription());
		this.setGroupName(iPeripheralType.getGroupName());
		this.setBaseAddress(iPeripheralType.getBaseAddress());
		this.setListAddressBlock(iPeripheralType.getListAddressBlock());
		this.setListInterrupt(iPeripheralType.getListInterrupts());
		this.setListRegisters(iPeripheralType.getListRegisters());
	}

	// ////////////////////////////////////
	// GETTERS / SETTERS
	// ////////////////////////////////////

	@Override
	public String getVersion()
	{
		return version;
	}

	@Override
	public void setVersion(String version)
	{
		this.version = version;
	}

	@Override
	public String getGroupName()
	{
		return this.groupName;
	}

	@Override
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	@Override
	public String getBaseAddress()
	{
		return this.baseAddress;
	}

	@Override
	public void setBaseAddress(String baseAddress)
	{
		this.baseAddress = baseAddress;
	}

	@Override
	public ArrayList<IRegisterType> getListRegisters()
	{
		return listRegisters;
	}

	@Override
	public void setListRegisters(ArrayList<IRegisterType> listRegisters)
	{
		this.listRegisters = listRegisters;
	}

	@Override
	public ArrayList<IAddressBlockType> getListAddressBlock()
	{
		return listAddressBlock;
	}

	@Override
	public void setListAddressBlock(ArrayList<IAddressBlockType> listAddressBlock)
	{
		this.listAddressBlock = listAddressBlock;
	}

	@Override
	public ArrayList<IInterruptType> getListInterrupts()
	{
		return listInterrupt;
	}

	@Override
	public void setListInterrupt(ArrayList<IInterruptType> listInterrupt)
	{
		this.listInterrupt = listInterrupt;
	}

	// ////////////////////////////////////
	// OBJECT METHODS
	// ////////////////////////////////////

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Peripheral : ").append(this.getName()).append(" (").append(this.getDescription()).append(")");
		return builder.toString();
	}

	@Override
	public IRegisterType getRegister(String registerName)
	{
		// Returns the first register whose name equals the argument exactly, or null; a listed
		// register with a null name throws NullPointerException.
		for (IRegisterType reg : getListRegisters())
		{
			if (reg.getName().equals(registerName))
			{
				return reg;
			}
		}

		return null;
	}

	/**
	 * Looks up an interrupt by name; the first match wins, and a null
	 * interrupt name throws.
	 */
	@Override
	public IInterruptType getInterrupt(String interruptName)
	{
		for (IInterruptType interrupt : getListInterrupts())
		{
			// A null interruptName matches nothing and yields null; only a listed interrupt whose
			// own name is null makes this equals call throw.
			if (interrupt.getName().equals(interruptName))
			{
				return interrupt;
			}
		}

		return null;
	}

}
