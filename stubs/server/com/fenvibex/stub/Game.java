/*
 * Part of the stand-in for FenviBex's game servers, which can't be had here (see StandIn).
 * One multi-player game of a room: the settings its creator published, its players, its state.
 */
package com.fenvibex.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Game {
	/** Published, waiting for players. */
	public static final String WAITING = "waiting";
	/** Minimum reached and startgame pushed; the game part takes over from here. */
	public static final String PROMPTED = "prompted";

	/** A subject; standard ones are StandIn.CATEGORIES, custom ones belong to one game. */
	public static class Category {
		public final int id;
		public final String name;
		public final String desc;
		public final int isDefault;
		public final int isCustom;

		public Category(int id, String name, String desc, int isDefault, int isCustom) {
			this.id = id;
			this.name = name;
			this.desc = desc;
			this.isDefault = isDefault;
			this.isCustom = isCustom;
		}

		public String toXml() {
			return "<category" + Xml.attr("Id", id) + Xml.attr("CategoryName", name) + Xml.attr("Desc", desc)
					+ Xml.attr("IsDefault", isDefault) + Xml.attr("IsCustom", isCustom) + "/>";
		}
	}

	public final int id;
	public final Room room;
	public String name;
	public String lang;
	public int creatorId;
	public int publisherId;
	public int minPlayers;
	public int maxPlayers;
	/** Round time in seconds. */
	public int maxRoundTime;
	/** Rounds to play; when 0 the game ends at numPoints. */
	public int numRounds;
	public int numPoints;
	public boolean isPrivate;
	/** Current round (RId on the wire); 0 = not started. The game part sets it. */
	public int roundId;
	/** WAITING, PROMPTED, or any value the game part sets after that. */
	public String state = WAITING;
	public final List<Category> categories = new ArrayList<>();
	/** Players in join order. */
	public final List<Account> players = new ArrayList<>();
	/** Ids of players who joined after the game started (ILJ="1"). */
	public final Set<Integer> lateJoiners = new HashSet<>();
	/** Invited usernames or e-mail addresses, as the client sent them. */
	public final List<String> invites = new ArrayList<>();

	// The game part's state (GameDriver), from the start prompt on.
	/** The current phase: who has sent its packet, and when it times out; null when none. */
	public GameDriver.Phase phase;
	/** The current round's letter. */
	public String letter;
	/** Points so far, by player id. */
	public final Map<Integer, Integer> points = new HashMap<>();
	/** The current round's non-blank answers, in player and subject order (set at the end of the round). */
	public final List<GameDriver.Answer> answers = new ArrayList<>();
	/** Ids of players sitting out (setunpause ap="1"). */
	public final Set<Integer> sittingOut = new HashSet<>();
	/** Ids of late joiners who wait for the next round to take part. */
	public final Set<Integer> waiting = new HashSet<>();

	public Game(int id, Room room) {
		this.id = id;
		this.room = room;
	}

	public boolean has(Account a) {
		return players.contains(a);
	}

	public boolean isInvited(Account a) {
		for (String in : invites) {
			if (in.equalsIgnoreCase(a.username) || (a.email != null && !a.email.isEmpty() && in.equalsIgnoreCase(a.email))) {
				return true;
			}
		}
		return false;
	}

	/** Public games, and private ones for their players and invited players. */
	public boolean visibleTo(Account a) {
		return !isPrivate || (a != null && (has(a) || isInvited(a)));
	}

	public int lateFlag(Account a) {
		return lateJoiners.contains(a.id) ? 1 : 0;
	}

	/** The full {@code <game>} element the client's Game.FromXml reads. */
	public String toXml() {
		StringBuilder xml = new StringBuilder("<game");
		xml.append(Xml.attr("GId", id)).append(Xml.attr("Name", name))
				.append(Xml.attr("MinP", minPlayers)).append(Xml.attr("MaxP", maxPlayers))
				.append(Xml.attr("CId", creatorId)).append(Xml.attr("PubId", publisherId))
				.append(Xml.attr("MaxRT", maxRoundTime)).append(Xml.attr("NumR", numRounds))
				.append(Xml.attr("NumPts", numPoints)).append(Xml.attr("IsP", isPrivate ? 1 : 0))
				.append(Xml.attr("RId", roundId)).append(Xml.attr("Lang", lang)).append(">");
		xml.append("<categories>");
		for (Category c : categories) {
			xml.append(c.toXml());
		}
		xml.append("</categories><players>");
		for (Account a : players) {
			xml.append(a.gamePlayerXml(lateFlag(a)));
		}
		xml.append("</players><invites>");
		for (String in : invites) {
			xml.append("<invite").append(Xml.attr("in", in)).append("/>");
		}
		xml.append("</invites></game>");
		return xml.toString();
	}
}
