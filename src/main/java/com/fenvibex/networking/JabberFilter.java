/*
 * Buffers incoming text chunks until together they parse as XML, then passes the parsed packets to
 * delegateJabberFilter and starts a new buffer.
 */
package com.fenvibex.networking;

import android.util.Log;

import com.fenvibex.packets.Packet;

import java.util.ArrayList;

public class JabberFilter {
	
	JabberGate JabberIO = new JabberGate();	
	
	public IJabberFilter delegateJabberFilter;
	
	/**
	 * Holds text not yet accepted by JabberGate across calls; it is replaced, not cleared, once a
	 * parse succeeds.
	 */
	StringBuilder CONNTENT = new StringBuilder();
	
	Object KEY = new Object();

	public void Process(String rawXml) {
		
		try{
			// Serializes callers so an append and the buffer reset cannot interleave.
			synchronized (KEY){
			
				String s = new String( rawXml );
				
				CONNTENT.append(s);
				
				ArrayList<Packet> messages = new ArrayList<Packet>();
				
				// Example: a chunk with only an opening iq tag fails to parse and stays buffered;
				// when the closing tag arrives the joined text parses and is dispatched.
				if( JabberIO.Process(CONNTENT.toString(), messages) == true )
				{
					CONNTENT = new StringBuilder(); 
					
					if(null != messages){
						delegateJabberFilter.OnDataArrived(messages);
					}
				} 
			}
		} catch (Exception e) {
			
			Log.i("Error u Jabber filter: ", e.getMessage());
			
		}
	}

}
