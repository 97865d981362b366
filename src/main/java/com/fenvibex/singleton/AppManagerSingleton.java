/*
 * Holds one process-wide AppManager, created lazily on first request. Two teardown calls exist: a
 * full one that stops timers, closes the socket, releases sounds and forgets the instance, and a
 * connection-only one that leaves everything else in place.
 */
package com.fenvibex.singleton;

import android.util.Log;

import com.fenvibex.networking.AppManager;

import java.io.IOException;
import java.net.SocketException;

public class AppManagerSingleton {

    static AppManager newAppManager = null;
    
    /**
     * Later calls return the same instance until destroyAppManager clears it, after which a fresh
     * AppManager is built.
     */
    public static AppManager getAppManager(){
        if(newAppManager == null){
            newAppManager = new AppManager();
        }
        return newAppManager;
    }
    
    /**
     * Expects an instance to exist. Timers are cancelled and purged before the socket closes.
     * Setting the field to null last makes the next getAppManager start clean.
     */
    public static void destroyAppManager(){
    	//cancel connection timer task
    	if (newAppManager.connTimer!=null){
    		newAppManager.connTimer.cancel();
    		newAppManager.connTimer.purge();
    		newAppManager.connTimer= null;
    	}
    	
    	//cancel timer task
    	if (newAppManager.timer!=null){
    		newAppManager.timer.cancel();
    		newAppManager.timer.purge();
    		newAppManager.timer = null;
    	}
    	
    	//close socket
    	try {
    		if(newAppManager.conn != null && newAppManager.conn.socket != null){
    			newAppManager.conn.socket.close();
    			newAppManager.conn.socket = null;
    		}
    	} catch (SocketException se) {
    		Log.e("SE :", "SocketException---", se);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
		
    	//release sound pool resources
    	
    	if(newAppManager.soundPool!= null)
    		newAppManager.soundPool.release();
    	//cancel connection task
    	
    	if(newAppManager.conn != null)
    		newAppManager.conn.cancel(true);
    	
    	newAppManager.conn = null;
    	
    	newAppManager = null;
    }
    
    /**
     * Closes the socket and cancels the connection task, but keeps the manager, its timers and its
     * sound pool. Both conn and its socket must be non-null on entry.
     */
    public static void destroyAppManagerConnection(){
    	
    	try {
			newAppManager.conn.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	newAppManager.conn.cancel(true);
    	
    	newAppManager.conn = null;
		
		
    }
}
