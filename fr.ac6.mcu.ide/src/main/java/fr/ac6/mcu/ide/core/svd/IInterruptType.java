package fr.ac6.mcu.ide.core.svd;

/**
 * An interrupt of an SVD peripheral: its name, description and number.
 */
public interface IInterruptType
{
	public String getName();
	public String getDescription();
	/**
	 * Unlike the other SVD values, the interrupt number is held as an int.
	 */
	public int getValue();
}
