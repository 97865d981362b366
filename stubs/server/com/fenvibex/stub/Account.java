/*
 * Part of the stand-in for FenviBex's game servers, which can't be had here (see StandIn).
 * One player account with its profile and past players; shared by all rooms.
 */
package com.fenvibex.stub;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Account {
	public final int id;
	public String username;
	public String password;
	public String email;
	public int searchEngine;
	/** 0 = trial, 1 = paid (only a purchase makes it 1). */
	public int userType = 0;
	/** Trial games left; Accounts.gameEnded lowers it for trial accounts. */
	public int gamesLeft = 4;
	public int coins = 10;
	/** This account's own share code, and the code it registered with. */
	public String code;
	public String parentCode;
	public boolean newsFetched;

	// profile
	public String image = "";
	public String firstName = "";
	public String lastName = "";
	public String contact = "";
	public String description = "";
	public int gender = 1;
	public int points;
	public int goldStars;
	public int silverStars;
	public int bronzeStars;

	/** Past players: account id to the date they were added, newest last. */
	public final Map<Integer, Date> friends = new LinkedHashMap<>();

	public Account(int id) {
		this.id = id;
	}

	/** {@code <profile PId image fname lname contact desc gender points gstars sstars bstars/>} */
	public String profileXml() {
		return "<profile" + Xml.attr("PId", id) + profileAttrs() + "/>";
	}

	/** {@code <player PId un ILJ mail NumOfCoins><profile .../></player>} (playgame, newplayer, getgameprofiles). */
	public String playerXml(int lateJoiner) {
		return "<player" + playerAttrs(lateJoiner) + ">" + profileXml() + "</player>";
	}

	/** The player and profile attributes on one element, as inside {@code <game><players>}. */
	public String gamePlayerXml(int lateJoiner) {
		return "<player" + playerAttrs(lateJoiner) + profileAttrs() + "/>";
	}

	private String playerAttrs(int lateJoiner) {
		return Xml.attr("PId", id) + Xml.attr("un", username) + Xml.attr("ILJ", lateJoiner)
				+ Xml.attr("mail", email) + Xml.attr("NumOfCoins", coins);
	}

	private String profileAttrs() {
		return Xml.attr("image", image) + Xml.attr("fname", firstName)
				+ Xml.attr("lname", lastName) + Xml.attr("contact", contact)
				+ Xml.attr("desc", description) + Xml.attr("gender", gender)
				+ Xml.attr("points", points) + Xml.attr("gstars", goldStars)
				+ Xml.attr("sstars", silverStars) + Xml.attr("bstars", bronzeStars);
	}
}
