package fr.ac6.mcu.firmware.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * What a firmware gives a new project for one target and library type, read from a script file:
 * <pre>
 * &lt;firmwareScript&gt;
 *   &lt;base&gt;CMSIS and the driver library, always taken&lt;/base&gt;
 *   &lt;stLibrary name="..."&gt;an extra ST driver the user may tick&lt;/stLibrary&gt;
 *   &lt;thirdParty name="..."&gt;a third-party utility the user may tick&lt;/thirdParty&gt;
 *   &lt;startup mcu="stm32f103rbtx"&gt;the firmware's startup file of that MCU&lt;/startup&gt;
 * &lt;/firmwareScript&gt;
 * </pre>
 * Each part holds &lt;copy from="firmware path" to="project path"/&gt; (a folder's content into a
 * folder, or a file to a file), &lt;include&gt; (a project folder to add to the include paths),
 * &lt;exclude&gt; (a project path to leave out of the build) and &lt;symbol&gt; elements. A path that the
 * firmware lacks is skipped.
 */
public class FirmwareScript {

	/**
	 * The files, include paths, exclusions and symbols of one part of the firmware
	 */
	public static class Part {
		/** from (firmware path), to (project path) */
		public final List<String[]> copies = new ArrayList<String[]>();
		public final List<String> includes = new ArrayList<String>();
		public final List<String> excludes = new ArrayList<String>();
		public final List<String> symbols = new ArrayList<String>();

		/**
		 * Only direct child elements are read. Text, comments and unknown tags are ignored.
		 */
		private Part(Element element) {
			NodeList children = element.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element child = (Element) node;
				// The trimmed text is used by include, exclude and symbol. Copy reads its
				// attributes instead, and DOM gives an empty string for a missing one.
				String text = child.getTextContent().trim();
				switch (child.getNodeName()) {
				case "copy": //$NON-NLS-1$
					copies.add(new String[] { child.getAttribute("from"), child.getAttribute("to") }); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				case "include": //$NON-NLS-1$
					includes.add(text);
					break;
				case "exclude": //$NON-NLS-1$
					excludes.add(text);
					break;
				case "symbol": //$NON-NLS-1$
					symbols.add(text);
					break;
				}
			}
		}
	}

	private final List<Part> base = new ArrayList<Part>();
	/**
	 * TreeMaps keep the names sorted. A name given twice keeps the part read last.
	 */
	private final Map<String, Part> stLibraries = new TreeMap<String, Part>();
	private final Map<String, Part> thirdParties = new TreeMap<String, Part>();
	/**
	 * An MCU id given twice keeps the startup read last.
	 */
	private final Map<String, String> startups = new HashMap<String, String>();

	public FirmwareScript(File file) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		Document doc = dbf.newDocumentBuilder().parse(file);
		// getElementsByTagName searches the whole tree in document order. Every base element is
		// kept, in that order, wherever it is nested.
		NodeList list = doc.getElementsByTagName("base"); //$NON-NLS-1$
		for (int i = 0; i < list.getLength(); i++) {
			base.add(new Part((Element) list.item(i)));
		}
		list = doc.getElementsByTagName("stLibrary"); //$NON-NLS-1$
		for (int i = 0; i < list.getLength(); i++) {
			// An element without a name attribute is stored under the empty string.
			stLibraries.put(((Element) list.item(i)).getAttribute("name"), new Part((Element) list.item(i))); //$NON-NLS-1$
		}
		list = doc.getElementsByTagName("thirdParty"); //$NON-NLS-1$
		for (int i = 0; i < list.getLength(); i++) {
			thirdParties.put(((Element) list.item(i)).getAttribute("name"), new Part((Element) list.item(i))); //$NON-NLS-1$
		}
		list = doc.getElementsByTagName("startup"); //$NON-NLS-1$
		for (int i = 0; i < list.getLength(); i++) {
			startups.put(((Element) list.item(i)).getAttribute("mcu"), list.item(i).getTextContent().trim()); //$NON-NLS-1$
		}
	}

	/**
	 * The names of the extra ST drivers, sorted
	 */
	public Set<String> getSTLibraries() {
		// A copy, so callers cannot change the script's parts through it.
		return new TreeSet<String>(stLibraries.keySet());
	}

	/**
	 * The names of the third-party utilities, sorted
	 */
	public Set<String> getThirdParties() {
		return new TreeSet<String>(thirdParties.keySet());
	}

	/**
	 * The base part, then the extra drivers and utilities of the given names (names the script
	 * does not offer are skipped)
	 */
	public List<Part> getParts(Collection<String> extras) {
		// Base parts always come first, then the extras in the caller's order. A name offered as
		// both kinds adds both parts, and a name listed twice adds its part twice.
		List<Part> parts = new ArrayList<Part>(base);
		for (String name : extras) {
			if (stLibraries.containsKey(name)) {
				parts.add(stLibraries.get(name));
			}
			if (thirdParties.containsKey(name)) {
				parts.add(thirdParties.get(name));
			}
		}
		return parts;
	}

	/**
	 * The firmware path of the startup file of the MCU (by id), or null when the script names none
	 */
	public String getStartup(String mcuId) {
		return startups.get(mcuId);
	}
}
