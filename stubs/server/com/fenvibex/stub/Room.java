/*
 * Part of the stand-in for FenviBex's game servers, which can't be had here (see StandIn).
 * One game room: a TCP server on port 5222 of its own loopback address, who is online there,
 * and its games.
 */
package com.fenvibex.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Room {
	public static final int PORT = 5222;
	private static int nextGameId = 1;

	public final String ip;
	public final String name;
	public final List<String> languages;
	/** Who is online here: player id to that player's socket. */
	public final Map<Integer, Session> online = new LinkedHashMap<>();
	/** The room's games by id, oldest first. */
	public final Map<Integer, Game> games = new LinkedHashMap<>();
	private ServerSocket server;

	public Room(String ip, String name, List<String> languages) {
		this.ip = ip;
		this.name = name;
		this.languages = languages;
	}

	void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(ip), PORT));
		StandIn.thread("room-" + ip, this::acceptLoop);
	}

	private void acceptLoop() {
		while (true) {
			try {
				Socket socket = server.accept();
				socket.setTcpNoDelay(true);
				new Session(this, socket).start();
			} catch (IOException e) {
				StandIn.log(ip + " accept failed: " + e);
				return;
			}
		}
	}

	/** Puts the player online here on this socket; an older socket of the same player is closed. */
	void bind(Session session, Account a) {
		if (session.account != null) {
			unbind(session);
		}
		session.account = a;
		Session older = online.put(a.id, session);
		if (older != null && older != session) {
			older.close();
		}
	}

	void unbind(Session session) {
		if (session.account != null && online.get(session.account.id) == session) {
			online.remove(session.account.id);
		}
	}

	/** The socket of a player online here, or null. */
	public Session session(int playerId) {
		return online.get(playerId);
	}

	/** Sends a packet to every player of the game who is online here, except one (may be null). */
	public void push(Game game, String packet, Account except) {
		for (Account a : new ArrayList<>(game.players)) {
			Session s = online.get(a.id);
			if (a != except && s != null) {
				s.send(packet);
			}
		}
	}

	public Game newGame() {
		Game game = new Game(nextGameId++, this);
		games.put(game.id, game);
		return game;
	}

	public void removeGame(Game game) {
		games.remove(game.id);
	}

	public boolean hosts(String language) {
		for (String l : languages) {
			if (l.equalsIgnoreCase(language)) {
				return true;
			}
		}
		return false;
	}

	/** {@code <server ServerName ServerIP Max Curr><languages><language LangName/>...</languages></server>} */
	public String toXml() {
		StringBuilder xml = new StringBuilder("<server");
		xml.append(Xml.attr("ServerName", name)).append(Xml.attr("ServerIP", ip))
				.append(Xml.attr("Max", 999)).append(Xml.attr("Curr", online.size())).append("><languages>");
		for (String l : languages) {
			xml.append("<language").append(Xml.attr("LangName", l)).append("/>");
		}
		return xml.append("</languages></server>").toString();
	}
}
