package fr.ac6.mcu.ide.core;

/**
 * A peripheral listed by name in a target definition.
 */
public class Peripheral {

	/**
	 * Element name of a peripheral entry in the target definition.
	 */
	public static String ELEMENT_NAME = "peripheral"; //$NON-NLS-1$

	private String name;

	public Peripheral(String name) {
		this.name = name;
	}
}
