package fr.ac6.mcu.ide.core.svd;

/**
 * A group of SVD peripherals sharing a group name.
 */
public interface IPeriphGroup
{
	/**
	 * The equals below takes a String, so it overloads Object.equals and does not override it.
	 */
	public String getName();
	/**
	 * @return true when this group has the given name
	 */
	public boolean equals(String groupName);
}
