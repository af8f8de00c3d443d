/*
 * Reads a target-definitions XML file into four lists: server URLs, families, MCUs and boards. The
 * constructor only records the file path, and the lists stay empty until parse() runs. parse()
 * builds a DOM with external entities and DTD loading turned off, then fills each list from every
 * element with the matching tag name anywhere under the root. Each target parser walks its
 * element's direct children by name and hands nested blocks to shared helpers. Those helpers fill
 * the lists held by the target objects: SVD, memories, peripherals, firmwares, cores and C
 * defines.
 */
package fr.ac6.mcu.ide.parser;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Core;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ICDefined;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.ide.core.Peripheral;
import fr.ac6.mcu.ide.core.Svd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TargetsParser {
	/**
	 * isTargetFile compares the root element's name against the current value of this field.
	 */
	public static String TARGET_DEFINITIONS = "targetDefinitions";

	public static final String BOARD_DEF_EXT = ".xml";
	/**
	 * Set once by the constructor and read only by parse(); the file is not opened until parse()
	 * runs.
	 */
	private File TargetsFile;
	private ArrayList<String> listServers;
	private ArrayList<Board> listBoards;
	private ArrayList<Mcu> listMcus;
	private ArrayList<Family> listFamilies;

	/**
	 * Only builds the File and four empty lists, so no I/O or parsing errors can happen here.
	 */
	public TargetsParser(String boardFileLocation) {
		TargetsFile = new File(boardFileLocation);
		listServers = new ArrayList<>();
		listBoards = new ArrayList<>();
		listMcus = new ArrayList<>();
		listFamilies = new ArrayList<>();
	}

	/**
	 * Returns the live list, not a copy. parse() swaps in a new list through the setter, so a
	 * reference taken before parse() keeps pointing at the old empty list.
	 */
	public ArrayList<String> getListServers() {
		return listServers;
	}

	public void setListServers(ArrayList<String> listServers) {
		this.listServers = listServers;
	}

	public ArrayList<Board> getListBoards() {
		return listBoards;
	}

	public void setListBoards(ArrayList<Board> listBoards) {
		this.listBoards = listBoards;
	}

	public ArrayList<Mcu> getListMcus() {
		return listMcus;
	}

	public void setListMcus(ArrayList<Mcu> listMcus) {
		this.listMcus = listMcus;
	}

	public ArrayList<Family> getListFamilies() {
		return listFamilies;
	}

	public void setListFamilies(ArrayList<Family> listFamilies) {
		this.listFamilies = listFamilies;
	}

	/**
	 * Wraps the path in a File and delegates, so a null location throws from the File constructor
	 * instead of reaching the null check below.
	 */
	public static boolean isTargetFile(String location) throws ParserConfigurationException, SAXException, IOException {
		return isTargetFile(new File(location));
	}

	/**
	 * Returns false without reading the file when the argument is null or its name lacks the
	 * ".xml" suffix. The suffix test is case-sensitive, so "board.XML" is rejected. A file that
	 * exists but is not well-formed XML makes the parser throw SAXException rather than return
	 * false.
	 */
	public static boolean isTargetFile(final File xmlfile)
			throws ParserConfigurationException, SAXException, IOException {
		if (xmlfile != null && xmlfile.getName().endsWith(BOARD_DEF_EXT)) {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final DocumentBuilder db = dbf.newDocumentBuilder();
			final Document doc = db.parse(xmlfile);
			doc.getDocumentElement().normalize();

			// After normalize(), the document element is the single root, so only its tag name is
			// tested below.
			Node node = doc.getDocumentElement();
			// Only the name of the document's root element is checked, and it must equal
			// "targetDefinitions" exactly. No other part of the content is validated here.
			if (node.getNodeName() != null && node.getNodeName().equals(TARGET_DEFINITIONS)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Must be called before the getters return any targets. Parse or I/O failures propagate out,
	 * and a list whose parse step never ran keeps its earlier contents. A NumberFormatException
	 * from a memory size field is unchecked and also escapes from here.
	 */
	public void parse() throws ParserConfigurationException, SAXException, IOException, CoreException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Parses the file given to the constructor; calling parse() again re-reads it and replaces
		// all four lists.
		Document doc = db.parse(TargetsFile);

		// Merges adjacent text nodes so that the helpers below, which read only an element's first
		// child node, see a whole text value when no comment or child element splits it.
		doc.getDocumentElement().normalize();

		// First, parse the servers
		this.setListServers(parseServers(doc.getDocumentElement()));
		// Parse families first, then mcu and then boards
		this.setListFamilies(parseFamilies(doc.getDocumentElement()));
		// The passes do not depend on each other here: MCUs keep their family id and boards keep
		// their MCU id as plain strings, with no lookup into the other lists.
		this.setListMcus(parseMcus(doc.getDocumentElement()));
		this.setListBoards(parseBoards(doc.getDocumentElement()));
	}

	/**
	 * Collects the text of each direct "url" child of the "servers" element.
	 */
	private ArrayList<String> parseServers(Element targetDefinitions) {
		ArrayList<String> listServers = new ArrayList<>();

		NodeList nodelistServer = targetDefinitions.getElementsByTagName("servers");
		// Requires exactly one "servers" element anywhere in the document. With none, or with two
		// (for example one nested elsewhere), the result is an empty list.
		if (nodelistServer.getLength() == 1) {
			Node nodeServer = nodelistServer.item(0);
			if (nodeServer.getNodeType() == Node.ELEMENT_NODE) {
				Element eServer = (Element) nodeServer;

				NodeList nodelist = eServer.getChildNodes();
				for (int j = 0; j < nodelist.getLength(); j++) {
					Node node = nodelist.item(j);
					if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
						// Only direct children are read; a "url" nested deeper inside another
						// child of "servers" is ignored.
						if (node.getNodeName().equals("url")) {
							listServers.add(((Element) node).getTextContent());
						}
					}
				}
			}
		}
		return listServers;
	}

	/**
	 * Builds one Family per family element found anywhere under the root, in document order.
	 */
	private ArrayList<Family> parseFamilies(Element targetDefinitions) {
		ArrayList<Family> listTargets = new ArrayList<>();

		// getElementsByTagName searches all descendants, not only direct children of the root.
		NodeList listFamilyTargets = targetDefinitions.getElementsByTagName(Family.ELEMENT_NAME);
		for (int i = 0; i < listFamilyTargets.getLength(); i++) {
			Node nodeFamily = listFamilyTargets.item(i);
			if (nodeFamily.getNodeType() == Node.ELEMENT_NODE) {
				Element eFamily = (Element) nodeFamily;
				String familyId = eFamily.getAttribute(Family.ELEMENT_ATTR);
				// An absent id attribute comes back from getAttribute as an empty string, so such
				// an element is skipped and produces no Family.
				if (!familyId.isEmpty()) {
					Family family = new Family(familyId);
					NodeList nodelist = eFamily.getChildNodes();
					// Each child name is checked with its own independent if. A repeated name,
					// status or family-id child overwrites the earlier value, so the last one
					// wins. Each debug-interface child is appended, and each SVD child replaces
					// the family's Svd.
					for (int j = 0; j < nodelist.getLength(); j++) {
						Node node = nodelist.item(j);
						if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
							if (node.getNodeName().equals(Family.NAME)) {
								family.setName(((Element) node).getTextContent());
							}
							if (node.getNodeName().equals(Family.STATUS)) {
								family.setMarketingStatus(
										ITargetPart.MarketingStatus.fromXmlKey(((Element) node).getTextContent()));
							}
							if (node.getNodeName().equals(Family.FAMILY_ID)) {
								family.setFamilyId(((Element) node).getTextContent());
							}
							if (node.getNodeName().equals(Family.SVD)) {
								parseSvd(family, node);
							}
							if (node.getNodeName().equals(Family.PERIPHERALS)) {
								parsePeripherals(family, node);
							}
							if (node.getNodeName().equals(Family.FIRMWARES)) {
								parseFirmwares(family, node);
							}
							if (node.getNodeName().equals(Family.CDEFINES)) {
								parseCDefines(family, node);
							}
							// Whatever DebugInterface.fromXmlKey returns for the text is passed to
							// addDbgIF as is, with no null check here.
							if (node.getNodeName().equals(Family.DBG_IF)) {
								family.addDbgIF(ITargetPart.DebugInterface.fromXmlKey(((Element) node).getTextContent()));
							}
						}
					}
					listTargets.add(family);
				}
			}
		}

		return listTargets;
	}

	/**
	 * Same pattern as parseFamilies, with extra MCU fields such as die id, core, FPU, package and
	 * memories.
	 */
	private ArrayList<Mcu> parseMcus(Element targetDefinitions) {
		ArrayList<Mcu> listTargets = new ArrayList<>();

		NodeList listMcuTargets = targetDefinitions.getElementsByTagName(Mcu.ELEMENT_NAME);
		for (int i = 0; i < listMcuTargets.getLength(); i++) {
			Node nodeMcu = listMcuTargets.item(i);
			if (nodeMcu.getNodeType() == Node.ELEMENT_NODE) {
				Element eMcu = (Element) nodeMcu;
				String mcuId = eMcu.getAttribute(Mcu.ELEMENT_ATTR);
				// MCU elements without a non-empty id attribute are dropped.
				if (!mcuId.isEmpty()) {
					Mcu mcu = new Mcu(mcuId);
					NodeList nodelist = eMcu.getChildNodes();
					for (int j = 0; j < nodelist.getLength(); j++) {
						Node node = nodelist.item(j);
						if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
							if (node.getNodeName().equals(Mcu.NAME)) {
								mcu.setName(((Element) node).getTextContent());
							}
							if (node.getNodeName().equals(Mcu.STATUS)) {
								mcu.setMarketingStatus(
										ITargetPart.MarketingStatus.fromXmlKey(((Element) node).getTextContent()));
							}
							if (node.getNodeName().equals(Mcu.DIE_ID)) {
								mcu.setDieId(((Element) node).getTextContent());
							}
							if (node.getNodeName().equals(Mcu.FAMILY_ID)) {
								mcu.setFamilyId(((Element) node).getTextContent());
							}
							// The cores block fills the MCU's core list, while the single core
							// child below only sets a text value; both can appear on the same MCU.
							if (node.getNodeName().equals(Mcu.CORES)) {
								parseCores(mcu, node);
							}
							if (node.getNodeName().equals(Mcu.CORE)) {
								mcu.setCore(((Element) node).getTextContent());
							}
							if (node.getNodeName().equals(Mcu.FPU)) {
								mcu.setFpu(((Element) node).getTextContent());
							}
							if (node.getNodeName().equals(Mcu.PACKAGE)) {
								mcu.setPackage(((Element) node).getTextContent());
							}
							if (node.getNodeName().equals(Mcu.MEMORIES)) {
								parseMemories(mcu, node);
							}
							if (node.getNodeName().equals(Mcu.SVD)) {
								parseSvd(mcu, node);
							}
							if (node.getNodeName().equals(Mcu.PERIPHERALS)) {
								parsePeripherals(mcu, node);
							}
							if (node.getNodeName().equals(Mcu.FIRMWARES)) {
								parseFirmwares(mcu, node);
							}
							if (node.getNodeName().equals(Mcu.CDEFINES)) {
								parseCDefines(mcu, node);
							}
							if (node.getNodeName().equals(Mcu.DBG_IF)) {
								mcu.addDbgIF(ITargetPart.DebugInterface.fromXmlKey(((Element) node).getTextContent()));
							}
						}
					}
					listTargets.add(mcu);
				}
			}
		}
		return listTargets;
	}

	/**
	 * Unlike families and MCUs, every board element is kept. A missing id attribute yields a Board
	 * built with an empty id.
	 */
	private ArrayList<Board> parseBoards(Element targetDefinitions) throws CoreException {
		ArrayList<Board> listTargets = new ArrayList<>();

		NodeList listBoardTargets = targetDefinitions.getElementsByTagName(Board.ELEMENT_NAME);
		for (int i = 0; i < listBoardTargets.getLength(); i++) {
			Node nodeBoard = listBoardTargets.item(i);
			if (nodeBoard.getNodeType() == Node.ELEMENT_NODE) {
				Element eBoard = (Element) nodeBoard;
				String boardId = eBoard.getAttribute(Board.ELEMENT_ATTR);
				Board board = new Board(boardId);
				NodeList nodelist = eBoard.getChildNodes();
				for (int j = 0; j < nodelist.getLength(); j++) {
					Node node = nodelist.item(j);
					if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
						if (node.getNodeName().equals(Board.NAME)) {
							board.setName(((Element) node).getTextContent());
						}
						if (node.getNodeName().equals(Board.STATUS)) {
							board.setMarketingStatus(
									ITargetPart.MarketingStatus.fromXmlKey(((Element) node).getTextContent()));
						}
						if (node.getNodeName().equals(Board.MCU_ID)) {
							board.setMcuId(((Element) node).getTextContent());
						}
						if (node.getNodeName().equals(Board.DBG_IF)) {
							board.addDbgIF(ITargetPart.DebugInterface.fromXmlKey(((Element) node).getTextContent()));
						}
						// The text is tried first as a legacy debug-device key and mapped to its
						// common device through getCommon(). Only when that lookup returns null is
						// it tried as a current DebugDevice key. If both return null, the child
						// adds nothing.
						if (node.getNodeName().equals(Board.DBG_DEV)) {
							if (((Element) node).getTextContent() != null) {
								final ITargetPart.DebugDeviceLegacy debugDEVLegacy = ITargetPart.DebugDeviceLegacy
										.fromXmlKey(((Element) node).getTextContent());
								if (debugDEVLegacy != null) {
									board.addDbgDEV(debugDEVLegacy.getCommon());
								} else {
									final ITargetPart.DebugDevice debugDEV = ITargetPart.DebugDevice
											.fromXmlKey(((Element) node).getTextContent());

									if (debugDEV != null) {
										board.addDbgDEV(debugDEV);
									}
								}
							}
						}
						if (node.getNodeName().equals(Board.MEMORIES)) {
							parseMemories(board, node);
						}
						if (node.getNodeName().equals(Board.SVD)) {
							parseSvd(board, node);
						}
						if (node.getNodeName().equals(Board.PERIPHERALS)) {
							parsePeripherals(board, node);
						}
						if (node.getNodeName().equals(Board.FIRMWARES)) {
							parseFirmwares(board, node);
						}
						if (node.getNodeName().equals(Board.CDEFINES)) {
							parseCDefines(board, node);
						}
					}
				}
				listTargets.add(board);
			}
		}
		return listTargets;
	}

	/**
	 * Builds a Core from each "core" element under the cores node and appends it to the target's
	 * core list.
	 */
	private void parseCores(ITargetObject targetPart, Node nodeCores) {
		Element eCores = (Element) nodeCores;
		// This is a descendant search, so a "core" element nested at any depth under the cores
		// node is also picked up.
		NodeList listCores = eCores.getElementsByTagName("core");
		for (int i = 0; i < listCores.getLength(); i++) {
			Node nodeCore = listCores.item(i);
			if (nodeCore.getNodeType() == Node.ELEMENT_NODE) {
				Element eCore = (Element) nodeCore;
				String coreName = eCore.getAttribute("name");
				String shortName = eCore.getAttribute("shortname");
				// Both the name and shortname attributes must be non-empty; otherwise the whole
				// core, including its children, is skipped.
				if (!coreName.isEmpty() && !shortName.isEmpty()) {
					// The constructor takes the short name first and the full name second, the
					// reverse of the order in which the attributes are read.
					Core core = new Core(shortName, coreName);
					NodeList nodeCoreElemlist = eCore.getChildNodes();
					for (int j = 0; j < nodeCoreElemlist.getLength(); j++) {
						Node nodeCoreElem = nodeCoreElemlist.item(j);
						if (nodeCoreElem.getNodeType() == Node.ELEMENT_NODE) {
							// Matching is by exact, case-sensitive tag name. Unknown children fall
							// through the switch and are ignored. "CDefines" is the only case here
							// with an uppercase start.
							switch (nodeCoreElem.getNodeName()) {
							case "id":
								core.setId(((Element) nodeCoreElem).getTextContent());
								break;
							case "memories":
								parseCoreMemories(core, nodeCoreElem);
								break;
							case "peripherals":
								parseCorePeripherals(core, nodeCoreElem);
								break;
							case "svd":
								parseCoreSvd(core, nodeCoreElem);
								// memory entries are also collected from the svd element
								parseCoreMemories(core, nodeCoreElem);
								break;
							case "firmwares":
								parseCoreFirmwares(core, nodeCoreElem);
								break;
							case "fpu":
								core.setFpu(((Element) nodeCoreElem).getTextContent());
								break;
							case "CDefines":
								parseCDefines(core, nodeCoreElem);
								break;
							}
						}
					}
					targetPart.getListCores().add(core);
				}
			}
		}
	}

	/**
	 * Gathers memory elements at any depth under the given node; entries that parseMemory rejects
	 * (null) are skipped.
	 */
	private void parseMemories(ITargetObject targetPart, Node nodeMemories) {
		Element eMemories = (Element) nodeMemories;
		NodeList listMemories = eMemories.getElementsByTagName(Memory.ELEMENT_NAME);
		for (int i = 0; i < listMemories.getLength(); i++) {
			Node nodeMemory = listMemories.item(i);
			Memory memory = parseMemory(nodeMemory);
			if (memory != null) {
				targetPart.getListMemories().add(memory);
			}
		}
	}

	/**
	 * Same as parseMemories but appends to the core's list. parseCores calls it for both
	 * "memories" and "svd" children, so memories under a core's SVD end up in the same list.
	 */
	private void parseCoreMemories(Core core, Node nodeMemories) {
		Element eMemories = (Element) nodeMemories;
		NodeList listMemories = eMemories.getElementsByTagName(Memory.ELEMENT_NAME);
		for (int i = 0; i < listMemories.getLength(); i++) {
			Node nodeMemory = listMemories.item(i);
			Memory memory = parseMemory(nodeMemory);
			if (memory != null) {
				core.getListMemories().add(memory);
			}
		}
	}

	/**
	 * Reads the first descendant name element and the first descendant URL element, then sets an
	 * Svd on the core. Either value stays "" when its element is missing or has no child nodes.
	 * The Svd is set unconditionally, so a core SVD block with neither child still replaces the
	 * core's Svd with one whose name and URL are both "".
	 */
	private void parseCoreSvd(Core core, Node nodeSvd) {
		Element eSvd = (Element) nodeSvd;

		String svdName = "";
		String svdUrl = "";

		Node nodeName = eSvd.getElementsByTagName(Svd.NAME).item(0);
		if (nodeName != null && nodeName.getNodeType() == Node.ELEMENT_NODE) {
			Element eName = (Element) nodeName;
			NodeList listName = eName.getChildNodes();
			if (listName.getLength() > 0) {
				// Only the first child node is read. For <name>a<!--x-->b</name> this gives "a";
				// if the first child is an element, getNodeValue returns null.
				svdName = listName.item(0).getNodeValue();
			}
		}

		Node nodeUrl = eSvd.getElementsByTagName(Svd.URL).item(0);
		if (nodeUrl != null && nodeUrl.getNodeType() == Node.ELEMENT_NODE) {
			Element eUrl = (Element) nodeUrl;
			NodeList listUrl = eUrl.getChildNodes();
			if (listUrl.getLength() > 0) {
				svdUrl = listUrl.item(0).getNodeValue();
			}
		}

		// A repeated svd child on the same core replaces the earlier Svd, since setSvd is called
		// each time.
		Svd svd = new Svd();
		svd.setName(svdName);
		svd.setUrl(svdUrl);
		core.setSvd(svd);
	}

	/**
	 * Returns null unless the node is an element with a non-empty type attribute and a non-empty
	 * first-descendant name text. Optional fields are each taken from the first matching
	 * descendant's first child node and left unset when absent.
	 */
	private Memory parseMemory(Node nodeMemory) {
		Memory memory = null;
		if (nodeMemory.getNodeType() == Node.ELEMENT_NODE) {
			Element eMemory = (Element) nodeMemory;
			String memType = eMemory.getAttribute(Memory.TYPE);
			String memName = "";

			Node nodeName = eMemory.getElementsByTagName(Memory.NAME).item(0);
			if (nodeName != null && nodeName.getNodeType() == Node.ELEMENT_NODE) {
				Element eName = (Element) nodeName;
				NodeList listName = eName.getChildNodes();
				if (listName.getLength() > 0) {
					memName = listName.item(0).getNodeValue();
				}
			}

			// Both checks gate creation, so a memory with a type but an empty or missing name
			// produces no Memory at all.
			if (!memType.isEmpty() && !memName.isEmpty()) {
				// The type attribute string is passed to Memory.Type.fromXmlKey; no null check
				// follows here.
				memory = new Memory(memName, Memory.Type.fromXmlKey(memType));

				Node nodeAddress = eMemory.getElementsByTagName(Memory.ADDRESS).item(0);
				if (nodeAddress != null && nodeAddress.getNodeType() == Node.ELEMENT_NODE) {
					Element eAddress = (Element) nodeAddress;
					NodeList listAddress = eAddress.getChildNodes();
					if (listAddress.getLength() > 0) {
						memory.setAddress(listAddress.item(0).getNodeValue());
					}
				}

				Node nodeSize = eMemory.getElementsByTagName(Memory.SIZE).item(0);
				if (nodeSize != null && nodeSize.getNodeType() == Node.ELEMENT_NODE) {
					Element eSize = (Element) nodeSize;
					NodeList listSize = eSize.getChildNodes();
					if (listSize.getLength() > 0) {
						memory.setSize(listSize.item(0).getNodeValue());
					}
				}

				Node nodeAlgo = eMemory.getElementsByTagName(Memory.ALGO).item(0);
				if (nodeAlgo != null && nodeAlgo.getNodeType() == Node.ELEMENT_NODE) {
					Element eAlgo = (Element) nodeAlgo;
					NodeList listAlgo = eAlgo.getChildNodes();
					if (listAlgo.getLength() > 0) {
						memory.setAlgo(listAlgo.item(0).getNodeValue());
					}
				}

				Node nodeMinAlign = eMemory.getElementsByTagName(Memory.MIN_ALIGN).item(0);
				if (nodeMinAlign != null && nodeMinAlign.getNodeType() == Node.ELEMENT_NODE) {
					Element eAlign = (Element) nodeMinAlign;
					NodeList listAlign = eAlign.getChildNodes();
					if (listAlign.getLength() > 0) {
						memory.setMinAlign(listAlign.item(0).getNodeValue());
					}
				}

				Node nodeBusSize = eMemory.getElementsByTagName(Memory.BUS_SIZE).item(0);
				if (nodeBusSize != null && nodeBusSize.getNodeType() == Node.ELEMENT_NODE) {
					Element eBusSize = (Element) nodeBusSize;
					NodeList listBusSize = eBusSize.getChildNodes();
					if (listBusSize.getLength() > 0) {
						// Bus size and chip count are parsed as decimal ints. For example "32"
						// gives 32, while "0x20" or " 32" with surrounding spaces throws
						// NumberFormatException, which aborts the whole parse() call.
						memory.setBusSize(Integer.parseInt(listBusSize.item(0).getNodeValue()));
					}
				}

				Node nodeNbChips = eMemory.getElementsByTagName(Memory.NB_CHIPS).item(0);
				if (nodeNbChips != null && nodeNbChips.getNodeType() == Node.ELEMENT_NODE) {
					Element eNbChips = (Element) nodeNbChips;
					NodeList listNbChips = eNbChips.getChildNodes();
					if (listNbChips.getLength() > 0) {
						memory.setNbChips(Integer.parseInt(listNbChips.item(0).getNodeValue()));
					}
				}

				Node nodePageSize = eMemory.getElementsByTagName(Memory.PAGE_SIZE).item(0);
				if (nodePageSize != null && nodePageSize.getNodeType() == Node.ELEMENT_NODE) {
					Element ePageSize = (Element) nodePageSize;
					NodeList listPageSize = ePageSize.getChildNodes();
					if (listPageSize.getLength() > 0) {
						// Address, size, algorithm, minimum alignment and page size are kept as
						// raw strings, so any number format in the file passes through unchanged.
						memory.setPageSize(listPageSize.item(0).getNodeValue());
					}
				}
			}
		}
		return memory;
	}

	/**
	 * Same extraction as parseCoreSvd, but the result goes to a family, MCU or board through the
	 * ITargetPart interface.
	 */
	private void parseSvd(ITargetPart targetPart, Node nodeSvd) {
		Element eSvd = (Element) nodeSvd;

		String svdName = "";
		String svdUrl = "";

		Node nodeName = eSvd.getElementsByTagName(Svd.NAME).item(0);
		if (nodeName != null && nodeName.getNodeType() == Node.ELEMENT_NODE) {
			Element eName = (Element) nodeName;
			NodeList listName = eName.getChildNodes();
			if (listName.getLength() > 0) {
				svdName = listName.item(0).getNodeValue();
			}
		}

		Node nodeUrl = eSvd.getElementsByTagName(Svd.URL).item(0);
		if (nodeUrl != null && nodeUrl.getNodeType() == Node.ELEMENT_NODE) {
			Element eUrl = (Element) nodeUrl;
			NodeList listUrl = eUrl.getChildNodes();
			if (listUrl.getLength() > 0) {
				svdUrl = listUrl.item(0).getNodeValue();
			}
		}

		Svd svd = new Svd();
		svd.setName(svdName);
		svd.setUrl(svdUrl);
		// Replaces any Svd set earlier on the same target, so with several SVD children the last
		// one wins.
		targetPart.setSvd(svd);
	}

	/**
	 * Appends one Peripheral per peripheral element found at any depth under the node, skipping
	 * nulls from parsePeripheral.
	 */
	private void parsePeripherals(ITargetPart targetPart, Node nodePeripherals) {
		Element ePeripherals = (Element) nodePeripherals;
		NodeList listPeripherals = ePeripherals.getElementsByTagName(Peripheral.ELEMENT_NAME);
		for (int i = 0; i < listPeripherals.getLength(); i++) {
			Node nodePeripheral = listPeripherals.item(i);
			Peripheral peripheral = parsePeripheral(nodePeripheral);
			if (peripheral != null) {
				targetPart.getListPeripherals().add(peripheral);
			}
		}
	}

	private void parseCorePeripherals(Core core, Node nodePeripherals) {
		Element ePeripherals = (Element) nodePeripherals;
		NodeList listPeripherals = ePeripherals.getElementsByTagName(Peripheral.ELEMENT_NAME);
		for (int i = 0; i < listPeripherals.getLength(); i++) {
			Node nodePeripheral = listPeripherals.item(i);
			Peripheral peripheral = parsePeripheral(nodePeripheral);
			if (peripheral != null) {
				core.getListPeripherals().add(peripheral);
			}
		}
	}

	/**
	 * Builds a Peripheral only when the element has exactly one child node.
	 * <peripheral>UART</peripheral> qualifies with a single text node. An empty element (zero
	 * children) or text split by a comment (three children) returns null.
	 */
	private Peripheral parsePeripheral(Node nodePeripheral) {
		Peripheral peripheral = null;
		if (nodePeripheral.getNodeType() == Node.ELEMENT_NODE) {
			Element ePeripheral = (Element) nodePeripheral;
			NodeList listPeripheral = ePeripheral.getChildNodes();
			if (listPeripheral.getLength() == 1) {
				peripheral = new Peripheral(listPeripheral.item(0).getNodeValue());
			}
		}
		return peripheral;
	}

	/**
	 * Appends each accepted firmware found at any depth under the node to the target's firmware
	 * list.
	 */
	private void parseFirmwares(ITargetPart targetPart, Node nodeFirmwares) {
		Element eFirmwares = (Element) nodeFirmwares;
		NodeList listFirmwares = eFirmwares.getElementsByTagName(Firmware.ELEMENT_NAME);
		for (int i = 0; i < listFirmwares.getLength(); i++) {
			Node nodeFirmware = listFirmwares.item(i);
			Firmware firmware = parseFirmware(nodeFirmware);
			if (firmware != null) {
				targetPart.getListFirmwares().add(firmware);
			}
		}
	}

	private void parseCoreFirmwares(Core core, Node nodeFirmwares) {
		Element eFirmwares = (Element) nodeFirmwares;
		NodeList listFirmwares = eFirmwares.getElementsByTagName(Firmware.ELEMENT_NAME);
		for (int i = 0; i < listFirmwares.getLength(); i++) {
			Node nodeFirmware = listFirmwares.item(i);
			Firmware firmware = parseFirmware(nodeFirmware);
			if (firmware != null) {
				core.getListFirmwares().add(firmware);
			}
		}
	}

	/**
	 * A firmware needs only a non-empty type attribute; the name may stay "" when no name element
	 * or text is present. The release file, release checksum, patch file and patch checksum are
	 * each optional first-descendant text values.
	 */
	private Firmware parseFirmware(Node nodeFirmware) {
		Firmware firmware = null;
		if (nodeFirmware.getNodeType() == Node.ELEMENT_NODE) {
			Element eFirmware = (Element) nodeFirmware;
			String firmwareType = eFirmware.getAttribute(Firmware.TYPE);
			String firmwareName = "";

			Node nodeName = eFirmware.getElementsByTagName(Firmware.NAME).item(0);
			if (nodeName != null && nodeName.getNodeType() == Node.ELEMENT_NODE) {
				Element eName = (Element) nodeName;
				NodeList listName = eName.getChildNodes();
				if (listName.getLength() > 0) {
					firmwareName = listName.item(0).getNodeValue();
				}
			}

			// The type string goes through Firmware.Type.fromString, which differs from the
			// fromXmlKey lookups used for the other enums in this class.
			if (!firmwareType.isEmpty()) {
				firmware = new Firmware(firmwareName, Firmware.Type.fromString(firmwareType));

				Node nodeReleaseFile = eFirmware.getElementsByTagName(Firmware.RELEASE_FILE).item(0);
				if (nodeReleaseFile != null && nodeReleaseFile.getNodeType() == Node.ELEMENT_NODE) {
					Element eReleaseFile = (Element) nodeReleaseFile;
					NodeList listReleaseFile = eReleaseFile.getChildNodes();
					if (listReleaseFile.getLength() > 0) {
						firmware.setRelease(listReleaseFile.item(0).getNodeValue());
					}
				}

				Node nodeReleaseMd5 = eFirmware.getElementsByTagName(Firmware.RELEASE_MD5).item(0);
				if (nodeReleaseMd5 != null && nodeReleaseMd5.getNodeType() == Node.ELEMENT_NODE) {
					Element eReleaseMd5 = (Element) nodeReleaseMd5;
					NodeList listReleaseMd5 = eReleaseMd5.getChildNodes();
					if (listReleaseMd5.getLength() > 0) {
						firmware.setReleaseMd5(listReleaseMd5.item(0).getNodeValue());
					}
				}

				Node nodePatch = eFirmware.getElementsByTagName(Firmware.PATCH_FILE).item(0);
				if (nodePatch != null && nodePatch.getNodeType() == Node.ELEMENT_NODE) {
					Element ePatch = (Element) nodePatch;
					NodeList listPatch = ePatch.getChildNodes();
					if (listPatch.getLength() > 0) {
						firmware.setPatch(listPatch.item(0).getNodeValue());
					}
				}

				Node nodePatchMd5 = eFirmware.getElementsByTagName(Firmware.PATCH_MD5).item(0);
				if (nodePatchMd5 != null && nodePatchMd5.getNodeType() == Node.ELEMENT_NODE) {
					Element ePatchMd5 = (Element) nodePatchMd5;
					NodeList listPatchMd5 = ePatchMd5.getChildNodes();
					if (listPatchMd5.getLength() > 0) {
						firmware.setPatchMd5(listPatchMd5.item(0).getNodeValue());
					}
				}

				// Parse CDefines for firmware
				Node nodeCDefines = eFirmware.getElementsByTagName(Firmware.CDEFINES).item(0);
				// Only the first CDefines descendant is used. Because the search is by descendant,
				// a CDefines block nested inside another child of the firmware would also be
				// found.
				if (nodeCDefines != null && nodeCDefines.getNodeType() == Node.ELEMENT_NODE) {
					parseCDefines(firmware, nodeCDefines);
				}
			}
		}
		return firmware;
	}

	/**
	 * Shared by families, MCUs, boards, cores and firmwares through ICDefined. Each define element
	 * at any depth under the node adds one CDefine built from its first child node's value.
	 */
	private void parseCDefines(ICDefined cdefinedPart, Node nodeCDefines) {
		Element eCDefines = (Element) nodeCDefines;
		NodeList listCDefines = eCDefines.getElementsByTagName(CDefine.ELEMENT_NAME);
		for (int i = 0; i < listCDefines.getLength(); i++) {
			Node nodeCDefine = listCDefines.item(i);
			// The cast holds because getElementsByTagName returns only Element nodes.
			Element eCDefine = (Element) nodeCDefine;
			NodeList listCDefine = eCDefine.getChildNodes();
			// An empty define element has no child nodes and is skipped; a define whose first
			// child is a comment is passed that comment's text.
			if (listCDefine.getLength() > 0) {
				CDefine cdef = new CDefine(listCDefine.item(0).getNodeValue());
				cdefinedPart.getListCDefines().add(cdef);
			}
		}
	}
}
