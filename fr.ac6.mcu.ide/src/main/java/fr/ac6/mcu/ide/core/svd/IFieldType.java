package fr.ac6.mcu.ide.core.svd;

/**
 * A bit field of an SVD register.
 */
public interface IFieldType
{
	/**
	 * Bit offset and width are strings, so callers parse them before any arithmetic.
	 */
	public String getBitOffset();
	public void setBitOffset(String bitOffset);
	public String getBitWidth();
	public void setBitWidth(String bitWidth);
	public String getAccess();
	public void setAccess(String access);
}
