/*
 * Describes one SVD register: display name, address offset, size, access, reset value and reset
 * mask, all held as the strings given to the setters, plus the list of bit fields it contains.
 * Name and description come through the inherited getters. The constructor gives the field list an
 * empty instance, setListFields replaces it by reference, and toString shows only name,
 * description, address offset and size.
 */
package fr.ac6.mcu.ide.core.svd;

import java.util.ArrayList;

public class RegisterType extends AbstractSVDElement implements IRegisterType
{

	// ////////////////////////////////////
	// SERIALIZATION
	// ////////////////////////////////////

	// XML Listing elements
	public static String REGISTER = "register";
	public static String NAME = "name";
	public static String DISPLAY_NAME = "displayName";
	public static String DESCRIPTION = "description";
	public static String ADDRESS_OFFSET = "addressOffset";
	public static String SIZE = "size";
	public static String ACCESS = "access";
	public static String RESET_VALUE = "resetValue";
	public static String RESET_MASK = "resetMask";
	public static String FIELDS = "fields";

	// ////////////////////////////////////
	// FIELDS
	// ////////////////////////////////////

	// Main fields
	private String displayName;
	/**
	 * Held as text, so whatever number format the source used reaches callers unconverted.
	 */
	private String addressOffset;
	private String size;
	private String access;
	private String resetValue;
	private String resetMask;
	private ArrayList<IFieldType> listFields;


	// ////////////////////////////////////
	// CONSTRUCTORS
	// ////////////////////////////////////

	/**
	 * Constructor
	 */
	public RegisterType()
	{
		super();
		// Starting with an empty list lets callers add fields or iterate without a null check.
		this.setListFields(new ArrayList<IFieldType>());
	}

	// ////////////////////////////////////
	// GETTERS / SETTERS
	// ////////////////////////////////////

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	@Override
	public String getAddressOffset()
	{
		return addressOffset;
	}

	@Override
	public void setAddressOffset(String addressOffset)
	{
		this.addressOffset = addressOffset;
	}

	@Override
	public String getSize()
	{
		return size;
	}

	@Override
	public void setSize(String size)
	{
		this.size = size;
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

	@Override
	public String getResetValue()
	{
		return resetValue;
	}

	@Override
	public void setResetValue(String resetValue)
	{
		this.resetValue = resetValue;
	}

	@Override
	public String getResetMask()
	{
		return resetMask;
	}

	@Override
	public void setResetMask(String resetMask)
	{
		this.resetMask = resetMask;
	}

	@Override
	public ArrayList<IFieldType> getListFields()
	{
		return listFields;
	}

	@Override
	public void setListFields(ArrayList<IFieldType> listFields)
	{
		// Replaces the list reference itself, so passing null makes getListFields return null.
		this.listFields = listFields;
	}

	// ////////////////////////////////////
	// OBJECT METHODS
	// ////////////////////////////////////

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Display name, access and the reset values are left out of this text; null values print
		// as "null".
		builder.append("Register [name:").append(this.getName()).append(", ");
		builder.append("description:").append(getDescription()).append(", ");
		builder.append("address offset:").append(getAddressOffset()).append(", ");
		builder.append("size:").append(getSize());
		builder.append("]");
		return builder.toString();
	}

}
