/*
 * Holds the processor description of an SVD device as plain values: text properties such as name,
 * revision, endian and NVIC priority bits, and three flags for MPU, FPU and vendor SysTick
 * configuration. Each property has a getter and a setter with no checks, so any string, including
 * null, is kept exactly as given, and the public constants name the XML elements these values map
 * to.
 */
package fr.ac6.mcu.ide.core.svd;

public class CpuType implements ICpuType
{
	// ////////////////////////////////////
	// SERIALIZATION
	// ////////////////////////////////////
	
	// XML Listing elements
	public static String NAME = "name";
	public static String REVISION = "revision";
	public static String ENDIAN = "endian";
	public static String MPU_PRESENT = "mpuPresent";
	public static String FPU_PRESENT = "fpuPresent";
	public static String NVIC_PRIO_BITS = "nvicPrioBits";
	public static String VENDOR_SYSTICK_CONFIG = "vendorSystickConfig";
	
	// ////////////////////////////////////
	// FIELDS
	// ////////////////////////////////////

	// Main fields
	private String name;
	private String revision;
	private String endian;
	/**
	 * The boolean flags default to false until a setter is called, so an MPU, FPU or vendor
	 * SysTick setting that is never set reads as not present.
	 */
	private boolean mpuPresent;
	private boolean fpuPresent;
	/**
	 * Kept as text rather than a number, so callers must parse it themselves before using it as a
	 * bit count.
	 */
	private String nvicPrioBits;
	private boolean vendorSystickConfig;
	
	// ////////////////////////////////////
	// GETTERS / SETTERS
	// ////////////////////////////////////
	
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
	public String getRevision()
	{
		return revision;
	}
	@Override
	public void setRevision(String revision)
	{
		this.revision = revision;
	}
	@Override
	public String getEndian()
	{
		return endian;
	}
	@Override
	public void setEndian(String endian)
	{
		this.endian = endian;
	}
	@Override
	public boolean isMpuPresent()
	{
		return mpuPresent;
	}
	@Override
	public void setMpuPresent(boolean mpuPresent)
	{
		this.mpuPresent = mpuPresent;
	}
	@Override
	public boolean isFpuPresent()
	{
		return fpuPresent;
	}
	@Override
	public void setFpuPresent(boolean fpuPresent)
	{
		this.fpuPresent = fpuPresent;
	}
	@Override
	public String getNvicPrioBits()
	{
		return nvicPrioBits;
	}
	@Override
	public void setNvicPrioBits(String nvicPrioBits)
	{
		this.nvicPrioBits = nvicPrioBits;
	}
	@Override
	public boolean isVendorSystickConfig()
	{
		return vendorSystickConfig;
	}
	@Override
	public void setVendorSystickConfig(boolean vendorSystickConfig)
	{
		this.vendorSystickConfig = vendorSystickConfig;
	}

}
