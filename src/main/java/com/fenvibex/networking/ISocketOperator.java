/*
 * Contract for a socket helper that listens on a port, sends a message to an address and port, and
 * issues an HTTP request.
 */
package com.fenvibex.networking;

public interface ISocketOperator {
	
	public int startListening(String ip, int port);
	
	public void stopListening();
	
	public boolean sendMessage(String strDestIP, String message, int nDestPort);
	
	public void exit();
	
	public String sendHttpRequest();

	public int getListeningPort();
	
}
