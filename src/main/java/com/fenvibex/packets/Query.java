/*
 * Models the query child of an iq stanza: a Query is an Extension named query whose namespace
 * carries the kind of request or reply, and ToXML renders it as a query element with an xmlns
 * attribute and any inner text. IQ.ToXML embeds the first inner Query through this method, and
 * JabberGate builds a Query from the xmlns of each received query element.
 */
package com.fenvibex.packets;

public class Query extends Extension
{
	public static final String NAMEQUERY = "query";
	
	/**
	 * Namespace values for the xmlns attribute; NS_AUTH equals the namespace of the auth request
	 * Connection.run sends. Unlike NAMEQUERY these fields are not final, so an assignment anywhere
	 * in the program changes the value every later reader sees.
	 */
	public static String NS_AUTH = "jabber:iq:auth";
	
	public static String NS_REG	= "jabber:iq:reg";
	
	public static String NS_PLAYER_PROFILE = "jabber:iq:playerprofile";
	
	public static String NS_CHECK = "jabber:iq:check"; 
	
	public static String NS_DISCONNECT = "jabber:iq:disconnect";
	
	public static String NS_CHANGE = "jabber:iq:change";

	public static String NS_UPDATE = "jabber:iq:update";

	public static String NS_UPGRADE = "jabber:iq:upgrade";
	
	public static String NS_GET_GAMES = "jabber:iq:getgames";

	public static String NS_GET_FILTERED_GAMES = "jabber:iq:getfilteredgames";

	public static String NS_GET_GAME_PROFILES = "jabber:iq:getgameprofiles";

	public static String NS_GET_PLAYERS_TO_INVITE = "jabber:iq:getplayerstoinvite";
	
	public static String NS_PREPARE_GAME = "jabber:iq:preparegames";
	
	public static String NS_START_GAME = "jabber:iq:startgame";
	
	public static String NS_JOIN_GAME = "jabber:iq:joingame";
	
	public static String NS_UNJOIN_GAME = "jabber:iq:unjoingame";

	public static String NS_PLAY_GAME = "jabber:iq:playgame";
	
	public static String NS_END_OF_GAME = "jabber:iq:endofgame";
	
	public static String NS_END_OF_ROUND = "jabber:iq:endofround";

	public static String NS_SET_NEW_LETTER_VOTE = "jabber:iq:setnewletter";
	
	public static String NS_END_OF_CHALLENGING = "jabber:iq:endofchallenging";
	
	public static String NS_END_OF_VOTING = "jabber:iq:endofvoting";
	
	public static String NS_SET_RESOLVE = "jabber:iq:setresolve";
	
	public static String NS_SET_RATE = "jabber:iq:setrate";
	
	public static String NS_PUBLISH_GAME = "jabber:iq:publishgame";
	
	public static String NS_INVITE_PLAYER = "jabber:iq:inviteplayer";
	
	public static String NS_SEND_INVITE = "jabber:iq:sendinvite";
	
	public static String NS_INVITE_REPORT = "jabber:iq:invitereport";
	
	public static String NS_CHECK_FRIEND_ONLINE = "jabber:iq:friendonline";
	
	public static String NS_NEWS = "jabber:iq:getnews";
	
	public static String NS_SET_FINISH_ROUND = "jabber:iq:setfinishround";
	
	public static String NS_SET_NEXT_ROUND = "jabber:iq:setnextround";
	
	public static String NS_GET_CHALLENGE_ANSWERS = "jabber:iq:getchallengeanswers";
	
	public static String NS_PROMO_CODE = "jabber:iq:promocode";	

	public static String NS_GET_CATEGORIES = "jabber:iq:getcategories";

	public static String NS_GET_LANGUAGES = "jabber:iq:getlanguages";
	
	public static String NS_SET_CHAT_MESSAGE = "jabber:iq:setchatmessage";
	
	public static String NS_END_OF_GAME_STATISTICS = "jabber:iq:endofgamestatistics";
	
	public static String NS_SET_CREATOR = "jabber:iq:setcreator";
	
	public static String NS_ANSWER_COUNT = "jabber:iq:setanswcount";
	
	public static String NS_TEST_CONNECTION = "jabber:iq:testconn";

	public static String NS_SET_UNPAUSE = "jabber:iq:setunpause";
	
	public static String NS_SET_TERMINATED = "jabber:iq:setterminated";
	
	public static String NS_SET_RESUME = "jabber:iq:setresume";
	
	public static String NS_SET_EXTEND = "jabber:iq:setextend";
	
	public static String NS_SET_PURCHASE = "jabber:iq:setpurchase";
	
	public static String NS_SET_NO_SERVER = "jabber:iq:noserver";
	
	public static String NS_GET_SERVERS = "jabber:iq:getservers";
	
	public static String NS_GET_SERVER_BY_USERNAME = "jabber:iq:getserverbyusername";
	
	public static String NS_GET_SERVERS_BY_LANGUAGE = "jabber:iq:getserversbylanguage"; 
	
	public static String NS_INVITE_ON_OTHER_SERVER = "jabber:iq:inviteonotherserver";
	
	public static String NS_SET_REPORT_ABUSE = "jabber:iq:reportabuse";
	
	public static String NS_GET_FRIENDS = "jabber:iq:getfriends";
	
	public static String NS_SET_ADD_FRIEND = "jabber:iq:addfriend";
	
	public static String NS_SET_DELETE_FRIEND = "jabber:iq:deletefriend";
	
	public static String NS_GET_FORGET_PASSWORD = "jabber:iq:forgetpassword";
	
	public static String NS_SET_CHANGE_PASSWORD = "jabber:iq:changepassword";

	public static String NS_SET_CHANGE_EMAIL = "jabber:iq:changemail";
	
	public static String NS_CHECK_IF_IN_GAME = "jabber:iq:checkifingame";
	
	
	
	/**
	 * Extension sets the name to query and stores NameSpace in XmlNs; since Extension passes
	 * false, no id is generated.
	 */
	public Query(String NameSpace) 
	{
		super(NAMEQUERY, NameSpace);	
	}

	public String ToXML()
	{
		// Example: new Query("jabber:iq:auth") with no inner text renders as <query
		// xmlns="jabber:iq:auth"></query>.
		StringBuilder ret = new StringBuilder( "<");

		ret.append(NAMEQUERY);
		ret.append(" ");

		// A null namespace leaves out the attribute but keeps the space, giving <query ></query>.
		if (XmlNs != null) 
		{
			ret.append("xmlns").append("=\"").append(XmlNs).append("\"");
		}
		ret.append(">");
		
		// InnerText is appended unchanged by this method; InnerNode and InnerPackets are never
		// written.
		if(InnerText != null)
		{
			ret.append(InnerText);
		}
		
		ret.append("</query>");
		
		return ret.toString();
	}
	
}
