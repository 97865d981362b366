package com.fenvibex.play;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Another player in a test: a raw socket on a game room of the stand-in, speaking the protocol
 * as the app does, so that a test can play with or against the app.
 */
public class RawPlayer implements Closeable {

	private final Socket socket;
	private final Writer out;
	private final List<String> packets = new ArrayList<>();
	public int id;
	public String name;

	public RawPlayer(String roomAddress) throws IOException {
		socket = new Socket(roomAddress, 5222);
		out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(this::read, "raw-player");
		// A daemon thread, so a test that never closes the player does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
		// The constructor waits for the auth reply, so register or logIn never runs before the
		// room has answered.
		sendRaw("<iq type='get' to='www.server.example' id='auth1'><query xmlns='jabber:iq:auth'/></iq>");
		await("jabber:iq:auth");
	}

	private void read() {
		try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
			StringBuilder buffer = new StringBuilder();
			char[] chunk = new char[8192];
			int n;
			// A packet split across reads stays in the buffer until its "</iq>" arrives; one read
			// holding several packets yields each in turn.
			while ((n = in.read(chunk)) != -1) {
				buffer.append(chunk, 0, n);
				int end;
				while ((end = buffer.indexOf("</iq>")) >= 0) {
					// 5 is the length of "</iq>". Any text before the first packet, such as a
					// stream header, stays at the front of that packet.
					int cut = end + 5;
					synchronized (packets) {
						packets.add(buffer.substring(0, cut));
						// Wakes every await so it can scan the new packet.
						packets.notifyAll();
					}
					buffer.delete(0, cut);
				}
			}
		} catch (IOException closed) {
			// the test is over
		}
	}

	public void sendRaw(String packet) throws IOException {
		// The writer is buffered, so every packet is flushed at once.
		out.write(packet + "\n");
		out.flush();
	}

	public void send(String type, String xmlns, String inner) throws IOException {
		sendRaw("<iq to=\"\" from=\"\" type=\"" + type + "\"><query xmlns=\"" + xmlns + "\">" + inner + "</query></iq>");
	}

	/** Waits for the next packet that contains the fragment, and takes it and those before it. */
	public String await(String fragment) {
		// One 20 s deadline covers all the wakes, not 20 s for each.
		long end = System.currentTimeMillis() + 20000;
		synchronized (packets) {
			while (true) {
				for (int i = 0; i < packets.size(); i++) {
					if (packets.get(i).contains(fragment)) {
						String found = packets.get(i);
						// Earlier packets that did not match are dropped too, so a later await can
						// never find them.
						packets.subList(0, i + 1).clear();
						return found;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("no packet with " + fragment + " in " + packets);
				}
				try {
					// The loop rescans after every wake, so spurious wakeups and unrelated packets
					// are harmless.
					packets.wait(left);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** The value of an attribute in a packet. */
	public static String attr(String packet, String name) {
		// \b keeps "Id" from matching inside "GId", since no word boundary lies between G and I.
		// Only the first match counts.
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(packet);
		if (!m.find()) {
			throw new AssertionError("no " + name + " in " + packet);
		}
		return m.group(1);
	}

	private static String player(String name) {
		return "<player Username=\"" + name + "\" Password=\"secret\" EMail=\"" + name
				+ "@example.com\" SearchEngine=\"1\" UserType=\"0\" NumOfCoins=\"0\" ServerIP=\"\" ParentCode=\"\" ></player>";
	}

	/** Registers a new account on this socket. */
	public RawPlayer register(String name) throws IOException {
		this.name = name;
		send("set", "jabber:iq:reg", player(name));
		// The reply's PlayerId becomes this player's id; a missing or non-numeric value fails the
		// test.
		id = Integer.parseInt(attr(await("jabber:iq:reg"), "PlayerId"));
		return this;
	}

	/** Logs in an existing account on this socket. */
	public RawPlayer logIn(String name) throws IOException {
		this.name = name;
		send("get", "jabber:iq:check", player(name));
		id = Integer.parseInt(attr(await("jabber:iq:check"), "PlayerId"));
		return this;
	}

	/**
	 * Publishes a game in this room, as the app's Game.ToXML does: the first {@code subjects}
	 * standard subjects, 20 s a subject, 5 rounds (or {@code points} points when not 0); returns
	 * its id.
	 */
	public int publish(String gameName, String language, int minPlayers, int maxPlayers, int subjects, int points,
			boolean isPrivate, String... invites) throws IOException {
		// GId is 0 until the room assigns one. Example: 3 subjects give MaxRT 60. Points 0 give 5
		// rounds; any other points value gives 0 rounds.
		StringBuilder xml = new StringBuilder("<game GId=\"0\" Name=\"" + gameName + "\" CId=\"" + id + "\" PubId=\"" + id
				+ "\" MinP=\"" + minPlayers + "\" MaxP=\"" + maxPlayers + "\" MaxRT=\"" + subjects * 20 + "\" NumR=\""
				+ (points == 0 ? 5 : 0) + "\" NumPts=\"" + points + "\" Lang=\"" + language + "\" IsP=\"" + (isPrivate ? 1 : 0)
				+ "\"><categories>");
		for (int i = 1; i <= subjects; i++) {
			// Standard subjects are sent only by id, 1 to subjects, with empty names.
			xml.append("<category Id=\"").append(i).append("\" CategoryName=\"\" Desc=\"\"></category>");
		}
		xml.append("</categories><players><player PId=\"").append(id).append("\" un=\"").append(name)
				.append("\" Email=\"\"></player></players><invites>");
		for (String in : invites) {
			xml.append("<invite in=\"").append(in).append("\"></invite>");
		}
		send("set", "jabber:iq:publishgame", xml.append("</invites></game>").toString());
		// The room's reply carries the id of the new game.
		return Integer.parseInt(attr(await("jabber:iq:publishgame"), "GId"));
	}

	/** Joins a game; the reply (the game, or maxplayer) is left for await. */
	public void join(int gameId) throws IOException {
		send("set", "jabber:iq:joingame", "<join GId=\"" + gameId + "\" PId=\"" + id + "\"></join>");
	}

	/** Leaves a game (no reply). */
	public void leave(int gameId) throws IOException {
		send("set", "jabber:iq:unjoingame", "<unjoin PId=\"" + id + "\" GId=\"" + gameId + "\"></unjoin>");
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
