/*
 * Part of the stand-in for FenviBex's game servers, which can't be had here (see StandIn).
 * The game part (protocol.md 5.4 onward: startgame answers, playgame, rounds, challenges, votes,
 * scores, endofgame, chat, setresume, setunpause, extend, new letter). These are the hooks the
 * core calls, all with StandIn.LOCK held; they do nothing until the game part is written here.
 */
package com.fenvibex.stub;

import org.w3c.dom.Element;

public class GameDriver {

	/** Every packet whose namespace the core does not handle; inner = first element of <query>, may be null. */
	static void handle(Session s, String type, String xmlns, Element inner) {
	}

	/** startgame has just been pushed to the game's players; game.state is Game.PROMPTED. */
	static void startPrompted(Room room, Game game) {
	}

	/** A player joined a game that is past WAITING (a late joiner when game.roundId >= 1). */
	static void playerJoined(Room room, Game game, Account a) {
	}

	/** A player left a game that is past WAITING; the unjoin pushes are already sent. */
	static void playerLeft(Room room, Game game, Account a) {
	}

	/** A socket now belongs to s.account (check, reg, change, or a heartbeat's PId after a reconnect). */
	static void sessionIdentified(Session s) {
	}

	/** A socket closed (s.account may be null); the player is no longer online on it. */
	static void sessionClosed(Session s) {
	}
}
