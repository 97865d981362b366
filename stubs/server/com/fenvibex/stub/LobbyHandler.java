/*
 * Part of the stand-in for FenviBex's game servers, which can't be had here (see StandIn).
 * The lobby: publishing, listing, searching, joining and leaving games, invitations, and the
 * start prompt when a game reaches its minimum of players (protocol.md 5.2, 5.3, 5.9, 5.11).
 */
package com.fenvibex.stub;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class LobbyHandler {
	private static final int PAGE = 20;
	/** Wait between reaching MinP and the startgame push (the clients show a 4 s notice first). */
	private static final long START_PROMPT_DELAY_MS = 5000;
	private static int nextCustomCategoryId = 1001;

	/** Handles the packet if its namespace is a lobby one; returns false otherwise. */
	static boolean handle(Session s, String type, String xmlns, Element inner) {
		switch (xmlns) {
		case "jabber:iq:publishgame": publish(s, inner); return true;
		case "jabber:iq:getgames": games(s); return true;
		case "jabber:iq:getfilteredgames": filteredGames(s, inner); return true;
		case "jabber:iq:getgameprofiles": profiles(s, inner); return true;
		case "jabber:iq:joingame": join(s, inner); return true;
		case "jabber:iq:unjoingame": unjoin(s, inner); return true;
		case "jabber:iq:inviteplayer": invite(s, inner); return true;
		default: return false;
		}
	}

	/**
	 * Stores the game as published. A language the room does not host is refused with GId="0",
	 * which the client reads as no game (it checks the room's languages itself before publishing).
	 */
	private static void publish(Session s, Element g) {
		Account creator = s.account != null ? s.account : Accounts.byId(Xml.intAttr(g, "CId", 0));
		if (creator == null || g == null || !s.room.hosts(g.getAttribute("Lang"))) {
			s.send("result", "jabber:iq:publishgame", "<game GId=\"0\"/>");
			return;
		}
		Game game = s.room.newGame();
		game.name = g.getAttribute("Name");
		game.lang = g.getAttribute("Lang");
		game.creatorId = creator.id;
		game.publisherId = creator.id;
		game.minPlayers = Xml.intAttr(g, "MinP", 2);
		game.maxPlayers = Xml.intAttr(g, "MaxP", 7);
		game.maxRoundTime = Xml.intAttr(g, "MaxRT", 120);
		game.numRounds = Xml.intAttr(g, "NumR", 0);
		game.numPoints = Xml.intAttr(g, "NumPts", 0);
		game.isPrivate = Xml.intAttr(g, "IsP", 0) == 1;
		StringBuilder ids = new StringBuilder();
		for (Element part : Xml.children(g)) {
			for (Element e : Xml.children(part)) {
				if (part.getNodeName().equals("categories")) {
					Game.Category c = Xml.intAttr(e, "Id", 0) != 0 ? StandIn.category(Xml.intAttr(e, "Id", 0))
							: new Game.Category(nextCustomCategoryId++, e.getAttribute("CategoryName"), e.getAttribute("Desc"), 0, 1);
					if (c != null) {
						game.categories.add(c);
						ids.append("<category").append(Xml.attr("Name", c.name)).append(Xml.attr("Id", c.id)).append("/>");
					}
				} else if (part.getNodeName().equals("invites") && !e.getAttribute("in").isEmpty()) {
					game.invites.add(e.getAttribute("in"));
				}
			}
		}
		game.players.add(creator);
		s.send("result", "jabber:iq:publishgame",
				"<game" + Xml.attr("GId", game.id) + "><categories>" + ids + "</categories></game>");
		checkMinimum(game);
	}

	/** {@code <games><public total startIndex>...</public><active>...</active></games>} */
	private static void games(Session s) {
		List<Game> visible = new ArrayList<>();
		StringBuilder active = new StringBuilder();
		for (Game g : s.room.games.values()) {
			if (g.visibleTo(s.account)) {
				visible.add(g);
			}
			if (s.account != null && g.has(s.account)) {
				active.append(g.toXml());
			}
		}
		s.send("result", "jabber:iq:getgames", "<games>" + page(visible, 1, "public") + "<active>" + active + "</active></games>");
	}

	/**
	 * The search: GameID (0 any), Username (a player of the game), Lang ("No filter" any),
	 * MinPlayers (game's MinP at least), MinSubjects..MaxSubjects, GameEnds (1 points, 2 rounds),
	 * MinMRT..MaxMRT, GameStarted (0 = not started only), IncludePrivate, StartIndex.
	 */
	private static void filteredGames(Session s, Element p) {
		List<Game> found = new ArrayList<>();
		for (Game g : s.room.games.values()) {
			if (matches(g, p, s.account)) {
				found.add(g);
			}
		}
		s.send("result", "jabber:iq:getfilteredgames", page(found, Xml.intAttr(p, "StartIndex", 1), "games"));
	}

	private static boolean matches(Game g, Element p, Account me) {
		int gameId = Xml.intAttr(p, "GameID", 0);
		String username = AccountHandler.attr(p, "Username");
		String lang = AccountHandler.attr(p, "Lang");
		int ends = Xml.intAttr(p, "GameEnds", 0);
		boolean playerFound = username.isEmpty();
		for (Account a : g.players) {
			playerFound |= a.username.equalsIgnoreCase(username);
		}
		return g.visibleTo(me)
				&& (!g.isPrivate || Xml.intAttr(p, "IncludePrivate", 0) == 1)
				&& (gameId == 0 || g.id == gameId)
				&& playerFound
				&& (lang.isEmpty() || lang.equalsIgnoreCase("No filter") || lang.equalsIgnoreCase(g.lang))
				&& g.minPlayers >= Xml.intAttr(p, "MinPlayers", 0)
				&& g.categories.size() >= Xml.intAttr(p, "MinSubjects", 0)
				&& g.categories.size() <= Xml.intAttr(p, "MaxSubjects", Integer.MAX_VALUE)
				&& (ends == 0 || (ends == 2) == (g.numRounds > 0))
				&& g.maxRoundTime >= Xml.intAttr(p, "MinMRT", 0)
				&& g.maxRoundTime <= Xml.intAttr(p, "MaxMRT", Integer.MAX_VALUE)
				&& (Xml.intAttr(p, "GameStarted", 1) == 1 || g.roundId == 0);
	}

	/** Up to 20 games from the 1-based start index, in an element with total and startIndex. */
	private static String page(List<Game> games, int startIndex, String element) {
		int start = Math.max(1, startIndex);
		StringBuilder xml = new StringBuilder("<" + element + Xml.attr("total", games.size()) + Xml.attr("startIndex", start) + ">");
		for (int i = start - 1; i < games.size() && i < start - 1 + PAGE; i++) {
			xml.append(games.get(i).toXml());
		}
		return xml.append("</" + element + ">").toString();
	}

	/** {@code <players GId><player ...><profile/></player>...</players>}, or an error child when the game is gone. */
	private static void profiles(Session s, Element players) {
		int gameId = Xml.intAttr(players, "GId", 0);
		Game game = s.room.games.get(gameId);
		StringBuilder xml = new StringBuilder("<players" + Xml.attr("GId", gameId) + ">");
		if (game == null) {
			xml.append("<error/>");
		} else {
			for (Account a : game.players) {
				xml.append(a.playerXml(game.lateFlag(a)));
			}
		}
		s.send("result", "jabber:iq:getgameprofiles", xml.append("</players>").toString());
	}

	/** {@code <join GId PId/>}: the game to the joiner, newplayer to the others, or maxplayer. */
	private static void join(Session s, Element join) {
		Game game = s.room.games.get(Xml.intAttr(join, "GId", 0));
		Account a = s.account != null ? s.account : Accounts.byId(Xml.intAttr(join, "PId", 0));
		if (game == null || a == null) {
			s.send("result", "jabber:iq:joingame", "<error>No such game</error>");
			return;
		}
		if (game.has(a)) {
			// the client has this game already: a second <game> would be listed twice
			s.send("result", "jabber:iq:joingame", "<error>Already joined</error>");
			return;
		}
		if (game.players.size() >= game.maxPlayers) {
			s.send("result", "jabber:iq:joingame", "<maxplayer" + Xml.attr("GameName", game.name) + "/>");
			return;
		}
		game.players.add(a);
		if (game.roundId >= 1) {
			game.lateJoiners.add(a.id);
		}
		s.send("result", "jabber:iq:joingame", game.toXml());
		s.room.push(game, Xml.iq("result", "jabber:iq:joingame",
				"<newplayer" + Xml.attr("GId", game.id) + ">" + a.playerXml(game.lateFlag(a)) + "</newplayer>"), a);
		if (game.state.equals(Game.WAITING)) {
			checkMinimum(game);
		} else {
			GameDriver.playerJoined(s.room, game, a);
		}
	}

	/** {@code <unjoin PId GId/>}: no reply; the others get the unjoin push. */
	private static void unjoin(Session s, Element unjoin) {
		Game game = s.room.games.get(Xml.intAttr(unjoin, "GId", 0));
		Account a = Accounts.byId(Xml.intAttr(unjoin, "PId", 0));
		if (a == null) {
			a = s.account;
		}
		if (game != null && a != null && game.has(a)) {
			leave(s.room, game, a);
		}
	}

	/**
	 * Takes a player out of a game and pushes {@code <unjoin PId GId CId last/>} to the others: CId
	 * names the new creator when the creator left (else 0); last is 1 to a single remaining player
	 * of a started game. A game left without players is removed. Games past WAITING then go to
	 * GameDriver.playerLeft. The game part may call this too.
	 */
	public static void leave(Room room, Game game, Account a) {
		game.players.remove(a);
		game.lateJoiners.remove(a.id);
		if (game.players.isEmpty()) {
			room.removeGame(game);
		} else {
			int newCreator = 0;
			if (game.creatorId == a.id) {
				game.creatorId = game.players.get(0).id;
				newCreator = game.creatorId;
			}
			int last = game.players.size() == 1 && game.roundId >= 1 ? 1 : 0;
			room.push(game, Xml.iq("result", "jabber:iq:unjoingame", "<unjoin" + Xml.attr("PId", a.id) + Xml.attr("GId", game.id)
					+ Xml.attr("CId", newCreator) + Xml.attr("last", last) + "/>"), null);
		}
		if (!game.state.equals(Game.WAITING)) {
			GameDriver.playerLeft(room, game, a);
		}
	}

	/**
	 * {@code <invites GameIP GId><invite in/>...</invites>}: invitees online here get sendinvite,
	 * those online in another room get inviteonotherserver through that room, e-mail addresses
	 * count as e-mailed, the rest are unavailable; the inviter gets the invitereport.
	 */
	private static void invite(Session s, Element invites) {
		Game game = s.room.games.get(Xml.intAttr(invites, "GId", 0));
		StringBuilder invited = new StringBuilder();
		StringBuilder unavailable = new StringBuilder();
		StringBuilder crossRoom = new StringBuilder();
		int online = 0;
		int emailed = 0;
		for (Element e : Xml.children(invites)) {
			String in = e.getAttribute("in");
			if (in.isEmpty()) {
				continue;
			}
			if (game != null && !game.invites.contains(in)) {
				game.invites.add(in);
			}
			Account a = Accounts.byNameOrEmail(in);
			Room there = a != null && a != s.account ? StandIn.roomOf(a) : null;
			String u = "<u" + Xml.attr("name", a != null ? a.username : in) + "/>";
			if (game != null && there == s.room) {
				there.session(a.id).send("result", "jabber:iq:sendinvite", game.toXml());
				invited.append(u);
				online++;
			} else if (game != null && there != null) {
				String inviter = s.account != null ? s.account.username : "";
				there.session(a.id).send("result", "jabber:iq:inviteonotherserver", "<invite" + Xml.attr("Inviter", inviter)
						+ Xml.attr("ServerIP", s.room.ip) + Xml.attr("GId", game.id) + Xml.attr("ServerName", s.room.name) + "/>");
				crossRoom.append(u);
			} else if (in.contains("@")) {
				emailed++;
			} else {
				unavailable.append(u);
			}
		}
		s.send("result", "jabber:iq:invitereport", "<report" + Xml.attr("emailInvited", emailed) + "><invitedList"
				+ Xml.attr("ap", online) + ">" + invited + "</invitedList><uninvitedList>" + unavailable
				+ "</uninvitedList><crossServerList>" + crossRoom + "</crossServerList></report>");
	}

	/** Once a waiting game has MinP players, pushes startgame to them (after a short wait) and hands over. */
	private static void checkMinimum(Game game) {
		if (!game.state.equals(Game.WAITING) || game.players.size() < game.minPlayers) {
			return;
		}
		StandIn.later(START_PROMPT_DELAY_MS, () -> {
			if (game.room.games.get(game.id) != game || !game.state.equals(Game.WAITING)
					|| game.players.size() < game.minPlayers) {
				return;
			}
			game.state = Game.PROMPTED;
			game.room.push(game, Xml.iq("result", "jabber:iq:startgame", "<startgame" + Xml.attr("GId", game.id)
					+ Xml.attr("NumOfP", game.players.size()) + "/>"), null);
			GameDriver.startPrompted(game.room, game);
		});
	}
}
