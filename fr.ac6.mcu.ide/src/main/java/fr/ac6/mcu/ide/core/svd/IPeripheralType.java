/*
 * Declares one SVD peripheral: its texts, group name, base address and its lists of registers,
 * address blocks and interrupts, with lookups by name. SVDParser builds a derived peripheral from
 * its base, keeping the base's values and lists except the interrupts, which always start empty.
 */
package fr.ac6.mcu.ide.core.svd;

import java.util.ArrayList;

/**
 * A peripheral of an SVD file.
 */
public interface IPeripheralType
{
	public String getName();
	public String getDescription();
	public String getVersion();
	public void setVersion(String version);
	public String getGroupName();
	public void setGroupName(String groupName);
	public String getBaseAddress();
	public void setBaseAddress(String baseAddress);
	public ArrayList<IRegisterType> getListRegisters();
	public void setListRegisters(ArrayList<IRegisterType> listRegisters);
	public ArrayList<IAddressBlockType> getListAddressBlock();
	public void setListAddressBlock(ArrayList<IAddressBlockType> listAddressBlock);
	public ArrayList<IInterruptType> getListInterrupts();
	public void setListInterrupt(ArrayList<IInterruptType> listInterrupt);
	public IRegisterType getRegister(String registerName);
	public IInterruptType getInterrupt(String interruptName);
}
