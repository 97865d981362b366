/*
 * Receiver that JabberFilter calls with the packets parsed from each buffered batch of XML.
 */
package com.fenvibex.networking;

import com.fenvibex.packets.Packet;

import java.util.ArrayList;

public interface IJabberFilter {
	
	public void OnDataArrived(  ArrayList<Packet> messages);

}
