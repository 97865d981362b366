/*
 * Declares the app-level operations a manager offers its callers: authentication, sign-up, sending
 * messages, friend requests, network checks and shutdown, several returning strings whose format
 * the implementer defines.
 */
package com.fenvibex.networking;

public interface IAppManager {

	public abstract String authenticateUser(String username, String password);
	
	public abstract boolean sendMessage(String userID, String message);
	
	public String signUpUser(String usernameText, String passwordText, String email);
	
	public boolean isUserAuthenticated();

	public String getUsername();

	public void exit();

	public boolean isNetworkConnected() ;

	public void messageReceived(String msgText);

	public String addNewFriendRequest(String data);

	public String  sendFriendsReqsResponse(String data, String actionType);

	public String getLastRawFriendList();
}
