package fr.ac6.mcu.ide.core.svd;

/**
 * Thrown when an SVD file lacks an element that must hold a value, such as a name.
 */
public class SVDEmptyElementException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * This is a checked exception, so callers must catch or declare it.
	 */
	public SVDEmptyElementException(String message)
	{
		super(message);
	}
}
