package stubserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** Writes the legacy API's XML answers and reads the XML files the app uploads. */
final class Xml {
	private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

	Xml open(String name) {
		sb.append('<').append(name).append('>');
		return this;
	}

	Xml close(String name) {
		sb.append("</").append(name).append('>');
		return this;
	}

	Xml el(String name, Object value) {
		return open(name).text(value).close(name);
	}

	Xml option(String name, String value) {
		sb.append("<optionValue name=\"").append(esc(name).replace("\"", "&quot;")).append("\">");
		return text(value).close("optionValue");
	}

	private Xml text(Object value) {
		sb.append(esc(value == null ? "" : value.toString()));
		return this;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	// ------------------------------------------------------------------ reading uploads

	static Element parse(byte[] data) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(false);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		return doc.getDocumentElement();
	}

	/** Direct child elements with the name. */
	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
					list.add((Element) n);
				}
			}
		}
		return list;
	}

	static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Text of the first direct child with the name, or null. */
	static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent();
	}

	/** The simple child elements of an element as name → text (e.g. the fields of a <task>). */
	static Map<String, String> fields(Element parent) {
		Map<String, String> map = new LinkedHashMap<>();
		for (Element e : children(parent, null)) {
			map.putIfAbsent(e.getTagName(), e.getTextContent());
		}
		return map;
	}

	/** First descendant with the name anywhere below the element, or null. */
	static Element find(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		org.w3c.dom.NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}
}
