package fr.ac6.mcu.ide.core;

/**
 * The SVD file named by a target definition: its file name and the url it comes from.
 */
public class Svd {

	/**
	 * Attribute names for the SVD file name and its source url.
	 */
	public static String NAME = "name"; //$NON-NLS-1$
	public static String URL = "url"; //$NON-NLS-1$

	private String name;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
