/*
 * Models an iq stanza with to, from and type attributes, and serializes it together with its first
 * inner Query to the XML text that Connection sends.
 */
package com.fenvibex.packets;

public class IQ extends Packet
{
	public static final String NAME = "iq";
	
	public String To = "";
	public String From = "";
	public String Type = "";
	
	public static final String IQ_TYPE_ERROR = "error";
	public static final String IQ_TYPE_SET = "set";
	public static final String IQ_TYPE_GET = "get";
	public static final String IQ_TYPE_RESULT = "result";
	
	
	public IQ(String _To,String _From,String _Type) 
	{
		// Passing true makes the Packet constructor generate an Id, though ToXML does not write
		// it.
		super(NAME, true);
		To = _To;
		From = _From;
		Type = _Type;
	}

	public  String ToXML()
	{

		// Example: To null, From "a", Type "get" and no inner packets give <iq from="a"
		// type="get"></iq>.
		StringBuilder ret = new StringBuilder("<");
		ret.append(NAME);
		ret.append(" ");

		// A null attribute is left out, but an empty string is still written, so To "" gives
		// to="".
		if (To != null)
		{
			ret.append("to").append("=\"").append(To).append("\" ");
		}

		if (From != null)
		{
			ret.append("from").append("=\"").append(From).append("\" ");

		}
		
		if (Type != null)
		{
			ret.append("type").append("=\"").append(Type).append("\"");
			
		}
		ret.append(">");

		// only the first inner packet is written, as a query
		if(InnerPackets != null)
			ret.append(((Query) InnerPackets.get(0)).ToXML()) ;
		ret.append("</iq>");

		return ret.toString();
	}
	


}
