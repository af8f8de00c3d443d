/*
 * Writes a copy of the held board as a standalone XML board definition file, either into a project
 * folder or into the plugin's custom-board folder, which then registers it as a supported board.
 * Both public entry points go through addCustomBoardTo, which checks the target folder, copies the
 * board and hands it to createCustomBoard. That method builds the DOM and skips writing when a
 * file with the same name already describes the same board. Otherwise it serializes the DOM with a
 * placeholder DOCTYPE and rewrites that line as an inline DTD.
 */
package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.parser.TargetsParser;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings("nls")
public class CustomBoardGenerator {

	/**
	 * Placeholder system identifier written by the Transformer; the output line that contains it
	 * is later replaced by the inline DTD.
	 */
	private final static String GEN_MARKER = "GEN_MARKER";
	/**
	 * Source board; it is never written directly, because addCustomBoardTo passes a copy to
	 * createCustomBoard.
	 */
	private Board board;
	/**
	 * Usage the written board must comply with; createCustomBoard returns null when the board is
	 * not compliant with it.
	 */
	private MCUIdeProjectTargetPartsManager.BoardUsageType targetedConfigurationType;

	// Intern use only
	@SuppressWarnings("unused")
	private CustomBoardGenerator() {}
	
	/**
	 * Both values are stored as given and only read when one of the add methods runs.
	 */
	public CustomBoardGenerator(Board board, 
			MCUIdeProjectTargetPartsManager.BoardUsageType targetedConfigurationType) {
		this.board = board;
		this.targetedConfigurationType = targetedConfigurationType;
	}
	
	
	/**
	 * @return the new Board written in the project location, null otherwise
	 */
	public Board addCustomBoardToProject(IProject project) {
		
		// The project's filesystem location is used as the folder, so the file lands at the
		// project root as "<board name>.xml".
		Board newBoard = addCustomBoardTo(project.getLocation().toOSString());
		try {
			// Refreshes the workspace so it sees the new file; a refresh failure is ignored and
			// the board is still returned.
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e) {}
		return newBoard;
	}
	
	/**
	 * @return the new Board, added to the MCUIdeResources' list of supported Boards
	 * by the MCUIdeResources#addBoardToSupportedBoardSet() method, null otherwise
	 */
	public Board addCustomBoardToDb() {
	
		Board newBoard = addCustomBoardTo(MCUIdePlugin.getCustomBoardLocation());
		
		if (newBoard != null) {
			// Registration happens only on success, so a null result leaves the supported set
			// unchanged.
			MCUIdeResources.getInstance().addBoardToSupportedBoardSet(newBoard);
		}
			
		return newBoard;
	}
		
	/**
	 * @param boardDefinitionFileParentLocation
	 * @return the new Board if success, null otherwise
	 */
	private Board addCustomBoardTo(String boardDefinitionFileParentLocation) {
		
		/* We cannot add the generic board to a project or a DB */
		if (board.isGeneric())
			return null;

		/* Sanity check (defensive programming) */
		if (boardDefinitionFileParentLocation == null) {
			return null;
		}
		// The target must already exist and be a directory; a missing folder or a plain file
		// yields null, so nothing is created here.
		File f = new File(boardDefinitionFileParentLocation);
		if (!f.exists()) {
			return null;
		}
		if (!f.isDirectory()) {
			return null;
		}
		
		/* Board can be specialized => returns a copy of it */
		Board boardCopy = new Board(this.board);
		
		// Returns null for an incompliant board or a write error, and otherwise the copy itself
		// rather than this.board.
		Board newBoard = createCustomBoard(boardCopy, boardDefinitionFileParentLocation);

		return newBoard;
	}
	
	/**
	 * Order-insensitive, case-insensitive match of id, name and MCU id, then set checks. For debug
	 * devices, equal size plus containment means the sets are equal. For interfaces, the read set
	 * only has to contain every interface to be written, e.g. read {A, B} against written {A}
	 * passes.
	 */
	private boolean compareXMLBoard(Board boardRead, Board boardtoWrite) {
		if (!boardRead.getId().equalsIgnoreCase(boardtoWrite.getId()))
			return false;
		if (!boardRead.getName().equalsIgnoreCase(boardtoWrite.getName()))
			return false;
		if (!boardRead.getMcuId().equalsIgnoreCase(boardtoWrite.getMcuId()))
			return false;
		if (boardRead.getDbgDEVSet().size() != boardtoWrite.getDbgDEVSet().size())
			return false;
		// Here Equals of ITargetPart.DebugDevice is safe because XML file is parsed to
		// create the DebugDevices.
		Set<DebugDevice> dbgDEVSet = boardRead.getDbgDEVSet();
		if (!dbgDEVSet.containsAll(boardtoWrite.getDbgDEVSet()))
			return false;
		// Here Equals of ITargetPart.DebugInterface is safe because XML file is parsed
		// to create the DebugInterface.
		Set<ITargetPart.DebugInterface> dbgIFSet = boardRead.getDbgIFSet();
		if (!dbgIFSet.containsAll(boardtoWrite.getDbgIFSet()))
			return false;

		return true;
	}

	/**
	 * Parses a board file into a Board, or returns null when parsing fails before the board
	 * element is found or when there is no such element.
	 */
	private Board readCustomBoard(File customFile) {
		Board boardInFile = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// The inline DTD is kept, external entities and DTDs are not loaded
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(customFile);
			doc.getDocumentElement().normalize();

			// Only the first board element in the document is read.
			Node nodeBoard = doc.getElementsByTagName(Board.ELEMENT_NAME).item(0);
			if (nodeBoard != null && nodeBoard.getNodeType() == Node.ELEMENT_NODE) {
				Element eBoard = (Element) nodeBoard;
				String boardId = eBoard.getAttribute(Board.ELEMENT_ATTR);
				boardInFile = new Board(boardId);
				// Read Name
				Node nodeName = eBoard.getElementsByTagName(Board.NAME).item(0);
				if (nodeName != null && nodeName.getNodeType() == Node.ELEMENT_NODE) {
					Element eName = (Element) nodeName;
					NodeList listName = eName.getChildNodes();
					if (listName.getLength() > 0) {
						// The name is the value of the element's first child node, i.e. its
						// leading text; an empty element leaves the name unset.
						boardInFile.setName(listName.item(0).getNodeValue());
					}
				}
				// Read MCU_ID
				Node nodeMcuId = eBoard.getElementsByTagName(Board.MCU_ID).item(0);
				if (nodeMcuId != null && nodeMcuId.getNodeType() == Node.ELEMENT_NODE) {
					Element eMcuId = (Element) nodeMcuId;
					NodeList listMcuId = eMcuId.getChildNodes();
					if (listMcuId.getLength() > 0) {
						boardInFile.setMcuId(listMcuId.item(0).getNodeValue());
					}
						
				}
				// Read DBG_IF
				Node nodeDbgIF = eBoard.getElementsByTagName(Board.DBG_IF).item(0);
				if (nodeDbgIF != null && nodeDbgIF.getNodeType() == Node.ELEMENT_NODE) {
					Element eDbgIF = (Element) nodeDbgIF;
					NodeList listDbgIF = eDbgIF.getChildNodes();
					if (listDbgIF.getLength() > 0) {
						// Only the first interface element is read, even though createCustomBoard
						// writes one element per interface.
						boardInFile.addDbgIF(DebugInterface.fromXmlKey(listDbgIF.item(0).getNodeValue()));
					}
				}
				// Read DBG_DEV
				Node nodeDbgDEV = eBoard.getElementsByTagName(Board.DBG_DEV).item(0);
				if (nodeDbgDEV != null && nodeDbgDEV.getNodeType() == Node.ELEMENT_NODE) {
					Element eDbgDEV = (Element) nodeDbgDEV;
					NodeList listDbgDEV = eDbgDEV.getChildNodes();
					if (listDbgDEV.getLength() > 0) {
						// Likewise, only the first debug device element is turned into a device.
						boardInFile.addDbgDEV(DebugDevice.fromXmlKey(listDbgDEV.item(0).getNodeValue()));
					}
				}
			}

		} catch (ParserConfigurationException e) {
			// Errors are printed and not rethrown; if the board was already created, it is
			// returned as filled so far.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return boardInFile;
	}

	/**
	 * Builds the target element, holding one board with name, interfaces, devices and MCU id in
	 * that order, and writes it as "<board name>.xml" in the given folder. The board is returned
	 * when the file exists afterwards, or when an identical file is already there.
	 */
	private Board createCustomBoard(Board board, String boardDefinitionFileParentLocation) {

		/* Sanity checks (defensive programming) */
		if (board == null)
			return null;
		
		/* Check if the targeted usage correspond to the BoardUsageType */
		if (!board.isUsageCompliant(this.targetedConfigurationType)) {
			return null;
		}

		// xmlFilePath stays empty until the output path is known; the TransformerException handler
		// relies on that to tell a write failure from an earlier failure.
		boolean isEqual = false;
		String xmlFilePath = "";
		
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			Document newDoc = domBuilder.newDocument();
			// Standalone, so the declaration does not point to an external DTD; the DTD is inlined
			// below.
			newDoc.setXmlStandalone(true);

			Element rootElement = newDoc.createElement(TargetsParser.TARGET_DEFINITIONS);
			newDoc.appendChild(rootElement);

			Element eBoard = newDoc.createElement(Board.ELEMENT_NAME);
			eBoard.setAttribute(Board.ELEMENT_ATTR, board.getId());
			
			Element eName = newDoc.createElement(Board.NAME);
			eName.setTextContent(board.getName());
			eBoard.appendChild(eName);

			// Child order must follow the inline DTD content model: name, one or more interfaces,
			// a device, then the MCU id.
			for (DebugInterface dbgIF : board.getDbgIFSet()) {
				Element eDbgIF = newDoc.createElement(Board.DBG_IF);
				eDbgIF.setTextContent(dbgIF.getXmlKey());
				eBoard.appendChild(eDbgIF);
			}

			for (DebugDevice dbgDEV : board.getDbgDEVSet()) {
				Element eDbgDEV = newDoc.createElement(Board.DBG_DEV);
				eDbgDEV.setTextContent(dbgDEV.getXmlKey());
				eBoard.appendChild(eDbgDEV);
			}

			Element eMcuId = newDoc.createElement(Board.MCU_ID);
			eMcuId.setTextContent(board.getMcuId());

			eBoard.appendChild(eMcuId);

			rootElement.appendChild(eBoard);
			// now build XML
			TransformerFactory tranFactory = TransformerFactory.newInstance();
			// A plain identity transformer, used only to serialize the DOM to text.
			Transformer aTransformer = tranFactory.newTransformer();

			// formatting
			aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Placeholder DOCTYPE, replaced below by the inline DTD
			aTransformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, GEN_MARKER);
			// Apache-specific key for indent width; the standard INDENT property alone does not
			// set the number of spaces.
			aTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			Source src = new DOMSource(newDoc);

			// write the XML to a file and later update it to replace the DOCTYPE
			// identifier by the DTD
			// Create a new directory
			File boardDefDir = new File(boardDefinitionFileParentLocation);
			if (!boardDefDir.exists())
				boardDefDir.mkdirs();

			// The board name becomes the file name, e.g. name "MyBoard" gives "MyBoard.xml".
			File xmlFile = new File(boardDefDir, board.getName() + ".xml");
			if (xmlFile.exists()) {
				Board boardRead = readCustomBoard(xmlFile);
				// If an existing file parses to a matching board, it is kept untouched and the
				// board is returned without rewriting.
				isEqual = boardRead != null && compareXMLBoard(boardRead, board);
				if (isEqual)
					return board;
			}
			// Set just before writing, so a TransformerException after this point opens the
			// access-denied dialog.
			xmlFilePath = xmlFile.toPath().toString();
			Result dest = new StreamResult(xmlFile);
			// Write XML to file
			aTransformer.transform(src, dest);
			// Reopen XML file to add the dtd
			try {
				// Read back in UTF-8 to swap the placeholder DOCTYPE line for the inline DTD.
				List<String> lines = Files.readAllLines(xmlFile.toPath(), StandardCharsets.UTF_8);
				int pos = -1;
				// Finds the first line carrying the placeholder; if none is found, the file is
				// written back unchanged.
				for (int i = 0; i < lines.size(); i++) {
					if (lines.get(i).contains(GEN_MARKER)) {
						pos = i;
						break;
					}
				}
				if (pos >= 0) {
					// The whole DOCTYPE line is dropped, and the DTD string, which holds its own
					// newlines, is inserted at the same index.
					lines.remove(pos);
					// XML with DTD (Document Type Definition)
					lines.add(pos++,
						String.format("<!DOCTYPE %s [ \n\t<!ELEMENT %s (%s)>\n\t"
										+ "<!ELEMENT %s (%s, %s, %s, %s)>\n\t"
										+ "<!ELEMENT %s (#PCDATA)>\n\t"
										+ "<!ELEMENT %s (#PCDATA)>\n\t"
										+ "<!ELEMENT %s (#PCDATA)>\n\t"
										+ "<!ELEMENT %s (#PCDATA)>\n\t"
										+ "<!ATTLIST %s %s CDATA #REQUIRED>\n]>\n",
										TargetsParser.TARGET_DEFINITIONS,
										TargetsParser.TARGET_DEFINITIONS, Board.ELEMENT_NAME,
										Board.ELEMENT_NAME, Board.NAME, Board.DBG_IF + "+", Board.DBG_DEV, Board.MCU_ID,
										Board.NAME,
										Board.DBG_IF, 
										Board.DBG_DEV, 
										Board.MCU_ID,
										Board.ELEMENT_NAME, Board.ELEMENT_ATTR));
				}
				if (!isEqual)
					Files.write(xmlFile.toPath(), lines, StandardCharsets.UTF_8);
			} catch (IOException e) {
				// An IO error here is only logged; the existence check at the end still decides
				// the result.
				MCUIdePlugin.log(e);
			}
		} catch (ParserConfigurationException ex) {
			// The DOM could not be built, so no file was written and null is returned.
			ex.printStackTrace();
			return null;
		} catch (TransformerException ex) {
			ex.printStackTrace();
			// A failure while writing the file (xmlFilePath is set) is shown to the user, whatever
			// the platform's wording; a failure before that just returns null.
			if (!xmlFilePath.isEmpty())
				MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), UiMessages.CustomBoardGenerator_Error_Title,
						String.format(UiMessages.CustomBoardGenerator_File_Access_Denied, xmlFilePath));
			return null;
		}
		// Success is judged by the file being present on disk, using the same name-based path as
		// above.
		if ((new File(boardDefinitionFileParentLocation, board.getName() + ".xml")).exists())
			return board;
		else
			return null;
	}

}
