package fr.ac6.mcu.ide.core;

/**
 * A memory region of a target definition. Address, size and alignment keep the text of the
 * definition; the size is read with {@link Integer#decode(String)}, so "0x20000" and "131072"
 * both work.
 */
public class Memory {

	/**
	 * Element and attribute names used when reading a memory entry of the target definition.
	 */
	public static String ELEMENT_NAME = "memory"; //$NON-NLS-1$
	public static String TYPE = "type"; //$NON-NLS-1$
	public static String NAME = "name"; //$NON-NLS-1$
	public static String ADDRESS = "address"; //$NON-NLS-1$
	public static String SIZE = "size"; //$NON-NLS-1$
	public static String ALGO = "algo"; //$NON-NLS-1$
	public static String MIN_ALIGN = "minAlign"; //$NON-NLS-1$
	public static String BUS_SIZE = "busSize"; //$NON-NLS-1$
	public static String NB_CHIPS = "nbChips"; //$NON-NLS-1$
	public static String PAGE_SIZE = "pageSize"; //$NON-NLS-1$

	public enum Type {
		RAM("RAM"), //$NON-NLS-1$
		ROM("ROM"); //$NON-NLS-1$

		private final String xmlKey;

		Type(String xmlKey) {
			this.xmlKey = xmlKey;
		}

		/**
		 * Matches ignoring case. Returns null for null or unknown keys.
		 */
		public static Type fromXmlKey(String xmlKey) {
			for (Type type : Type.values()) {
				// Matches "ram", "Ram" or "RAM" alike.
				if (type.xmlKey.equalsIgnoreCase(xmlKey)) {
					return type;
				}
			}
			return null;
		}

		public String getXmlKey() {
			return xmlKey;
		}
	}

	private final String name;
	private final Type type;
	private String address;
	private String size;
	private String algo;
	private String minAlign;
	private String pageSize;
	private int busSize;
	private int nbChips;

	public Memory(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public int getBytesSize() {
		// Integer.decode takes 0x, # and leading-zero octal, so "0x20000" gives 131072 but "010"
		// gives 8. A null size throws NullPointerException; text outside the int range throws
		// NumberFormatException.
		return Integer.decode(size);
	}

	/**
	 * Whole kilobytes, rounded down.
	 */
	public int getKBytesSize() {
		// Example: "0x20000" is 131072 bytes, so 128; 1500 bytes gives 1.
		return getBytesSize() / 1024;
	}

	public String getMinAlign() {
		return minAlign;
	}

	public void setMinAlign(String minAlign) {
		this.minAlign = minAlign;
	}

	public void setAlgo(String algo) {
		this.algo = algo;
	}

	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}

	public void setBusSize(int busSize) {
		this.busSize = busSize;
	}

	public void setNbChips(int nbChips) {
		this.nbChips = nbChips;
	}
}
