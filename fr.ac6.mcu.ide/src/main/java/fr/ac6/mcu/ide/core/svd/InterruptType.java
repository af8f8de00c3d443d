/*
 * Holds one SVD interrupt: the name and description live in the base element, and the number is
 * already decoded, so "0x10" and "16" both give 16.
 */
package fr.ac6.mcu.ide.core.svd;

public class InterruptType extends AbstractSVDElement implements IInterruptType
{
	// XML Listing elements
	public static String NAME = "name";
	public static String DESCRIPTION = "description";
	public static String VALUE = "value";

	private int value;

	public InterruptType(String name, String description, int value)
	{
		super(name, description);
		this.value = value;
	}

	@Override
	public int getValue()
	{
		return value;
	}
}
