/*
 * Describes one bit field of an SVD register: name and description are read through the inherited
 * getters, and this class adds bit offset, bit width and access mode. All three are kept as the
 * raw strings given to the setters, with no parsing or range checks, and toString prints them for
 * display.
 */
package fr.ac6.mcu.ide.core.svd;

public class FieldType extends AbstractSVDElement implements IFieldType
{

	// ////////////////////////////////////
	// SERIALIZATION
	// ////////////////////////////////////

	// XML Listing elements
	public static String FIELD = "field";
	public static String NAME = "name";
	public static String DESCRIPTION = "description";
	public static String BIT_OFFSET = "bitOffset";
	public static String BIT_WIDTH = "bitWidth";
	public static String ACCESS = "access";

	// ////////////////////////////////////
	// FIELDS
	// ////////////////////////////////////

	// Main fields
	private String bitOffset;
	/**
	 * Offset and width stay textual, so any arithmetic such as building a mask needs the caller to
	 * convert them first.
	 */
	private String bitWidth;
	private String access;


	// ////////////////////////////////////
	// GETTERS / SETTERS
	// ////////////////////////////////////

	@Override
	public String getBitOffset()
	{
		return bitOffset;
	}

	@Override
	public void setBitOffset(String bitOffset)
	{
		this.bitOffset = bitOffset;
	}

	@Override
	public String getBitWidth()
	{
		return bitWidth;
	}

	@Override
	public void setBitWidth(String bitWidth)
	{
		this.bitWidth = bitWidth;
	}

	@Override
	public String getAccess()
	{
		return access;
	}

	@Override
	public void setAccess(String access)
	{
		this.access = access;
	}

	// ////////////////////////////////////
	// OBJECT METHODS
	// ////////////////////////////////////

	@Override
	public String toString()
	{
		// A null value prints as the text null, since StringBuilder.append writes that for a null
		// reference.
		StringBuilder builder = new StringBuilder();
		builder.append("Field [name:").append(this.getName()).append(", ");
		builder.append("description:").append(getDescription()).append(", ");
		builder.append("bit offset:").append(getBitOffset()).append(", ");
		builder.append("bit width:").append(getBitWidth());
		builder.append("access:").append(getAccess());
		builder.append("]");
		return builder.toString();
	}

}
