/*
 * Turns one or more CMSIS SVD files into a single Device. parseIntoDevice copies each file's
 * header and CPU texts and passes every peripheral to parsePeripheral, which fills the registers
 * through parseRegister. All element access goes through three helpers: children, text and
 * required, the last of which turns a missing or blank value into SVDEmptyElementException.
 * Peripherals collect across the files in order, so a derivedFrom base must come earlier, and the
 * group list is built once at the end.
 */
package fr.ac6.mcu.ide.parser;

import fr.ac6.mcu.ide.core.svd.AddressBlockType;
import fr.ac6.mcu.ide.core.svd.CpuType;
import fr.ac6.mcu.ide.core.svd.Device;
import fr.ac6.mcu.ide.core.svd.FieldType;
import fr.ac6.mcu.ide.core.svd.IAddressBlockType;
import fr.ac6.mcu.ide.core.svd.IInterruptType;
import fr.ac6.mcu.ide.core.svd.IPeripheralType;
import fr.ac6.mcu.ide.core.svd.IRegisterType;
import fr.ac6.mcu.ide.core.svd.InterruptType;
import fr.ac6.mcu.ide.core.svd.PeripheralType;
import fr.ac6.mcu.ide.core.svd.RegisterType;
import fr.ac6.mcu.ide.core.svd.SVDEmptyElementException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads CMSIS SVD files into a {@link Device}: the device header, its CPU and its peripherals with
 * their address blocks, interrupts, registers and fields. Values are kept as the SVD text.
 */
public class SVDParser {

	private static String DERIVED_FROM = "derivedFrom"; //$NON-NLS-1$

	private File[] svdFiles;

	public SVDParser(File[] svdFiles) {
		this.svdFiles = svdFiles;
	}

	/**
	 * The files are read in turn into one device. A peripheral with a derivedFrom attribute starts
	 * as a copy of the named peripheral read before it, without its interrupts; the elements it
	 * holds replace the copied values.
	 * 
	 * @throws SVDEmptyElementException when a device, peripheral, register, field or interrupt has
	 *             no name, or an interrupt no value
	 */
	public Device parseIntoDevice() throws ParserConfigurationException, SAXException, IOException, SVDEmptyElementException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Device device = new Device();
		for (File svdFile : svdFiles) {
			Element eDevice = dbf.newDocumentBuilder().parse(svdFile).getDocumentElement();
			// Each file overwrites the header, so the last file's values win, and an element it
			// lacks sets that value to null; a file without a device name stops the whole parse.
			device.setName(required(eDevice, Device.NAME));
			device.setVendor(text(eDevice, Device.VENDOR, null));
			device.setVendorID(text(eDevice, Device.VENDOR_ID, null));
			device.setSeries(text(eDevice, Device.SERIES, null));
			device.setVersion(text(eDevice, Device.VERSION, null));
			device.setDescription(text(eDevice, Device.DESCRIPTION, null));
			device.setLicenceText(text(eDevice, Device.LICENCE_TEXT, null));
			device.setAddressUnitBits(text(eDevice, Device.ADDRESS_UNIT_BITS, null));
			device.setWidth(text(eDevice, Device.WIDTH, null));
			// Each cpu element replaces the previous CPU; when a file has none, the CPU set by an
			// earlier file stays.
			for (Element eCpu : children(eDevice, Device.CPU)) {
				CpuType cpu = new CpuType();
				cpu.setName(text(eCpu, CpuType.NAME, null));
				cpu.setRevision(text(eCpu, CpuType.REVISION, null));
				cpu.setEndian(text(eCpu, CpuType.ENDIAN, null));
				// Boolean.parseBoolean gives true only for "true" in any case; "1", a missing
				// element (null) or any other text gives false.
				cpu.setMpuPresent(Boolean.parseBoolean(text(eCpu, CpuType.MPU_PRESENT, null)));
				cpu.setFpuPresent(Boolean.parseBoolean(text(eCpu, CpuType.FPU_PRESENT, null)));
				cpu.setNvicPrioBits(text(eCpu, CpuType.NVIC_PRIO_BITS, null));
				cpu.setVendorSystickConfig(Boolean.parseBoolean(text(eCpu, CpuType.VENDOR_SYSTICK_CONFIG, null)));
				device.setCpu(cpu);
			}
			for (Element ePeripherals : children(eDevice, Device.PERIPHERALS)) {
				for (Element ePeripheral : children(ePeripherals, PeripheralType.PERIPHERAL)) {
					// Peripherals are appended across all files, never replaced, and each is added
					// only after parsePeripheral returns, so its derivedFrom cannot find itself
					// and must name one read before it.
					device.getListPeripherals().add(parsePeripheral(device, ePeripheral));
				}
			}
		}
		// This runs once after the last file, so the groups cover the peripherals of every file.
		device.initListPeriphGroup();
		return device;
	}

	private PeripheralType parsePeripheral(Device device, Element ePeripheral) throws SVDEmptyElementException {
		// Without the attribute, DOM getAttribute gives an empty name; whenever the lookup returns
		// null, the peripheral starts fresh.
		IPeripheralType base = device.getPeripheral(ePeripheral.getAttribute(DERIVED_FROM));
		PeripheralType periph = base == null ? new PeripheralType() : new PeripheralType(base);
		// The name is required even on a derived peripheral and is never taken from the base.
		periph.setName(required(ePeripheral, PeripheralType.NAME));
		// The copied value is the default, so an element the derived peripheral omits keeps the
		// base's value, while one it gives replaces it.
		periph.setVersion(text(ePeripheral, PeripheralType.VERSION, periph.getVersion()));
		periph.setDescription(text(ePeripheral, PeripheralType.DESCRIPTION, periph.getDescription()));
		periph.setGroupName(text(ePeripheral, PeripheralType.GROUP_NAME, periph.getGroupName()));
		periph.setBaseAddress(text(ePeripheral, PeripheralType.BASE_ADDRESS, periph.getBaseAddress()));
		// The lists of a copy are its base's, so the copy's own entries go into new lists.
		List<Element> eBlocks = children(ePeripheral, PeripheralType.ADDRESS_BLOCK);
		if (!eBlocks.isEmpty()) {
			periph.setListAddressBlock(new ArrayList<IAddressBlockType>());
		}
		for (Element eBlock : eBlocks) {
			periph.getListAddressBlock().add(new AddressBlockType(text(eBlock, AddressBlockType.OFFSET, null),
					text(eBlock, AddressBlockType.SIZE, null), text(eBlock, AddressBlockType.USAGE, null)));
		}
		// Interrupts are never inherited: the list is always new, so a derived peripheral has only
		// the interrupts it declares.
		periph.setListInterrupt(new ArrayList<IInterruptType>());
		for (Element eInterrupt : children(ePeripheral, PeripheralType.INTERRUPT)) {
			// Integer.decode reads "0x1F" as 31 and "017" as octal 15; text that is not a number
			// throws NumberFormatException.
			periph.getListInterrupts().add(new InterruptType(required(eInterrupt, InterruptType.NAME),
					text(eInterrupt, InterruptType.DESCRIPTION, null), Integer.decode(required(eInterrupt, InterruptType.VALUE))));
		}
		// Each registers element starts a new list, so with two of them only the second one's
		// registers remain; with none, a derived peripheral keeps its base's list.
		for (Element eRegisters : children(ePeripheral, PeripheralType.REGISTERS)) {
			periph.setListRegisters(new ArrayList<IRegisterType>());
			for (Element eRegister : children(eRegisters, RegisterType.REGISTER)) {
				periph.getListRegisters().add(parseRegister(eRegister));
			}
		}
		return periph;
	}

	private RegisterType parseRegister(Element eRegister) throws SVDEmptyElementException {
		RegisterType register = new RegisterType();
		register.setName(required(eRegister, RegisterType.NAME));
		register.setDisplayName(text(eRegister, RegisterType.DISPLAY_NAME, null));
		register.setDescription(text(eRegister, RegisterType.DESCRIPTION, null));
		register.setAddressOffset(text(eRegister, RegisterType.ADDRESS_OFFSET, null));
		register.setSize(text(eRegister, RegisterType.SIZE, null));
		register.setAccess(text(eRegister, RegisterType.ACCESS, null));
		register.setResetValue(text(eRegister, RegisterType.RESET_VALUE, null));
		register.setResetMask(text(eRegister, RegisterType.RESET_MASK, null));
		for (Element eFields : children(eRegister, RegisterType.FIELDS)) {
			for (Element eField : children(eFields, FieldType.FIELD)) {
				FieldType field = new FieldType();
				field.setName(required(eField, FieldType.NAME));
				field.setDescription(text(eField, FieldType.DESCRIPTION, null));
				field.setBitOffset(text(eField, FieldType.BIT_OFFSET, null));
				field.setBitWidth(text(eField, FieldType.BIT_WIDTH, null));
				field.setAccess(text(eField, FieldType.ACCESS, null));
				register.getListFields().add(field);
			}
		}
		return register;
	}

	/**
	 * The direct child elements of that name, in document order.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		// Only direct children match, so looking up name on a register finds the register's own
		// name and not the names of its fields.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
				list.add((Element) node);
			}
		}
		return list;
	}

	/**
	 * The trimmed text of the first direct child of that name, or defaultValue when there is none.
	 */
	private static String text(Element parent, String name, String defaultValue) {
		List<Element> list = children(parent, name);
		// Only the first matching child counts, and its text is trimmed, so "  USART1 " gives
		// "USART1".
		return list.isEmpty() ? defaultValue : list.get(0).getTextContent().trim();
	}

	private static String required(Element parent, String name) throws SVDEmptyElementException {
		// Defaulting to empty text makes a missing element and a blank one, such as <name>
		// </name>, fail alike, for example with "Empty <name> in <register>".
		String value = text(parent, name, ""); //$NON-NLS-1$
		if (value.isEmpty()) {
			throw new SVDEmptyElementException("Empty <" + name + "> in <" + parent.getNodeName() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return value;
	}
}
