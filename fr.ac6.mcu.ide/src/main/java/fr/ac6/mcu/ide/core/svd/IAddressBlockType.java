package fr.ac6.mcu.ide.core.svd;

/**
 * An address block of an SVD peripheral, its values kept as the SVD text.
 */
public interface IAddressBlockType
{
	/**
	 * Only getters are declared, so a block cannot be changed through this interface.
	 */
	public String getOffset();
	public String getSize();
	public String getUsage();
}
