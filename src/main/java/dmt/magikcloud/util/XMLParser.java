package dmt.magikcloud.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the folder listing that the server sends for ACTIONTYPE 20, for example
 * <LIST><FOLDER>/Holiday</FOLDER><FILE><ID>7</ID><NAME>sea.jpg</NAME><PIC>/smallpic/7</PIC></FILE></LIST>.
 */
public class XMLParser {

	/**
	 * Groups the root's child elements by upper-case tag name, each key holding an ArrayList in
	 * document order. An element with only text adds its String (FOLDER gives "/Holiday"); an
	 * element with child elements adds the String[] of their texts in order (FILE gives
	 * {"7", "sea.jpg", "/smallpic/7"}).
	 */
	public static Hashtable<String, Object> parse(byte[] data) throws Exception {
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(data)).getDocumentElement();

		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			String key = node.getNodeName().toUpperCase();
			ArrayList list = (ArrayList) hash.get(key);
			if (list == null) {
				list = new ArrayList();
				hash.put(key, list);
			}

			ArrayList<String> fields = new ArrayList<String>();
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE)
					fields.add(child.getTextContent());
			}

			if (fields.isEmpty())
				list.add(node.getTextContent());
			else
				list.add(fields.toArray(new String[fields.size()]));
		}

		return hash;
	}
}
