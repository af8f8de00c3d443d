/*
 * Declares the model of one device read from CMSIS SVD files: its header texts, its CPU, its
 * peripherals and the groups formed from their group names. SVDParser fills it through the setters
 * and list getters, then calls initListPeriphGroup once, after every peripheral has been added.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.core.svd.ICpuType;
import fr.ac6.mcu.ide.core.svd.IPeriphGroup;
import fr.ac6.mcu.ide.core.svd.IPeripheralType;

import java.util.ArrayList;

/**
 * A device read from a CMSIS SVD file.
 */
public interface IDevice {

	public String getVendor();
	public void setVendor(String vendor);
	public String getVendorID();
	public void setVendorID(String vendorID);
	public String getName();
	public void setName(String name);
	public String getSeries();
	public void setSeries(String series);
	public String getVersion();
	public void setVersion(String version);
	public String getDescription();
	public void setDescription(String description);
	public String getLicenceText();
	public void setLicenceText(String licenceText);
	public ICpuType getCpu();
	public void setCpu(ICpuType cpu);
	public String getAddressUnitBits();
	public void setAddressUnitBits(String addressUnitBits);
	public String getWidth();
	public void setWidth(String width);
	public ArrayList<IPeripheralType> getListPeripherals();
	public void setListPeripherals(ArrayList<IPeripheralType> listPeripherals);
	public ArrayList<IPeriphGroup> getListPeriphGroups();
	public void setListPeriphGroups(ArrayList<IPeriphGroup> listPeriphGroup);
	/**
	 * Builds the group list from the peripherals' group names.
	 */
	public void initListPeriphGroup();
	/**
	 * SVDParser looks up derivedFrom names here and treats a null result as no base peripheral, so
	 * a lookup only sees peripherals already added.
	 */
	public IPeripheralType getPeripheral(String peripheralName);
	public IPeriphGroup getPeriphGroup(String groupName);
}
