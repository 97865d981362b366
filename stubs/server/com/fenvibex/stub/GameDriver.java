/*
 * Part of the stand-in for FenviBex's game servers, which can't be had here (see StandIn).
 * The game part (protocol.md 5.4 onward): the answers to the start prompt, playgame, rounds,
 * Done, extend, new letter, challenges, votes, scores, setnextround, endofgame, the end screen,
 * chat, sitting out, leaving, resume. Every push is computed from what the players sent. Each
 * phase waits for every player of the round (late joiners wait for the next round) or for a
 * plain timeout: the phase's time as the client counts it, plus MARGIN_MS.
 *
 * Phases (Game.state): PROMPTED (the core's) -> PLAYING (RSt 1) -> REVIEWING (RSt 2, answers
 * review and challenges) -> VOTING (RSt 3) -> PLAYING of the next round ... -> ENDED. An ended
 * game leaves the room's list; it is kept here while players are on its end screen.
 * Scores: a non-blank answer that starts with the round's letter scores 10, or 5 when another
 * player gave the same answer for that subject; denied 0, compromised half (integer).
 */
package com.fenvibex.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.w3c.dom.Element;

public class GameDriver {
	public static final String PLAYING = "playing";
	public static final String REVIEWING = "reviewing";
	public static final String VOTING = "voting";
	public static final String ENDED = "ended";

	/** The client's letter set (AppManager.Letters, no "v"). */
	private static final String LETTERS = "abcdefghijklmnopqrstuwxyz";
	/** How long the start prompt's answers are awaited. */
	private static final long START_WAIT_MS = 30_000;
	/** Added to each phase's time as the clients count it (their clocks start on arrival). */
	private static final long MARGIN_MS = 10_000;
	/** One extension: seconds added (PlayGameActivity) and its price in coins. */
	private static final int EXTEND_S = 15;
	private static final int EXTEND_COINS = 5;
	/** Seconds left on the clients' clocks after setfinishround (PlayGameActivity.OnFinishRoundResponse). */
	private static final int FINISH_S = 21;
	/** Answers review: seconds per answer, as the client counts its own review (ChallengeActivity). */
	private static final int REVIEW_S_PER_ANSWER = 20;
	/** Voting: seconds per challenged answer, and at least (ChallengeReviewNewActivity). */
	private static final int VOTE_S_PER_ANSWER = 40;
	private static final int VOTE_MIN_S = 180;
	/** After a new round starts, a player still sitting out is taken out of the game. */
	private static final long SIT_OUT_GRACE_MS = 5_000;
	/** Wait before prompting a player who joined a prompted game (as the core's prompt). */
	private static final long LATE_PROMPT_DELAY_MS = 5_000;

	private static final Random RANDOM = new Random();
	/** Ended games, while players may be on their end screen (chat, endgamestat). */
	private static final List<Game> ENDED_GAMES = new ArrayList<>();
	/** setresume requests that came before their socket named its player (value may be null). */
	private static final Map<Session, Element> PENDING_RESUMES = new HashMap<>();
	/** Set while start() takes players out of their other games: playerLeft does not move those on. */
	private static boolean quiet;

	/** One answer of the current round. */
	public static class Answer {
		final Account author;
		final int catId;
		final String text;
		boolean challenged;
		int accepted;
		int denied;
		int compromised;

		Answer(Account author, int catId, String text) {
			this.author = author;
			this.catId = catId;
			this.text = text;
		}

		boolean is(int playerId, int categoryId) {
			return author.id == playerId && catId == categoryId;
		}
	}

	/** One phase of a game: who has sent its packet, and when it times out. */
	public static class Phase {
		/** When the phase times out (ms since the epoch; 0 = never); extend and Done move it. */
		long deadline;
		/** Who sent the phase's packet: start OK, endrbytime, endofchallenging, endofvoting, endgamestat. */
		final Set<Integer> sent = new HashSet<>();
		/** Round answers by author id, as they came (PLAYING). */
		final Map<Integer, List<Answer>> answers = new HashMap<>();
		/** Done (endrbyplayer) and new-letter votes (PLAYING). */
		final Set<Integer> done = new HashSet<>();
		final Set<Integer> letterVotes = new HashSet<>();
		boolean finishSent;

		Phase(long deadline) {
			this.deadline = deadline;
		}
	}

	/** Every packet whose namespace the core does not handle; inner = first element of <query>, may be null. */
	static void handle(Session s, String type, String xmlns, Element inner) {
		switch (xmlns) {
		case "jabber:iq:startgame": accept(s, inner); break;
		case "jabber:iq:endofround": endOfRoundRequest(s, inner); break;
		case "jabber:iq:setextend": extend(s, inner); break;
		case "jabber:iq:setnewletter": newLetterVote(s, inner); break;
		case "jabber:iq:setunpause": sitOut(s, inner); break;
		case "jabber:iq:endofchallenging":
		case "jabber:iq:getchallengeanswers": challenges(s, inner); break;
		case "jabber:iq:endofvoting": votes(s, inner); break;
		case "jabber:iq:setchatmessage": chat(s, inner); break;
		case "jabber:iq:endofgamestatistics": leaveEndScreen(s, inner); break;
		case "jabber:iq:setresume": resumeRequest(s, inner); break;
		default: break;
		}
	}

	/** startgame has just been pushed to the game's players; game.state is Game.PROMPTED. */
	static void startPrompted(Room room, Game game) {
		newPhase(game, Game.PROMPTED, START_WAIT_MS);
	}

	/** A player joined a game that is past WAITING (a late joiner when game.roundId >= 1). */
	static void playerJoined(Room room, Game game, Account a) {
		if (game.state.equals(Game.PROMPTED)) {
			StandIn.later(LATE_PROMPT_DELAY_MS, () -> {
				if (live(game) && game.state.equals(Game.PROMPTED) && game.has(a)) {
					send(game, a, Xml.iq("result", "jabber:iq:startgame", "<startgame" + Xml.attr("GId", game.id)
							+ Xml.attr("NumOfP", game.players.size()) + "/>"));
				}
			});
		} else if (game.roundId >= 1) {
			game.waiting.add(a.id);
			game.points.putIfAbsent(a.id, 0);
		}
	}

	/** A player left a game that is past WAITING; the unjoin pushes are already sent. */
	static void playerLeft(Room room, Game game, Account a) {
		game.sittingOut.remove(a.id);
		game.waiting.remove(a.id);
		if (!live(game)) {
			game.phase = null;
		} else if (game.phase != null && game.roundId >= 1 && game.players.size() == 1) {
			// the last player got last="1": the game ends for it (its client leaves the game)
			game.phase = null;
			game.state = ENDED;
			room.removeGame(game);
		} else if (!quiet) {
			check(game);
		}
	}

	/** A socket now belongs to s.account (check, reg, change, or a heartbeat's PId after a reconnect). */
	static void sessionIdentified(Session s) {
		if (PENDING_RESUMES.containsKey(s)) {
			resume(s, PENDING_RESUMES.remove(s));
		}
	}

	/** A socket closed (s.account may be null); the player is no longer online on it. */
	static void sessionClosed(Session s) {
		PENDING_RESUMES.remove(s);
	}

	// ---- start -------------------------------------------------------------------------------

	/** {@code <startgame PId GId/>}: the player takes part; a player left out gets its unjoin. */
	private static void accept(Session s, Element e) {
		Account a = player(s, e);
		Game game = s.room.games.get(Xml.intAttr(e, "GId", 0));
		if (a == null || game == null) {
			return;
		}
		if (game.has(a) && game.state.equals(Game.PROMPTED) && game.phase != null) {
			game.phase.sent.add(a.id);
			check(game);
		} else if (!game.has(a) && game.roundId >= 1) {
			// agreed too late: the game started without this player (may still join late)
			s.send(unjoinPacket(a.id, game.id, 0));
		}
	}

	/** All answered the prompt, or its time is over: start with those who accepted, if enough. */
	private static void decideStart(Game game) {
		List<Account> accepted = new ArrayList<>();
		for (Account a : game.players) {
			if (game.phase.sent.contains(a.id)) {
				accepted.add(a);
			}
		}
		game.phase = null;
		if (accepted.size() >= game.minPlayers) {
			start(game, accepted);
		} else {
			cannotStart(game, accepted);
		}
	}

	private static void start(Game game, List<Account> accepted) {
		removeAllBut(game, accepted);
		game.roundId = 1;
		game.letter = newLetter(null);
		StringBuilder players = new StringBuilder();
		for (Account a : game.players) {
			game.points.put(a.id, 0);
			players.append(a.playerXml(0));
		}
		game.room.push(game, Xml.iq("result", "jabber:iq:playgame", "<playgame" + Xml.attr("GId", game.id)
				+ Xml.attr("L", game.letter) + ">" + players + "</playgame>"), null);
		newPhase(game, PLAYING, roundMillis(game));
		// the clients drop their other active games now: leave the ones that have not started
		// (their prompts are checked once all have left, so that none starts with one of them)
		Set<Game> left = new LinkedHashSet<>();
		quiet = true;
		for (Room room : StandIn.ROOMS) {
			for (Game other : new ArrayList<>(room.games.values())) {
				for (Account a : new ArrayList<>(game.players)) {
					if (other != game && other.roundId == 0 && other.has(a)) {
						LobbyHandler.leave(room, other, a);
						left.add(other);
					}
				}
			}
		}
		quiet = false;
		for (Game other : left) {
			check(other);
		}
	}

	/** Too few accepted: those who did not are taken out; the rest get setcreator, the game waits again. */
	private static void cannotStart(Game game, List<Account> accepted) {
		game.state = Game.WAITING;
		removeAllBut(game, accepted);
		if (game.players.isEmpty()) {
			return;
		}
		StringBuilder stay = new StringBuilder();
		for (Account a : game.players) {
			stay.append("<player").append(Xml.attr("PId", a.id)).append("/>");
		}
		game.room.push(game, Xml.iq("set", "jabber:iq:setcreator", "<creator" + Xml.attr("GId", game.id)
				+ Xml.attr("PId", game.creatorId) + ">" + stay + "</creator>"), null);
	}

	/** Takes the other players out (unjoin to those who stay, and to each of them: it drops the game). */
	private static void removeAllBut(Game game, List<Account> keep) {
		for (Account a : new ArrayList<>(game.players)) {
			if (!keep.contains(a)) {
				boolean creator = game.creatorId == a.id;
				LobbyHandler.leave(game.room, game, a);
				send(game, a, unjoinPacket(a.id, game.id, creator && !game.players.isEmpty() ? game.creatorId : 0));
			}
		}
	}

	// ---- the round ---------------------------------------------------------------------------

	/** {@code <endrbyplayer PId GId/>} (Done) or {@code <endrbytime PId GId><round><roundanswers>...}. */
	private static void endOfRoundRequest(Session s, Element e) {
		Account a = player(s, e);
		Game game = gameOf(s, e, a);
		if (e == null || a == null || game == null || !game.state.equals(PLAYING) || !inRound(game, a)) {
			return;
		}
		Phase phase = game.phase;
		if (e.getNodeName().equals("endrbyplayer")) {
			phase.done.add(a.id);
		} else if (e.getNodeName().equals("endrbytime") && !phase.sent.contains(a.id)) {
			List<Answer> list = new ArrayList<>();
			Element given = (Element) e.getElementsByTagName("roundanswers").item(0);
			for (Element ra : Xml.children(given)) {
				int catId = Xml.intAttr(ra, "CatId", 0);
				String text = ra.getAttribute("answ");
				if (hasCategory(game, catId) && !text.trim().isEmpty() && find(list, a.id, catId) == null) {
					list.add(new Answer(a, catId, text));
				}
			}
			phase.answers.put(a.id, list);
			phase.sent.add(a.id);
		}
		check(game);
	}

	/** {@code <extend GId PId/>}: 5 coins, 15 s more for everybody, relayed to the others. */
	private static void extend(Session s, Element e) {
		Account a = player(s, e);
		Game game = gameOf(s, e, a);
		if (a == null || game == null || !game.state.equals(PLAYING) || !inRound(game, a) || a.coins < EXTEND_COINS) {
			return;
		}
		a.coins -= EXTEND_COINS;
		game.phase.deadline += EXTEND_S * 1000L;
		game.room.push(game, Xml.iq("set", "jabber:iq:setextend", "<extend" + Xml.attr("GId", game.id)
				+ Xml.attr("PId", a.id) + "/>"), a);
	}

	/** {@code <newletter PId GId/>}: the vote is counted to all; more than half: a new letter, the round restarts. */
	private static void newLetterVote(Session s, Element e) {
		Account a = player(s, e);
		Game game = gameOf(s, e, a);
		if (a == null || game == null || !game.state.equals(PLAYING) || !inRound(game, a)
				|| !game.phase.letterVotes.add(a.id)) {
			return;
		}
		game.room.push(game, Xml.iq("set", "jabber:iq:setnewletter", ""), null);
		if (game.phase.letterVotes.size() * 2 > roundPlayers(game).size()) {
			game.letter = newLetter(game.letter);
			game.waiting.clear(); // late joiners enter play at a new letter
			game.room.push(game, Xml.iq("set", "jabber:iq:setnewletter", "<newletter" + Xml.attr("L", game.letter) + "/>"), null);
			newPhase(game, PLAYING, roundMillis(game));
		}
	}

	/** Done from every player: setfinishround, the clients keep 21 s. */
	private static void finishRound(Game game) {
		Phase phase = game.phase;
		phase.finishSent = true;
		phase.deadline = Math.min(phase.deadline, System.currentTimeMillis() + FINISH_S * 1000L + MARGIN_MS);
		schedule(game, phase);
		game.room.push(game, Xml.iq("set", "jabber:iq:setfinishround", "<finish" + Xml.attr("GId", game.id) + "/>"), null);
	}

	/** All answers are in, or the round's time is over: endofround to each player, then the answers review. */
	private static void endRound(Game game) {
		Phase phase = game.phase;
		game.answers.clear();
		for (Account a : game.players) {
			List<Answer> given = phase.answers.get(a.id);
			for (Game.Category c : game.categories) {
				Answer answer = given == null ? null : find(given, a.id, c.id);
				if (answer != null) {
					game.answers.add(answer);
				}
			}
		}
		int reviewS = REVIEW_S_PER_ANSWER * Math.max(1, game.answers.size());
		StringBuilder rows = new StringBuilder();
		for (Answer answer : game.answers) {
			rows.append(answerXml(answer, 0));
		}
		String all = element("roundanswersall", Xml.attr("TO", reviewS), rows);
		for (Account a : new ArrayList<>(game.players)) {
			send(game, a, Xml.iq("set", "jabber:iq:endofround", roundXml(game, a, all)));
		}
		newPhase(game, REVIEWING, reviewS * 1000L + MARGIN_MS);
	}

	// ---- challenges and votes ----------------------------------------------------------------

	/**
	 * {@code <endofchallenging GId><roundanswer PId answ CatId/>...</endofchallenging>} (the answers
	 * this player challenged), or the same list as {@code <challanswers>}.
	 */
	private static void challenges(Session s, Element e) {
		Account a = s.account;
		Game game = gameOf(s, e, a);
		if (e == null || a == null || game == null || !game.state.equals(REVIEWING) || !inRound(game, a)
				|| !game.phase.sent.add(a.id)) {
			return;
		}
		for (Element ra : Xml.children(e)) {
			Answer answer = find(game.answers, Xml.intAttr(ra, "PId", 0), Xml.intAttr(ra, "CatId", 0));
			if (answer != null) {
				answer.challenged = true;
			}
		}
		check(game);
	}

	/** Challenges are in: endofchallenging with their union (or none) to all, then the voting. */
	private static void endChallenging(Game game) {
		List<Answer> challenged = challenged(game);
		StringBuilder rows = new StringBuilder();
		for (Answer answer : challenged) {
			rows.append(answerXml(answer, 1));
		}
		game.room.push(game, Xml.iq("set", "jabber:iq:endofchallenging", element("challenged", "", rows)), null);
		int voteS = Math.max(VOTE_MIN_S, VOTE_S_PER_ANSWER * challenged.size());
		newPhase(game, VOTING, voteS * 1000L + MARGIN_MS);
	}

	/** {@code <endofvoting GId><roundanswer CatId PId IsChall IsAcc IsDen IsComp/>...</endofvoting>}. */
	private static void votes(Session s, Element e) {
		Account a = s.account;
		Game game = gameOf(s, e, a);
		if (e == null || a == null || game == null || !game.state.equals(VOTING) || !inRound(game, a)
				|| !game.phase.sent.add(a.id)) {
			return;
		}
		Set<Answer> voted = new HashSet<>();
		for (Element ra : Xml.children(e)) {
			Answer answer = find(game.answers, Xml.intAttr(ra, "PId", 0), Xml.intAttr(ra, "CatId", 0));
			if (answer == null || !answer.challenged || !voted.add(answer)) {
				continue;
			}
			if (Xml.intAttr(ra, "IsAcc", 0) == 1) {
				answer.accepted++;
			} else if (Xml.intAttr(ra, "IsDen", 0) == 1) {
				answer.denied++;
			} else if (Xml.intAttr(ra, "IsComp", 0) == 1) {
				answer.compromised++;
			}
		}
		check(game);
	}

	/** Votes are in: the round is scored, then the next round or the end of the game. */
	private static void endVoting(Game game) {
		for (Answer answer : game.answers) {
			game.points.merge(answer.author.id, score(game, answer), Integer::sum);
		}
		int best = 0;
		for (Account a : game.players) {
			best = Math.max(best, points(game, a));
		}
		if ((game.numRounds > 0 && game.roundId >= game.numRounds) || (game.numPoints > 0 && best >= game.numPoints)) {
			endGame(game);
		} else {
			nextRound(game);
		}
	}

	/** 10, or 5 when another player gave the same answer to the subject; 0 without the letter; denied 0, compromised half. */
	private static int score(Game game, Answer answer) {
		String text = answer.text.trim().toLowerCase(Locale.ROOT);
		if (!text.startsWith(game.letter.toLowerCase(Locale.ROOT))) {
			return 0;
		}
		int points = 10;
		for (Answer other : game.answers) {
			if (other.catId == answer.catId && other.author != answer.author
					&& other.text.trim().toLowerCase(Locale.ROOT).equals(text)) {
				points = 5;
			}
		}
		switch (verdict(answer)) {
		case 'D': return 0;
		case 'C': return points / 2;
		default: return points;
		}
	}

	/** A unchallenged or accepted, D denied, C compromised: strict majority, anything else compromise (as the client shows it). */
	private static char verdict(Answer answer) {
		if (!answer.challenged) {
			return 'A';
		}
		if (answer.accepted > answer.denied && answer.accepted > answer.compromised) {
			return 'A';
		}
		if (answer.denied > answer.accepted && answer.denied > answer.compromised) {
			return 'D';
		}
		return 'C';
	}

	// ---- next round, end of game -------------------------------------------------------------

	private static void nextRound(Game game) {
		String votes = votesXml(game);
		game.roundId++;
		game.letter = newLetter(game.letter);
		game.waiting.clear(); // late joiners enter play now
		StringBuilder scores = new StringBuilder();
		for (Account a : game.players) {
			scores.append("<score").append(Xml.attr("PId", a.id)).append(Xml.attr("Score", points(game, a))).append("/>");
		}
		for (Account a : new ArrayList<>(game.players)) {
			send(game, a, Xml.iq("set", "jabber:iq:setnextround", "<rresans>" + roundXml(game, a, "")
					+ element("playerScores", "", scores) + votes + "</rresans>"));
		}
		game.answers.clear();
		newPhase(game, PLAYING, roundMillis(game));
		int round = game.roundId;
		StandIn.later(SIT_OUT_GRACE_MS, () -> {
			if (!live(game) || game.roundId != round || !game.state.equals(PLAYING)) {
				return;
			}
			for (Account a : new ArrayList<>(game.players)) {
				if (game.sittingOut.contains(a.id) && game.has(a) && live(game)) {
					send(game, a, Xml.iq("result", "jabber:iq:checkifingame", "<removed/>"));
					LobbyHandler.leave(game.room, game, a);
				}
			}
		});
	}

	/** endofgame to each player (its own coins), stars by rank; trial accounts lose a game. */
	private static void endGame(Game game) {
		String votes = votesXml(game);
		game.state = ENDED;
		game.phase = new Phase(0); // sent = who left the end screen
		game.room.removeGame(game);
		ENDED_GAMES.add(game);
		List<Account> ranked = new ArrayList<>(roundPlayers(game));
		ranked.sort((x, y) -> points(game, y) - points(game, x));
		StringBuilder stats = new StringBuilder();
		for (Account a : ranked) {
			int rank = rank(game, a);
			int points = points(game, a);
			stats.append("<playerStats").append(Xml.attr("PId", a.id)).append(Xml.attr("username", a.username))
					.append(Xml.attr("points", points)).append(Xml.attr("gold", rank == 1 ? 1 : 0))
					.append(Xml.attr("silver", rank == 2 ? 1 : 0)).append(Xml.attr("bronze", rank == 3 ? 1 : 0)).append("/>");
			a.points += points;
			a.goldStars += rank == 1 ? 1 : 0;
			a.silverStars += rank == 2 ? 1 : 0;
			a.bronzeStars += rank == 3 ? 1 : 0;
			Accounts.gameEnded(a);
		}
		for (Account a : new ArrayList<>(game.players)) {
			send(game, a, Xml.iq("set", "jabber:iq:endofgame", "<statres" + Xml.attr("NumOfCoins", a.coins) + ">"
					+ element("statistics", "", stats) + votes + "</statres>"));
		}
	}

	/** {@code <endgamestat PId GId/>}: left the end screen; the last one there gets endofgamestatistics. */
	private static void leaveEndScreen(Session s, Element e) {
		Account a = player(s, e);
		Game game = ended(s.room, Xml.intAttr(e, "GId", 0));
		if (a == null || game == null || !game.phase.sent.add(a.id)) {
			return;
		}
		List<Account> still = onEndScreen(game);
		if (still.size() == 1) {
			send(game, still.get(0), Xml.iq("set", "jabber:iq:endofgamestatistics", ""));
		}
		if (still.size() <= 1) {
			ENDED_GAMES.remove(game);
		}
	}

	// ---- chat, sitting out, resume -----------------------------------------------------------

	/** {@code <chatmessage GId PId PName>text</chatmessage>} to every player of the game, the sender included. */
	private static void chat(Session s, Element e) {
		Account a = player(s, e);
		int gameId = Xml.intAttr(e, "GId", 0);
		Game game = s.room.games.get(gameId);
		List<Account> to;
		if (game != null && game.roundId >= 1) {
			to = game.players;
		} else {
			game = ended(s.room, gameId);
			to = game == null ? List.of() : onEndScreen(game);
		}
		if (a == null || !to.contains(a)) {
			return;
		}
		String packet = Xml.iq("set", "jabber:iq:setchatmessage", "<chatmessage" + Xml.attr("GId", game.id)
				+ Xml.attr("PId", a.id) + Xml.attr("PName", a.username) + ">" + Xml.esc(e.getTextContent()) + "</chatmessage>");
		for (Account b : new ArrayList<>(to)) {
			send(game, b, packet);
		}
	}

	/** {@code <autopause ap="1"/>} sitting out, {@code ap="0"} back, in the player's running games here. */
	private static void sitOut(Session s, Element e) {
		if (s.account == null || e == null) {
			return;
		}
		for (Game game : s.room.games.values()) {
			if (game.roundId >= 1 && game.has(s.account)) {
				if (Xml.intAttr(e, "ap", 0) == 1) {
					game.sittingOut.add(s.account.id);
				} else {
					game.sittingOut.remove(s.account.id);
				}
			}
		}
	}

	/** {@code <data GId RId RSt/>} or nothing; answered once the socket names its player (a reconnect). */
	private static void resumeRequest(Session s, Element data) {
		if (s.account == null) {
			PENDING_RESUMES.put(s, data);
		} else {
			resume(s, data);
		}
	}

	/** {@code <data cR/>}: seconds left in the phase the client names, or 0 (the client then sits out). */
	private static void resume(Session s, Element data) {
		Game game = data == null ? null : s.room.games.get(Xml.intAttr(data, "GId", 0));
		long left = 0;
		if (game != null && game.has(s.account) && game.phase != null && game.roundId == Xml.intAttr(data, "RId", -1)
				&& phaseNumber(game) == Xml.intAttr(data, "RSt", -1)) {
			left = Math.max(0, (game.phase.deadline - MARGIN_MS - System.currentTimeMillis()) / 1000);
		}
		if (left == 0 && game != null && game.has(s.account) && game.roundId >= 1) {
			game.sittingOut.add(s.account.id);
		}
		s.send("set", "jabber:iq:setresume", "<data" + Xml.attr("cR", left) + "/>");
	}

	// ---- phases ------------------------------------------------------------------------------

	private static void newPhase(Game game, String state, long millis) {
		game.state = state;
		Phase phase = new Phase(System.currentTimeMillis() + millis);
		game.phase = phase;
		schedule(game, phase);
	}

	/** A timer for the phase's deadline; it waits again if an extension moved the deadline. */
	private static void schedule(Game game, Phase phase) {
		StandIn.later(Math.max(0, phase.deadline - System.currentTimeMillis()), () -> {
			if (game.phase != phase || !live(game)) {
				return;
			}
			if (System.currentTimeMillis() < phase.deadline) {
				schedule(game, phase);
				return;
			}
			StandIn.log("game " + game.id + ": " + game.state + " timed out");
			switch (game.state) {
			case Game.PROMPTED: decideStart(game); break;
			case PLAYING: endRound(game); break;
			case REVIEWING: endChallenging(game); break;
			case VOTING: endVoting(game); break;
			default: break;
			}
		});
	}

	/** Moves the game on when every player the phase waits for has sent its packet. */
	private static void check(Game game) {
		Phase phase = game.phase;
		if (phase == null || !live(game)) {
			return;
		}
		List<Integer> expected = new ArrayList<>();
		for (Account a : game.state.equals(Game.PROMPTED) ? game.players : roundPlayers(game)) {
			expected.add(a.id);
		}
		boolean all = phase.sent.containsAll(expected);
		switch (game.state) {
		case Game.PROMPTED:
			if (all) {
				decideStart(game);
			}
			break;
		case PLAYING:
			if (all) {
				endRound(game);
			} else if (!phase.finishSent && phase.done.containsAll(expected)) {
				finishRound(game);
			}
			break;
		case REVIEWING:
			if (all) {
				endChallenging(game);
			}
			break;
		case VOTING:
			if (all) {
				endVoting(game);
			}
			break;
		default:
			break;
		}
	}

	// ---- helpers -----------------------------------------------------------------------------

	/** The game is still in its room's list. */
	private static boolean live(Game game) {
		return game.room.games.get(game.id) == game;
	}

	/** The players who take part in the current round (not the late joiners who wait). */
	private static List<Account> roundPlayers(Game game) {
		List<Account> list = new ArrayList<>();
		for (Account a : game.players) {
			if (!game.waiting.contains(a.id)) {
				list.add(a);
			}
		}
		return list;
	}

	private static boolean inRound(Game game, Account a) {
		return game.has(a) && !game.waiting.contains(a.id) && game.phase != null;
	}

	private static List<Account> onEndScreen(Game game) {
		List<Account> list = new ArrayList<>();
		for (Account a : roundPlayers(game)) {
			if (!game.phase.sent.contains(a.id)) {
				list.add(a);
			}
		}
		return list;
	}

	private static Game ended(Room room, int gameId) {
		for (Game game : ENDED_GAMES) {
			if (game.room == room && game.id == gameId) {
				return game;
			}
		}
		return null;
	}

	/** RSt as the client names the phases: 1 play, 2 answers review, 3 voting. */
	private static int phaseNumber(Game game) {
		switch (game.state) {
		case PLAYING: return 1;
		case REVIEWING: return 2;
		case VOTING: return 3;
		default: return 0;
		}
	}

	/** The packet's PId, else the player on the socket. */
	private static Account player(Session s, Element e) {
		Account a = Accounts.byId(Xml.intAttr(e, "PId", 0));
		return a != null ? a : s.account;
	}

	/** The game named by GId, else the player's running game in this room. */
	private static Game gameOf(Session s, Element e, Account a) {
		Game game = s.room.games.get(Xml.intAttr(e, "GId", 0));
		if (game == null && a != null) {
			for (Game g : s.room.games.values()) {
				if (g.roundId >= 1 && g.has(a)) {
					return g;
				}
			}
		}
		return game;
	}

	private static boolean hasCategory(Game game, int catId) {
		for (Game.Category c : game.categories) {
			if (c.id == catId) {
				return true;
			}
		}
		return false;
	}

	private static Answer find(List<Answer> answers, int playerId, int catId) {
		for (Answer answer : answers) {
			if (answer.is(playerId, catId)) {
				return answer;
			}
		}
		return null;
	}

	private static List<Answer> challenged(Game game) {
		List<Answer> list = new ArrayList<>();
		for (Answer answer : game.answers) {
			if (answer.challenged) {
				list.add(answer);
			}
		}
		return list;
	}

	private static int points(Game game, Account a) {
		return game.points.getOrDefault(a.id, 0);
	}

	/** 1 + the number of players with more points. */
	private static int rank(Game game, Account a) {
		int rank = 1;
		for (Account b : game.players) {
			if (points(game, b) > points(game, a)) {
				rank++;
			}
		}
		return rank;
	}

	private static long roundMillis(Game game) {
		return game.maxRoundTime * 1000L + MARGIN_MS;
	}

	/** A random letter of the client's set, other than the given one. */
	private static String newLetter(String not) {
		String letter;
		do {
			letter = String.valueOf(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		} while (letter.equals(not));
		return letter;
	}

	/** {@code <round Id L P MP R>children</round>} for one player: its points, the best points, its rank. */
	private static String roundXml(Game game, Account a, String children) {
		int best = 0;
		for (Account b : game.players) {
			best = Math.max(best, points(game, b));
		}
		return element("round", Xml.attr("Id", game.roundId) + Xml.attr("L", game.letter) + Xml.attr("P", points(game, a))
				+ Xml.attr("MP", best) + Xml.attr("R", rank(game, a)), children);
	}

	private static String answerXml(Answer answer, int challenged) {
		return "<roundanswer" + Xml.attr("PId", answer.author.id) + Xml.attr("CatId", answer.catId)
				+ Xml.attr("answ", answer.text) + Xml.attr("IsChall", challenged) + Xml.attr("IsAcc", 0)
				+ Xml.attr("IsDen", 0) + Xml.attr("IsComp", 0) + "/>";
	}

	/** {@code <votes><vote answ A D C PId CatId/>...</votes>}: the round's challenged answers. */
	private static String votesXml(Game game) {
		StringBuilder rows = new StringBuilder();
		for (Answer answer : challenged(game)) {
			rows.append("<vote").append(Xml.attr("answ", answer.text)).append(Xml.attr("A", answer.accepted))
					.append(Xml.attr("D", answer.denied)).append(Xml.attr("C", answer.compromised))
					.append(Xml.attr("PId", answer.author.id)).append(Xml.attr("CatId", answer.catId)).append("/>");
		}
		return element("votes", "", rows);
	}

	/** An element with attributes and children, self-closing when there are none. */
	private static String element(String name, String attrs, CharSequence children) {
		return children.length() == 0 ? "<" + name + attrs + "/>" : "<" + name + attrs + ">" + children + "</" + name + ">";
	}

	private static String unjoinPacket(int playerId, int gameId, int creatorId) {
		return Xml.iq("result", "jabber:iq:unjoingame", "<unjoin" + Xml.attr("PId", playerId) + Xml.attr("GId", gameId)
				+ Xml.attr("CId", creatorId) + Xml.attr("last", 0) + "/>");
	}

	/** Sends a packet to a player of the game if it is online in the game's room. */
	private static void send(Game game, Account a, String packet) {
		Session s = game.room.session(a.id);
		if (s != null) {
			s.send(packet);
		}
	}
}
