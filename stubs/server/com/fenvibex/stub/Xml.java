/*
 * Part of the stand-in for FenviBex's game servers, which can't be had here (see StandIn).
 * XML helpers: escaping values, building <iq> packets, parsing one client packet.
 */
package com.fenvibex.stub;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class Xml {

	/** Escapes a value once, for an attribute or text content. */
	public static String esc(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** One attribute with a leading space: {@code  name="value"}. */
	public static String attr(String name, Object value) {
		return " " + name + "=\"" + esc(String.valueOf(value)) + "\"";
	}

	/** A whole packet, compact; an empty inner gives a self-closing query. */
	public static String iq(String type, String xmlns, String inner) {
		String query = inner == null || inner.isEmpty()
				? "<query xmlns=\"" + xmlns + "\"/>"
				: "<query xmlns=\"" + xmlns + "\">" + inner + "</query>";
		return "<iq type=\"" + type + "\">" + query + "</iq>";
	}

	/** Parses one packet text ({@code <iq>...</iq>}); throws on malformed XML. */
	public static Element parse(String text) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler()); // report by exception only, print nothing
		return builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
	}

	/** The first child element of a node, or null. */
	public static Element firstElement(Node node) {
		if (node == null) {
			return null;
		}
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The child elements of a node (none for null). */
	public static List<Element> children(Node node) {
		List<Element> list = new ArrayList<>();
		if (node != null) {
			for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					list.add((Element) n);
				}
			}
		}
		return list;
	}

	/** An integer attribute, or the default when it is missing or not a number. */
	public static int intAttr(Element e, String name, int def) {
		if (e == null) {
			return def;
		}
		try {
			return Integer.parseInt(e.getAttribute(name).trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}
}
