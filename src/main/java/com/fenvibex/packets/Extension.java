/*
 * Packet subclass that stores an XML namespace in XmlNs and never generates an id.
 */
package com.fenvibex.packets;

public class Extension extends Packet {

	public String XmlNs = "";
	
	public Extension(String _name , String _namespace) {
		super(_name,false);
		XmlNs = _namespace;
		
	}

	

}
