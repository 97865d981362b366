/*
 * Turns a string of zero or more sibling XML stanzas into IQ packets by wrapping it in a synthetic
 * root element and parsing it with DOM. Process returns false when the text does not parse, which
 * JabberFilter takes as a cue to keep buffering. On success it appends one IQ for each top-level
 * iq element whose first child is a query element, and returns true even if none were found.
 */
package com.fenvibex.networking;

import android.util.Log;

import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Packet;
import com.fenvibex.packets.Query;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JabberGate {

	public JabberGate() {

	}

	public Boolean Process(String xmlString, ArrayList<Packet> msgs) {
		// The wrapper lets several top-level stanzas, or none, form a single document; without it
		// a second sibling element would be a parse error.
		StringBuilder rootWithXmlString = new StringBuilder("<root>");
		rootWithXmlString.append(xmlString).append("</root>");
		Document document;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Makes the parser reject any DOCTYPE declaration; a parser that does not support
				// this feature throws, and parsing then continues without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException unsupported) {
				// parser does not know this feature
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(
					rootWithXmlString.toString()));
			document = builder.parse(is);
		} catch (SAXException e) {
			
			e.printStackTrace();
			Log.i("Greska SAXEx: ", e.toString());
			return false;
		} catch (IOException ee) {
			Log.i("Greska IOEx", xmlString.toString());
			ee.printStackTrace();
			return false;
		} catch (ParserConfigurationException eee) {
			Log.i("Greska Parser :", xmlString.toString());
			eee.printStackTrace();
			return false;
		}

		NodeList topNodes = document.getChildNodes();// cvor root
		// The synthetic root is the document's only child.
		Element rootElement=(Element)topNodes.item(0);
		NodeList childNodes = rootElement.getChildNodes();
		
		for (int i = 0; i < childNodes.getLength(); i++) {
			// Skips whitespace text and other non-element nodes between stanzas.
			if (childNodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element packetnode = (Element) childNodes.item(i);
			Element queryNode =(Element) (childNodes.item(i).getFirstChild());
			String To = null;
			String From= null;
			String Type= null;
			String XmlNs= null;
		// If the stanza has no children, queryNode is null and the xmlns read throws; To, From and
		// Type are already set by then and XmlNs stays null.
		try
			{
			
			// getAttribute returns an empty string for an absent attribute, so missing to, from or
			// type give empty strings here, not null.
			To= packetnode.getAttribute("to");
			From= packetnode.getAttribute("from");
			Type = packetnode.getAttribute("type");
			XmlNs = queryNode.getAttribute("xmlns");
			}
		catch(Exception e)
		{
			Log.e("Exception: JabberGate" , e.toString());
		}
		Query query = null;
			if (packetnode.getNodeName().equalsIgnoreCase(IQ.NAME)) {
				IQ iq = new IQ(To, From, Type);
				// Stanzas that are not iq, or whose first child is not a query element, add
				// nothing to msgs.
				if(queryNode != null && queryNode.getNodeName().equalsIgnoreCase(Query.NAMEQUERY))
				{
					query= new Query( XmlNs);
					// Keeps the query's first child as a DOM element for the consumer instead of
					// converting it into Packets.
					query.AddInnerNode((Element) queryNode.getFirstChild());
					iq.AddInnerPacket(query);
					msgs.add(iq);
				}
			}
		}

		return true;
	}

	public Boolean Process(ArrayList<Packet> inputMsgs, String content) {
		String s = "";
		for (int i = 0; i < inputMsgs.size(); i++) {
			s += inputMsgs.get(i).toString();
		}

		return true;
	}

}
