/*
 * Declares one register of an SVD peripheral. Offset, size, access, reset value and mask stay as
 * the SVD text, so "0x20" is not turned into 32 here; SVDParser appends fields to the list that
 * getListFields returns.
 */
package fr.ac6.mcu.ide.core.svd;

import java.util.ArrayList;

/**
 * A register of an SVD peripheral.
 */
public interface IRegisterType
{
	public String getName();
	public String getDisplayName();
	public void setDisplayName(String displayName);
	public String getAddressOffset();
	public void setAddressOffset(String addressOffset);
	public String getSize();
	public void setSize(String size);
	public String getAccess();
	public void setAccess(String access);
	public String getResetValue();
	public void setResetValue(String resetValue);
	public String getResetMask();
	public void setResetMask(String resetMask);
	public ArrayList<IFieldType> getListFields();
	public void setListFields(ArrayList<IFieldType> listFields);
}
