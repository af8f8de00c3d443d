/*
 * Declares the CPU settings of an SVD device. SVDParser sets the three flags with
 * Boolean.parseBoolean, so an absent element or any text other than "true" (in any case) gives
 * false; the NVIC priority bits stay as text.
 */
package fr.ac6.mcu.ide.core.svd;

/**
 * The CPU section of an SVD file.
 */
public interface ICpuType
{
	public String getName();
	public void setName(String name);
	public String getRevision();
	public void setRevision(String revision);
	public String getEndian();
	public void setEndian(String endian);
	public boolean isMpuPresent();
	public void setMpuPresent(boolean mpuPresent);
	public boolean isFpuPresent();
	public void setFpuPresent(boolean fpuPresent);
	public String getNvicPrioBits();
	public void setNvicPrioBits(String nvicPrioBits);
	public boolean isVendorSystickConfig();
	public void setVendorSystickConfig(boolean vendorSystickConfig);
}
