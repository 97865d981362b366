/*
 * Runs one TCP session to a fixed server on an AsyncTask background thread. doInBackground calls
 * run, which opens or reopens the socket, wraps its streams, sends an auth query, then reads
 * chunks of up to 8192 chars and hands each to jabberFilter until stopClient clears mRun or the
 * stream ends. sendMessage and sendNetworkPacket write through the PrintWriter that run creates,
 * so they do nothing before run has connected. Socket failures are reported through iConnection,
 * which should be set before the task starts.
 */
package com.fenvibex.networking;

import android.os.AsyncTask;
import android.util.Log;

import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Packet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.CharBuffer;

public class        Connection extends AsyncTask<String, Void, String>{


    public static String SERVERIP ="203.0.113.10";


    public static final int SERVERPORT = 5222;
	
	/**
	 * Written by stopClient on another thread and read by the read loop, hence volatile; the loop
	 * only sees a false value after its current blocking read returns.
	 */
	private volatile boolean mRun = false;
	
	public Socket socket;
	

	
	PrintWriter out;
	BufferedReader in;
	
	private String serverMessage;
	

	
	int buffLangth = 0;
	
	InetAddress serverAddr;
	
	CharBuffer charBuffer;
	
	SocketAddress socketaddr;
	
	public IConnection iConnection;
	
	public JabberFilter jabberFilter;
	
	public Connection(){
		try {
			// jabberFilter is created only if this lookup succeeds, because the exception skips
			// the remaining lines.
			serverAddr = InetAddress.getByName(SERVERIP);
			socketaddr = new InetSocketAddress(serverAddr, SERVERPORT);
			jabberFilter = new JabberFilter();
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
    public  void sendMessage(String message){
    	  // checkError flushes and reports whether any earlier write failed; the error flag stays
    	  // set, so after one failure every later message is dropped without notice.
    	  if (out != null && !out.checkError()) {
              out.println(message);
              out.flush();
          }
    }
    
    public void sendNetworkPacket(Packet packet) {
    	
    	// The cast means only IQ packets can be sent; any other Packet throws ClassCastException
    	// here.
    	String toXml = ((IQ)packet).ToXML();
		sendMessage(toXml);
		
	}


    
    public void stopClient(){
        // Only clears the flag; the socket stays open until run's finally block closes it after
        // the pending read returns.
        mRun = false;
    }
      	
	public void run() {
		this.mRun = true;
		
		try {
			
			//create a socket to make the connection with the server
			
			if(socket ==null )
			{
				socket = new Socket(SERVERIP, SERVERPORT);
				socket.setKeepAlive(true);
					
			}
			else if(socket.isClosed())
			{       
				// A closed socket cannot be reconnected, so a new one replaces it.
				socket.close();
				socket = new Socket(SERVERIP, SERVERPORT);
				socket.setKeepAlive(true);
			}
			
			try {
			if(socket.isConnected()){
				
				//send the message to the server
				out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),true);
				//receive the message which the server sends back
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
								
				// Sent before the read loop starts, as the session's first request.
				sendMessage("<iq type='get' to='www.server.example' id='auth1'><query xmlns='jabber:iq:auth'/></iq>");
				StringWriter sw = new StringWriter();
				
				//in this while the client listens for the messages sent by the server
				CharBuffer cb = CharBuffer.allocate(8192);
				int charsRead = 0;
				// read returns -1 only at end of stream; a chunk may hold part of a stanza or
				// several stanzas, and JabberFilter joins chunks until they parse.
				while (mRun && (charsRead = in.read(cb)) != -1) {			
					
					sw.write(cb.array(),0,charsRead);
					serverMessage = sw.toString();
					// A fresh StringWriter per chunk keeps serverMessage to this chunk's text
					// only; cb.clear resets the position so the next read fills from index 0,
					// which matches the offset 0 used with cb.array().
					sw = new StringWriter();
					cb.clear();
					jabberFilter.Process(serverMessage);
					
				}
			}
							} catch (SocketException e) {
								Log.e("SE :", "SocketException---", e);
								try{
									 iConnection.connectionAttemptFailed();
								} catch (Exception r) {
									Log.e("Reconect :", "C---", r);
								}
							} catch (IOException e) {
								Log.e("IO :", "C---", e);
							} catch (Exception e) {
								Log.e("TCP", "S: Error", e);
							} finally {
					 // Runs on every exit from the inner try, including after stopClient, so the
					 // next run finds a closed socket and takes the reopen branch.
					 socket.close();
				}										
		} catch (UnknownHostException e) {
			Log.e("TCP", "EHE---", e);
		}
		
		catch (IOException e) {
			Log.e("IO :", "C---", e);
			iConnection.connectionAttemptFailed();
		}
		catch (Exception  e) {
			Log.e("Exc :", "E---", e);
		}
		
	}
	
	@Override
	protected String doInBackground(String... paramas) {
		try{	
			run();
		} catch (Exception  e) {
			Log.e("Exc :", "E---", e);
		}
		return null;
}
}
