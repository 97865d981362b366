/*
 * Holds a player's account data and local settings, writes part of it as a player element, and
 * reads id, username, late-join flag, e-mail and coins back from an element. The two directions
 * use different attribute names: ToXML writes Username and EMail, while FromXml reads un and mail.
 * ToXML also adds the static Connection.SERVERIP.
 */
package com.fenvibex.entity;

import android.util.Log;

import com.fenvibex.networking.Connection;
import com.fenvibex.packets.XmlUtil;

import org.w3c.dom.Element;

public class Player {

	public int PlayerId;

	public String Username;

	public String Password;

	public String EMail;
	
	public int Gender;

	public int SearchEngine;

	public int AutomaticLogin;

	public int UserType;

	public int IsLateJoiner;

	public int GamesLeft;

	public PlayerProfile Profile;

	public int IsOnAutoPause;

	public int ColorIndex;
	
	public int NumOfCoins;
	
	public int Points;
	
	public String ParentCode;
	
	public String Code;
	
	public int downloadA;
	
	public int displayA;

	/**
	 * Leaves Gender, Points, ParentCode, Code, downloadA and displayA at their defaults, so
	 * ParentCode is null after this constructor.
	 */
	public Player(int playerId, String username, String password, String eMail,
			int searchEngine, int automaticLogin, int userType,
			int isLateJoiner, int gamesLeft, PlayerProfile profile,
			int isOnAutoPause, int colorIndex, int numOfCoins) {
		super();
		this.PlayerId = playerId;
		this.Username = username;
		this.Password = password;
		this.EMail = eMail;
		this.SearchEngine = searchEngine;
		this.AutomaticLogin = automaticLogin;
		this.UserType = userType;
		this.IsLateJoiner = isLateJoiner;
		this.GamesLeft = gamesLeft;
		this.Profile = profile;
		this.IsOnAutoPause = isOnAutoPause;
		this.ColorIndex = colorIndex;
		this.NumOfCoins = numOfCoins;
	}

	public Player() {

	}

	/**
	 * The only constructor here that sets ParentCode, which ToXML needs.
	 */
	public Player(String username, String password, String email, int engine,
			int autoLogin, int coins) {
		super();
		this.Username = username;
		this.Password = password;
		this.EMail = email;
		this.SearchEngine = engine;
		this.AutomaticLogin = autoLogin;
		this.NumOfCoins = coins;
		this.downloadA = 0;
		this.displayA = 0;
		// ParentCode starts empty; ToXML writes it as it stands (already encoded by the caller).
		this.ParentCode = "";
	}

	/**
	 * Username, Password and EMail are written only when non-null. SearchEngine, UserType,
	 * NumOfCoins, ServerIP and ParentCode are always written, so ParentCode and
	 * Connection.SERVERIP must be non-null, since String.concat throws on a null argument.
	 * PlayerId, Gender and AutomaticLogin are not written. E.g. username u1, no password or
	 * e-mail, SearchEngine 0, UserType 1, 5 coins gives Username="u1" SearchEngine="0"
	 * UserType="1" NumOfCoins="5" ServerIP="…" ParentCode="".
	 */
	public String ToXML() {
		String ret = "<player ";

		if (Username != null)
			ret = ret.concat("Username=\"")
					.concat(XmlUtil.EncodeXml(Username)).concat("\" ");
		
		// The password is XML-encoded twice, so an ampersand becomes &amp;amp; in the output.
		if (Password != null)
			ret = ret.concat("Password=\"")
					.concat(XmlUtil.EncodeXml(XmlUtil.EncodeXml(Password))).concat("\" ");

		if (EMail != null)
			ret = ret.concat("EMail=\"").concat(XmlUtil.EncodeXml(EMail))
					.concat("\" ");

		ret = ret.concat("SearchEngine=\"").concat(String.valueOf(SearchEngine))
				.concat("\" ").concat("UserType=\"")
				.concat(String.valueOf(UserType)).concat("\" ")
				.concat("NumOfCoins=\"").concat(String.valueOf(NumOfCoins))
				.concat("\" ").concat("ServerIP=\"").concat(Connection.SERVERIP)
				.concat("\" ParentCode=\"").concat(ParentCode)
				.concat("\" ")
				.concat("></player>");

		return ret;
	}

	/**
	 * Reads PId, un, ILJ, mail and NumOfCoins in that order; a non-numeric number attribute throws
	 * and is logged, and the later fields keep their old values, e.g. a bad ILJ leaves EMail and
	 * NumOfCoins unchanged.
	 */
	public void FromXml(Element xmlElement) {
		try {
			PlayerId = Integer.valueOf(xmlElement.getAttribute("PId"));
			Username = XmlUtil.DecodeXml(xmlElement.getAttribute("un"));
			IsLateJoiner = Integer.valueOf(xmlElement.getAttribute("ILJ"));
			EMail = XmlUtil.DecodeXml(xmlElement.getAttribute("mail"));
			NumOfCoins = Integer.valueOf(xmlElement.getAttribute("NumOfCoins"));
		} catch (Exception e) {
			Log.e("Exception: Player", e.toString());
		}
	}

}
