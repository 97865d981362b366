/*
 * Generic tree node for XML stanzas: each Packet has a name, an optional id, attribute text, inner
 * text, child Packets and optionally a raw DOM element. CreatePacket builds such a tree
 * recursively from a DOM Node, choosing IQ for iq elements, Query for query elements and a plain
 * Packet otherwise, and GetInnerPacket and GetInnerText let callers walk the result.
 */
package com.fenvibex.packets;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Packet 
{

	private String Name = "";

	/**
	 * Stays null until AddInnerPacket or CreatePacket creates the list, and GetInnerPacket
	 * iterates it without a null check.
	 */
	public ArrayList<Packet> InnerPackets = null;
	
	protected String InnerText = null;
	
	/**
	 * Kept as pre-rendered text; each attribute appends a leading space and name="value".
	 */
	protected String InnerAttributes = "";
	
	public Element InnerNode = null;
	
	private boolean IdNeeded = true; 

	/**
	 * Shared by all packets for the random part of generated ids.
	 */
	private static Random r = new Random();

	public String Id;

	public Packet(String _name, boolean _idNeeded) 
	{
		this.Name = _name;
		IdNeeded = _idNeeded; 

		// Subclasses such as Extension pass false and keep a null Id.
		if(IdNeeded)
		{
			Id  = GenerateID();	
		}
	}
	


	public static Packet CreatePacket(Node node) 
	{
		String To =null;
		String From= null;
		String Type= null;
		String XmlNs= null;
		String ID = null;
		
		try
		{
			// A missing attribute makes getNamedItem return null, so the call throws and the value
			// stays null; each read has its own try so one missing attribute does not skip the
			// rest.
			To= node.getAttributes().getNamedItem("to").getNodeValue();
		}
		catch(Exception e)
		{
		}
		try
		{
			From= node.getAttributes().getNamedItem("from").getNodeValue();
		}
		catch(Exception e)
		{
		}
		try
		{
			Type = node.getAttributes().getNamedItem("type").getNodeValue();
		}
		catch(Exception e)
		{
		}
		try
		{
			XmlNs = node.getAttributes().getNamedItem("xmlns").getNodeValue();
		
		}
		catch(Exception e)
		{
		}
		try
		{
			ID = node.getAttributes().getNamedItem("id").getNodeValue();
		
		}
		catch(Exception e)
		{
		}
		
		Packet input = null;
		
		if ((node.getNodeName().toLowerCase()).equalsIgnoreCase(IQ.NAME)) {
			
			input = new IQ(To,From,Type);
			
		} 
		
		else if ((node.getNodeName().toLowerCase()).equalsIgnoreCase(Query.NAMEQUERY)) {
			input = new Query(XmlNs);
			
		}
		
		else 
		{
			// Only generic packets keep their raw attributes; IQ and Query keep just the values
			// their constructors take.
			input = new Packet(node.getNodeName(),false);
			
			if(node.getAttributes()!=null)
			{
				input.AddRawAttributes(node.getAttributes());
			}
			
		}
		
		// A parsed id overrides the one IQ's constructor generated.
		if(ID!=null)
			input.Id = ID;
		
		// Always set to a fresh list, so packets built here never have null InnerPackets.
		input.InnerPackets = new ArrayList<Packet>();
		
		NodeList nodeList = node.getChildNodes();
		
		for (int i = 0; i < nodeList.getLength(); i++) 
		{
			// With several text children only the last one's encoded text is kept; every other
			// child node, element or not, becomes a child Packet.
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("#text"))
			{
				input.InnerText = XmlUtil.EncodeXml(nodeList.item(i).getNodeValue());
			}
			else 
			{
				Packet p = Packet.CreatePacket(nodeList.item(i));
				input.InnerPackets.add(p);
			}
			
		}
		
		return input;
		
	}
	
	public void AddRawAttributes(NamedNodeMap att) {
		
		for (int i = 0; i < att.getLength(); i++) 
		{
			// Example: attributes a=1 and b=2 added to an empty string give ' a="1" b="2"'.
			InnerAttributes = InnerAttributes + " " + att.item(i).getNodeName() + "=\"" + att.item(i).getNodeValue() + "\"" ;			
		}
	}
	
	public void AddInnerPacket(Packet _inner) 
	{
		
		if (InnerPackets == null) 
		{
			InnerPackets = new ArrayList<Packet>();
		}

		InnerPackets.add(_inner);
	}

	public void AddInnerText(String inText) {
		InnerText = inText;
	}
	
	public void AddInnerNode(Element inNode)
	{
		InnerNode = inNode;
	}

	public void AddAttributes(String name, String value) 
	{
		InnerAttributes = InnerAttributes + " " + name + "=\"" + value +"\"";
	}

	public String GetInnerText() {
		return InnerText;
	}

	public Packet GetInnerPacket(String name) 
	{
		Packet p = null; 
		// Returns the first child whose name matches ignoring case, or null if none matches.
		name = name.toLowerCase();
		for (int i = 0; i < InnerPackets.size(); i++) {
			
			if(InnerPackets.get(i).Name.equalsIgnoreCase(name))
			{
				p = InnerPackets.get(i);
				break;
			}
		}
		
		return p;
	}
	
	public Element GetInnerNode()
	{
		return InnerNode;
	}

	public String GetName() {
		return Name;
	}

	public String GenerateID() {
		int n = r.nextInt(1000);
		Date d = new Date();

		// The id is the name's first two characters plus the sum of minute, second and a random
		// value below 1000, e.g. name "iq", minute 5, second 30, n 417 gives "iq452"; names
		// shorter than two characters throw, and separate packets can get equal ids.
		return ((Name.substring(0, 2)) + (d.getMinutes() + d.getSeconds() + n));

	}

}
