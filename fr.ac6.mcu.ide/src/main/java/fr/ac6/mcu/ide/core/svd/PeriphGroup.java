/*
 * Names a group of SVD peripherals, keeping name and description in inherited fields, and matches
 * itself against a plain group name.
 */
package fr.ac6.mcu.ide.core.svd;

public class PeriphGroup extends AbstractSVDElement implements IPeriphGroup
{

	/**
	 * Constructor
	 */
	public PeriphGroup()
	{
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param description
	 */
	public PeriphGroup(String name, String description)
	{
		super(name, description);
	}

	// ////////////////////////////////////
	// METHODS
	// ////////////////////////////////////

	@Override
	public boolean equals(String groupName)
	{
		// Takes a String, so it is an overload separate from equals(Object); a group built with a
		// null name throws here.
		return this.name.equals(groupName);
	}

	// ////////////////////////////////////
	// OBJECT METHODS
	// ////////////////////////////////////

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Periph Group : ").append(this.name).append(" - ").append(this.description);
		return builder.toString();
	}
}
