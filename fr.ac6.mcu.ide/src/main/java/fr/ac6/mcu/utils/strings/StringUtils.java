package fr.ac6.mcu.utils.strings;

/**
 * String helpers.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Returns the items joined by the separator, with no separator after the last one.
	 */
	public static String join(String separator, String... items) {
		// No items give "", and a null item appears as "null".
		return String.join(separator, items);
	}
}
