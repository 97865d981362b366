/*
 * Listener that Connection's run calls with connectionAttemptFailed when opening or using its
 * socket fails.
 */
package com.fenvibex.networking;

public interface IConnection {

	public void connectionAttemptFailed();
	
	public void connectionTerminated(Connection connection);
	
}
