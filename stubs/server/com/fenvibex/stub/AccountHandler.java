/*
 * Part of the stand-in for FenviBex's game servers, which can't be had here (see StandIn).
 * Account-side requests: registration, log-in, settings, profile, past players, news, promo
 * code, purchase, categories, languages, room lists, disconnect (protocol.md 3, 4.2, 5.1, 5.12).
 */
package com.fenvibex.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

public class AccountHandler {
	private static final int FRIENDS_PAGE = 20;

	/** Handles the packet if its namespace is an account one; returns false otherwise. */
	static boolean handle(Session s, String type, String xmlns, Element inner) {
		switch (xmlns) {
		case "jabber:iq:reg": register(s, inner); return true;
		case "jabber:iq:check": check(s, inner); return true;
		case "jabber:iq:change": change(s, inner); return true;
		case "jabber:iq:update": update(s, inner); return true;
		case "jabber:iq:changepassword": changePassword(s, inner); return true;
		case "jabber:iq:changemail": changeEmail(s, inner); return true;
		case "jabber:iq:forgetpassword": forgotPassword(s, inner); return true;
		case "jabber:iq:playerprofile": profile(s, type, inner); return true;
		case "jabber:iq:getfriends": friends(s, inner); return true;
		case "jabber:iq:friendonline": friendsOnline(s, inner); return true;
		case "jabber:iq:addfriend": addFriends(s, inner); return true;
		case "jabber:iq:deletefriend": deleteFriends(s, inner); return true;
		case "jabber:iq:getnews": news(s); return true;
		case "jabber:iq:promocode": s.send("result", xmlns, "<error>Invalid</error>"); return true;
		case "jabber:iq:setpurchase": purchase(s, inner); return true;
		case "jabber:iq:getcategories": categories(s); return true;
		case "jabber:iq:getlanguages": languages(s); return true;
		case "jabber:iq:getservers": servers(s, xmlns, null); return true;
		case "jabber:iq:getserversbylanguage": servers(s, xmlns, attr(inner, "lang")); return true;
		case "jabber:iq:getserverbyusername": serverOf(s, inner); return true;
		case "jabber:iq:disconnect": s.close(); return true;
		default: return false;
		}
	}

	private static void register(Session s, Element player) {
		String name = attr(player, "Username");
		String password = attr(player, "Password");
		String inner;
		if (name.isEmpty() || password.isEmpty()) {
			inner = "<error>Unable to register user</error>";
		} else {
			Account a = Accounts.register(name, password, attr(player, "EMail"),
					Xml.intAttr(player, "SearchEngine", 1), attr(player, "ParentCode"));
			if (a == null) {
				inner = "<error>Username already taken</error>";
			} else {
				s.identify(a);
				inner = "<success" + Xml.attr("PlayerId", a.id) + Xml.attr("GamesLeft", a.gamesLeft)
						+ Xml.attr("NumOfCoins", a.coins) + Xml.attr("Code", a.code) + ">Registration success</success>";
			}
		}
		s.send("result", "jabber:iq:reg", inner);
	}

	/**
	 * Log-in. The client only understands "No such user", so a wrong password gets it too.
	 * A paid account downloads the news (Download 1) until it has fetched it; then the news is
	 * there to display (Display 1), which shows the news screen.
	 */
	private static void check(Session s, Element player) {
		Account a = Accounts.login(attr(player, "Username"), attr(player, "Password"));
		if (a == null) {
			s.send("result", "jabber:iq:check", "<error>No such user</error>");
			return;
		}
		s.identify(a);
		s.send("result", "jabber:iq:check", "<success" + Xml.attr("PlayerId", a.id) + Xml.attr("NumOfCoins", a.coins)
				+ Xml.attr("Email", a.email) + Xml.attr("SearchEngine", a.searchEngine) + Xml.attr("UT", a.userType)
				+ Xml.attr("GamesLeft", a.gamesLeft) + Xml.attr("Download", a.userType == 1 && !a.newsFetched ? 1 : 0)
				+ Xml.attr("Display", a.userType == 1 && a.newsFetched ? 1 : 0) + Xml.attr("Code", a.code) + Xml.attr("Gender", a.gender) + "/>");
	}

	/** Switch account: {@code <change PlayerId><player Username Password .../></change>}. */
	private static void change(Session s, Element change) {
		Element player = Xml.firstElement(change);
		Account a = Accounts.login(attr(player, "Username"), attr(player, "Password"));
		if (a == null) {
			s.send("result", "jabber:iq:change", "<error>Unable to switch users</error>");
			return;
		}
		s.identify(a);
		s.send("result", "jabber:iq:change", "<success" + Xml.attr("PlayerId", a.id) + Xml.attr("Email", a.email)
				+ Xml.attr("SearchEngine", a.searchEngine) + Xml.attr("NumOfCoins", a.coins)
				+ Xml.attr("UT", a.userType) + Xml.attr("Gender", a.gender) + Xml.attr("GamesLeft", a.gamesLeft)
				+ Xml.attr("Code", a.code) + "/>");
	}

	/** Settings: new password, e-mail and search engine of the player on this socket. */
	private static void update(Session s, Element player) {
		Account a = s.account;
		if (a == null || !a.username.equalsIgnoreCase(attr(player, "Username")) || attr(player, "Password").isEmpty()) {
			s.send("result", "jabber:iq:update", "<error>Unable to update user</error>");
			return;
		}
		a.password = attr(player, "Password");
		a.email = attr(player, "EMail");
		a.searchEngine = Xml.intAttr(player, "SearchEngine", a.searchEngine);
		s.send("result", "jabber:iq:update", "<success/>");
	}

	private static void changePassword(Session s, Element change) {
		String pass = attr(change, "pass");
		boolean ok = s.account != null && !pass.isEmpty();
		if (ok) {
			s.account.password = pass;
		}
		s.send("result", "jabber:iq:changepassword", ok ? "<success/>" : "<error/>");
	}

	private static void changeEmail(Session s, Element change) {
		boolean ok = s.account != null;
		if (ok) {
			s.account.email = attr(change, "mail");
		}
		s.send("result", "jabber:iq:changemail", ok ? "<success/>" : "<error/>");
	}

	/** Nothing is e-mailed; success only tells that the user exists. */
	private static void forgotPassword(Session s, Element username) {
		boolean known = Accounts.byName(attr(username, "un")) != null;
		s.send("result", "jabber:iq:forgetpassword", known ? "<success/>" : "<error/>");
	}

	/** get: result {@code <profile .../>}; set: stores it and answers type set {@code <success/>}. */
	private static void profile(Session s, String type, Element profile) {
		Account a = Accounts.byId(Xml.intAttr(profile, "PId", 0));
		if (type.equals("set")) {
			if (s.account != null) {
				a = s.account;
			}
			if (a == null) {
				s.send("set", "jabber:iq:playerprofile", "<error/>");
				return;
			}
			a.image = attr(profile, "image");
			a.firstName = attr(profile, "fname");
			a.lastName = attr(profile, "lname");
			a.contact = attr(profile, "contact");
			a.description = attr(profile, "desc");
			a.gender = Xml.intAttr(profile, "gender", a.gender);
			s.send("set", "jabber:iq:playerprofile", "<success/>");
		} else {
			s.send("result", "jabber:iq:playerprofile", a != null ? a.profileXml() : "<error/>");
		}
	}

	/** Past players, newest first, from offset p. */
	private static void friends(Session s, Element page) {
		StringBuilder xml = new StringBuilder("<friends>");
		if (s.account != null) {
			List<Map.Entry<Integer, Date>> list = new ArrayList<>(s.account.friends.entrySet());
			java.util.Collections.reverse(list);
			int offset = Math.max(0, Xml.intAttr(page, "p", 0));
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
			for (int i = offset; i < list.size() && i < offset + FRIENDS_PAGE; i++) {
				Account f = Accounts.byId(list.get(i).getKey());
				xml.append("<friend").append(Xml.attr("PId", f.id)).append(Xml.attr("un", f.username))
						.append(Xml.attr("date", format.format(list.get(i).getValue()))).append("/>");
			}
		}
		s.send("result", "jabber:iq:getfriends", xml.append("</friends>").toString());
	}

	/** {@code <friends PId><fr un/>...</friends>} to {@code <friends><fr un st/>...</friends>}, st 1 = online in a room. */
	private static void friendsOnline(Session s, Element friends) {
		StringBuilder xml = new StringBuilder("<friends>");
		for (Element fr : Xml.children(friends)) {
			Account f = Accounts.byName(fr.getAttribute("un"));
			int online = f != null && StandIn.roomOf(f) != null ? 1 : 0;
			xml.append("<fr").append(Xml.attr("un", fr.getAttribute("un"))).append(Xml.attr("st", online)).append("/>");
		}
		s.send("result", "jabber:iq:friendonline", xml.append("</friends>").toString());
	}

	/** {@code <friends><friend pId fId/>...</friends>}: fId becomes a past player of pId, dated now. */
	private static void addFriends(Session s, Element friends) {
		for (Element f : Xml.children(friends)) {
			Account me = Accounts.byId(Xml.intAttr(f, "pId", 0));
			Account other = Accounts.byId(Xml.intAttr(f, "fId", 0));
			if (me != null && other != null && me != other) {
				me.friends.remove(other.id);
				me.friends.put(other.id, new Date());
			}
		}
	}

	private static void deleteFriends(Session s, Element friends) {
		for (Element f : Xml.children(friends)) {
			Account me = Accounts.byId(Xml.intAttr(f, "pId", 0));
			if (me != null) {
				me.friends.remove(Xml.intAttr(f, "fId", 0));
			}
		}
	}

	private static void news(Session s) {
		if (s.account != null) {
			s.account.newsFetched = true;
		}
		s.send("result", "jabber:iq:getnews", "<news" + Xml.attr("image", StandIn.NEWS_IMAGE) + "/>");
	}

	/** No reply: the account becomes paid and gets the product's coins. */
	private static void purchase(Session s, Element purchase) {
		Account a = Accounts.byId(Xml.intAttr(purchase, "PlayerId", 0));
		if (a == null) {
			a = s.account;
		}
		if (a != null) {
			Accounts.purchase(a, attr(purchase, "ProductId"));
		}
	}

	private static void categories(Session s) {
		StringBuilder xml = new StringBuilder("<categories>");
		for (Game.Category c : StandIn.CATEGORIES) {
			xml.append(c.toXml());
		}
		s.send("result", "jabber:iq:getcategories", xml.append("</categories>").toString());
	}

	private static void languages(Session s) {
		StringBuilder xml = new StringBuilder("<languages>");
		for (String l : StandIn.languages()) {
			xml.append("<language").append(Xml.attr("Name", l)).append("/>");
		}
		s.send("result", "jabber:iq:getlanguages", xml.append("</languages>").toString());
	}

	/** All rooms, or the rooms hosting a language. */
	private static void servers(Session s, String xmlns, String language) {
		StringBuilder xml = new StringBuilder("<servers>");
		for (Room room : StandIn.ROOMS) {
			if (language == null || room.hosts(language)) {
				xml.append(room.toXml());
			}
		}
		s.send("result", xmlns, xml.append("</servers>").toString());
	}

	/** {@code <success ip name/>} for the room where the player is online, else {@code <error/>}. */
	private static void serverOf(Session s, Element server) {
		Account a = Accounts.byName(attr(server, "un"));
		Room room = a != null ? StandIn.roomOf(a) : null;
		s.send("result", "jabber:iq:getserverbyusername", room == null ? "<error/>"
				: "<success" + Xml.attr("ip", room.ip) + Xml.attr("name", room.name) + "/>");
	}

	static String attr(Element e, String name) {
		return e == null ? "" : e.getAttribute(name);
	}
}
