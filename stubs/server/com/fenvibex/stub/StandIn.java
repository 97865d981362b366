/*
 * A stand-in for FenviBex's game servers (the SOAP room list and the game rooms), which can't be
 * had here. It lets the project's code run: every answer is computed from what the clients sent,
 * state lives in memory for the run. Wire protocol: shared/protocol.md; the client code wins.
 *
 * Classes
 *   StandIn        main, ensureRunning(), the rooms, the standard categories, the news image,
 *                  the lock, the timer.
 *   RoomList       HTTP on 127.0.0.1:8089: the SOAP GetServerList answer (any path, absolute URI ok).
 *   Room           one game room: TCP 5222 on its address (127.0.0.1, 127.0.0.2); who is online
 *                  there (online: player id -> Session) and its games (games: id -> Game).
 *   Session        one client socket: splits packets at </iq>, skips malformed ones, dispatches;
 *                  send(String) queues a whole packet, written alone with a 50 ms gap.
 *   Account(s)     accounts shared by the rooms (profile, trial, coins, past players).
 *   Game           a game: the published settings, players (join order), lateJoiners, invites,
 *                  roundId (RId, 0 = not started) and state (WAITING, PROMPTED, then the game part's).
 *   Xml            escaping, packet building (Xml.iq), parsing helpers.
 *   AccountHandler auth-side requests: reg, check, change, update, passwords, e-mail, profile,
 *                  friends, news, promo code, purchase, categories, languages, room lists, disconnect.
 *   LobbyHandler   publishgame, getgames, getfilteredgames, getgameprofiles, joingame, unjoingame,
 *                  inviteplayer; pushes newplayer, unjoin, sendinvite, inviteonotherserver, startgame.
 *   GameDriver     the game part (protocol 5.4 onward), written separately; its hooks are called here.
 *
 * Hooks for the game part (all called with StandIn.LOCK held; hold it too in your own timers,
 * e.g. through StandIn.later, which takes it):
 *   GameDriver.handle(session, type, xmlns, inner)  every namespace the core does not handle
 *                                                    (startgame, endofround, chat, setresume, ...).
 *   GameDriver.startPrompted(room, game)             startgame was just pushed to the game's players
 *                                                    (5 s after it reached MinP); game.state == PROMPTED.
 *   GameDriver.playerJoined(room, game, account)     a join to a game past WAITING (ILJ set if RId >= 1).
 *   GameDriver.playerLeft(room, game, account)       an unjoin from a game past WAITING, after the pushes.
 *   GameDriver.sessionIdentified(session) / sessionClosed(session)   reconnects, resume; a socket
 *                  replaced by a newer one of the same player is closed too (then room.session(id) != it).
 * Useful calls: room.session(playerId) -> Session or null; StandIn.roomOf(account) -> the room
 *   where the player is online; room.push(game, packet, exceptOrNull);
 *   session.send(Xml.iq(type, xmlns, inner)); account.playerXml(ilj) / profileXml(); game.toXml();
 *   LobbyHandler.leave(room, game, account) removes a player with the unjoin pushes;
 *   room.removeGame(game); Accounts.gameEnded(account) when a game the account played ends.
 */
package com.fenvibex.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class StandIn {
	/** The room list's port (RoomList.PORT), for http.proxyPort. */
	public static final int HTTP_PORT = RoomList.PORT;
	/** The loopback network of the rooms and the room list: 127.0.0 unless -Dstandin.net says otherwise. */
	public static final String NET = System.getProperty("standin.net", "127.0.0");
	/** Guards all state: packets are handled, and timers run, holding it. */
	public static final Object LOCK = new Object();
	public static final List<Room> ROOMS = List.of(
			new Room(NET + ".1", "Room 1", List.of("English", "German")),
			new Room(NET + ".2", "Room 2", List.of("English", "Spanish")));
	public static final List<Game.Category> CATEGORIES = categories();
	/** The news: a small solid PNG, Base64 without line breaks. */
	public static final String NEWS_IMAGE = newsImage();

	private static final boolean LOG = Boolean.getBoolean("standin.log");
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "standin-timer");
		t.setDaemon(true);
		return t;
	});
	private static boolean running;

	/**
	 * Starts the room list and both rooms in this JVM, unless they run already (here or in
	 * another process: the HTTP port is taken). Returns true if this call started them.
	 */
	public static synchronized boolean ensureRunning() {
		if (running) {
			return false;
		}
		try {
			RoomList.start();
		} catch (BindException e) {
			return false;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in: cannot start the room list", e);
		}
		try {
			for (Room room : ROOMS) {
				room.start();
			}
		} catch (Exception e) {
			throw new IllegalStateException("stand-in: cannot open the game rooms", e);
		}
		running = true;
		return true;
	}

	public static void main(String[] args) throws InterruptedException {
		if (!ensureRunning()) {
			System.out.println("Stand-in not started: port " + HTTP_PORT + " is taken (one already runs?)");
			System.exit(1);
		}
		System.out.println("FenviBex stand-in: room list http://" + NET + ".1:" + HTTP_PORT
				+ "/ (use http.proxyHost=" + NET + ".1 http.proxyPort=" + HTTP_PORT + "), rooms " + NET + ".1:"
				+ Room.PORT + " and " + NET + ".2:" + Room.PORT);
		Thread.currentThread().join();
	}

	/** Runs the task after a delay, holding LOCK. */
	public static void later(long millis, Runnable task) {
		TIMER.schedule(() -> {
			synchronized (LOCK) {
				try {
					task.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, millis, TimeUnit.MILLISECONDS);
	}

	/** The room where the player is online, or null. */
	public static Room roomOf(Account a) {
		for (Room room : ROOMS) {
			if (room.online.containsKey(a.id)) {
				return room;
			}
		}
		return null;
	}

	/** All languages the rooms host. */
	public static List<String> languages() {
		List<String> all = new ArrayList<>();
		for (Room room : ROOMS) {
			for (String l : room.languages) {
				if (!all.contains(l)) {
					all.add(l);
				}
			}
		}
		return all;
	}

	public static Game.Category category(int id) {
		for (Game.Category c : CATEGORIES) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	static void thread(String name, Runnable body) {
		Thread t = new Thread(body, name);
		t.setDaemon(true);
		t.start();
	}

	static void log(String line) {
		if (LOG) {
			System.err.println("[stand-in] " + line);
		}
	}

	private static List<Game.Category> categories() {
		String[] names = { "Animals", "Cities", "Countries", "Rivers", "Mountains", "Plants", "Fruits",
				"Vegetables", "Foods", "Drinks", "Boys names", "Girls names", "Occupations", "Sports",
				"Musical instruments", "Colors", "Tools", "Clothing", "Furniture", "Body parts", "Birds",
				"Fish", "Insects", "Trees", "Flowers", "Cars", "Famous people", "Movies", "Books",
				"Songs", "Bands", "Games", "Hobbies", "School subjects", "Things in a kitchen",
				"Things at the beach", "Islands", "Capitals", "Languages", "Desserts" };
		List<Game.Category> list = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			list.add(new Game.Category(i + 1, names[i], "Any of the " + names[i].toLowerCase(), i < 8 ? 1 : 0, 0));
		}
		return List.copyOf(list);
	}

	private static String newsImage() {
		try {
			BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0x2E7D32));
			g.fillRect(0, 0, 32, 32);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return Base64.getEncoder().encodeToString(png.toByteArray());
		} catch (Exception e) {
			throw new IllegalStateException("stand-in: cannot make the news image", e);
		}
	}
}
