/*
 * Holds one address block of an SVD peripheral as its unparsed offset, size and usage texts; the
 * static strings are the child element names that SVDParser reads them from.
 */
package fr.ac6.mcu.ide.core.svd;

public class AddressBlockType implements IAddressBlockType
{
	// XML Listing elements
	public static String OFFSET = "offset";
	public static String SIZE = "size";
	public static String USAGE = "usage";

	private String offset;
	private String size;
	private String usage;

	public AddressBlockType(String offset, String size, String usage)
	{
		this.offset = offset;
		this.size = size;
		this.usage = usage;
	}

	@Override
	public String getOffset()
	{
		return offset;
	}

	@Override
	public String getSize()
	{
		return size;
	}

	@Override
	public String getUsage()
	{
		return usage;
	}
}
