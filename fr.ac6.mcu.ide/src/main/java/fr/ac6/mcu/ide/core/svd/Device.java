/*
 * Models one SVD device: vendor and identity text, the CPU description, addressing widths, a list
 * of peripherals and a list of peripheral groups built from them. Setters fill the fields;
 * initListPeriphGroup then scans the peripherals and appends one group per distinct group name,
 * after which getPeriphGroup finds groups by name the way getPeripheral finds peripherals. Both
 * lists are handed out by reference, so changes made through the getters affect this device.
 */
package fr.ac6.mcu.ide.core.svd;

import fr.ac6.mcu.ide.core.IDevice;

import java.util.ArrayList;

public class Device implements IDevice
{
	// ////////////////////////////////////
	// SERIALIZATION
	// ////////////////////////////////////

	// XML Listing elements
	public static String VENDOR = "vendor";
	public static String VENDOR_ID = "vendorID";
	public static String NAME = "name";
	public static String SERIES = "series";
	public static String VERSION = "version";
	public static String DESCRIPTION = "description";
	public static String LICENCE_TEXT = "licenceText";
	public static String CPU = "cpu";
	public static String ADDRESS_UNIT_BITS = "addressUnitBits";
	public static String WIDTH = "width";
	public static String PERIPHERALS = "peripherals";

	// ////////////////////////////////////
	// FIELDS
	// ////////////////////////////////////

	// Main fields
	private String vendor;
	private String vendorID;
	private String name;
	private String series;
	private String version;
	private String description;
	private String licenceText;
	private ICpuType cpu;
	private String addressUnitBits;
	private String width;
	/**
	 * Both lists start empty rather than null, so the lookups and group building work on a device
	 * with no peripherals.
	 */
	private ArrayList<IPeripheralType> listPeripherals = new ArrayList<>();
	private ArrayList<IPeriphGroup> listPeriphGroups = new ArrayList<>();

	// ////////////////////////////////////
	// GETTERS / SETTERS
	// ////////////////////////////////////

	@Override
	public String getVendor()
	{
		return vendor;
	}

	@Override
	public void setVendor(String vendor)
	{
		this.vendor = vendor;
	}

	@Override
	public String getVendorID()
	{
		return vendorID;
	}

	@Override
	public void setVendorID(String vendorID)
	{
		this.vendorID = vendorID;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getSeries()
	{
		return series;
	}

	@Override
	public void setSeries(String series)
	{
		this.series = series;
	}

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
	public String getDescription()
	{
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String getLicenceText()
	{
		return licenceText;
	}

	@Override
	public void setLicenceText(String licenceText)
	{
		this.licenceText = licenceText;
	}

	@Override
	public ICpuType getCpu()
	{
		return cpu;
	}

	@Override
	public void setCpu(ICpuType cpu)
	{
		this.cpu = cpu;
	}

	@Override
	public String getAddressUnitBits()
	{
		return addressUnitBits;
	}

	@Override
	public void setAddressUnitBits(String addressUnitBits)
	{
		this.addressUnitBits = addressUnitBits;
	}

	@Override
	public String getWidth()
	{
		return width;
	}

	@Override
	public void setWidth(String width)
	{
		this.width = width;
	}

	@Override
	public ArrayList<IPeripheralType> getListPeripherals()
	{
		return listPeripherals;
	}

	@Override
	public void setListPeripherals(ArrayList<IPeripheralType> listPeripherals)
	{
		this.listPeripherals = listPeripherals;
	}

	@Override
	public ArrayList<IPeriphGroup> getListPeriphGroups()
	{
		return listPeriphGroups;
	}

	@Override
	public void setListPeriphGroups(ArrayList<IPeriphGroup> listPeriphGroup)
	{
		this.listPeriphGroups = listPeriphGroup;
	}

	@Override
	public void initListPeriphGroup()
	{
		// Appends rather than rebuilds: existing groups are kept and a name matching one adds
		// nothing, so a second call adds no duplicates. Example: peripherals A and B in "GPIO" and
		// C with no group yield one "GPIO" group carrying A's description, since only the first
		// peripheral of each name creates it.
		boolean isNewGroup;
		for (IPeripheralType periph : listPeripherals)
		{
			// A peripheral with a null group name is never treated as new, so it adds no group.
			isNewGroup = (periph.getGroupName() != null);
			for (IPeriphGroup group : listPeriphGroups)
			{
				// Matching calls the group's equals(String), which in PeriphGroup compares its
				// stored name with the given text.
				if ((periph.getGroupName() == null) || (group.equals(periph.getGroupName())))
				{
					isNewGroup = false;
					break;
				}
			}
			if (isNewGroup)
			{
				listPeriphGroups.add(new PeriphGroup(periph.getGroupName(), periph.getDescription()));
			}
		}
	}

	// ////////////////////////////////////
	// OBJECT METHODS
	// ////////////////////////////////////

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Device : \n");
		builder.append("- name : ").append(this.getName()).append("\n");
		builder.append("- version : ").append(this.getVersion()).append("\n");
		builder.append("- vendor : ").append(this.getVendor()).append("\n");
		return builder.toString();
	}

	@Override
	public IPeripheralType getPeripheral(String peripheralName)
	{
		// Linear scan returning the first peripheral whose name equals the argument exactly, or
		// null; a listed peripheral with a null name throws NullPointerException.
		for (IPeripheralType periph : getListPeripherals())
		{
			if (periph.getName().equals(peripheralName))
			{
				return periph;
			}
		}

		return null;
	}

	@Override
	public IPeriphGroup getPeriphGroup(String groupName)
	{
		// Same first-match rule for groups; unless groups were set directly, this finds nothing
		// until initListPeriphGroup has run.
		for (IPeriphGroup group : getListPeriphGroups())
		{
			if (group.getName().equals(groupName))
			{
				return group;
			}
		}

		return null;
	}

}
