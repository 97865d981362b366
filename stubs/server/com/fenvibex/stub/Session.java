/*
 * Part of the stand-in for FenviBex's game servers, which can't be had here (see StandIn).
 * One client socket of a room: reads the client's packets, splits them at </iq>, skips malformed
 * ones, dispatches them, and sends packets by the client's framing rules (protocol.md 1.3).
 */
package com.fenvibex.stub;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import org.w3c.dom.Element;

public class Session {
	/** Pause after each packet, so that the client parses each one alone. */
	private static final long GAP_MS = 50;
	private static final String CLOSE = new String("close");

	public final Room room;
	/** Who is on this socket; null until check, reg, change or a heartbeat names the player. */
	public Account account;
	private final Socket socket;
	private final LinkedBlockingQueue<String> outbox = new LinkedBlockingQueue<>();
	private volatile boolean closed;

	Session(Room room, Socket socket) {
		this.room = room;
		this.socket = socket;
	}

	void start() {
		StandIn.thread("session-read", this::readLoop);
		StandIn.thread("session-write", this::writeLoop);
	}

	/** Queues one whole packet; the writer sends it in its own write, then waits a little. */
	public void send(String packet) {
		if (!closed) {
			outbox.add(packet);
		}
	}

	public void send(String type, String xmlns, String inner) {
		send(Xml.iq(type, xmlns, inner));
	}

	/** Binds this socket to a player: it is then online in this room (see Room.bind). */
	public void identify(Account a) {
		if (a != null && a != account) {
			room.bind(this, a);
			GameDriver.sessionIdentified(this);
		}
	}

	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		outbox.add(CLOSE);
		try {
			socket.close();
		} catch (Exception e) {
			// already closed
		}
		room.unbind(this);
		GameDriver.sessionClosed(this);
	}

	public boolean isClosed() {
		return closed;
	}

	private void readLoop() {
		try {
			Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			StringBuilder pending = new StringBuilder();
			char[] buffer = new char[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				pending.append(buffer, 0, n);
				int end;
				while ((end = pending.indexOf("</iq>")) >= 0) {
					String text = pending.substring(0, end + 5);
					pending.delete(0, end + 5);
					handle(text);
				}
			}
		} catch (Exception e) {
			StandIn.log(room.ip + " read ended: " + e);
		}
		synchronized (StandIn.LOCK) {
			close();
		}
	}

	private void writeLoop() {
		try {
			OutputStream out = socket.getOutputStream();
			while (true) {
				String packet = outbox.take();
				if (packet == CLOSE) {
					return;
				}
				StandIn.log(room.ip + " -> " + (account != null ? account.username : "?") + " " + packet);
				out.write(packet.getBytes(StandardCharsets.UTF_8));
				out.flush();
				Thread.sleep(GAP_MS);
			}
		} catch (Exception e) {
			StandIn.log(room.ip + " write ended: " + e);
		}
	}

	private void handle(String text) {
		int start = text.indexOf("<iq");
		if (start < 0) {
			return;
		}
		text = text.substring(start);
		StandIn.log(room.ip + " <- " + (account != null ? account.username : "?") + " " + text);
		Element iq;
		try {
			iq = Xml.parse(text);
		} catch (Exception e) {
			try {
				// the client inserts some user text unescaped: retry with lone '&' escaped
				iq = Xml.parse(text.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;"));
			} catch (Exception e2) {
				StandIn.log(room.ip + " skipped malformed packet: " + e2.getMessage());
				return;
			}
		}
		Element query = Xml.firstElement(iq);
		if (query == null || !query.getNodeName().equals("query")) {
			return;
		}
		String type = iq.getAttribute("type").toLowerCase();
		String xmlns = query.getAttribute("xmlns").toLowerCase();
		Element inner = Xml.firstElement(query);
		synchronized (StandIn.LOCK) {
			try {
				dispatch(type, xmlns, inner);
			} catch (RuntimeException e) {
				StandIn.log(room.ip + " handler failed on " + xmlns + ": " + e);
				e.printStackTrace();
			}
		}
	}

	private void dispatch(String type, String xmlns, Element inner) {
		if (xmlns.equals("jabber:iq:auth")) {
			// delayed: the client sets its callback target only after opening the socket
			StandIn.later(300, () -> send("result", "jabber:iq:auth", ""));
		} else if (xmlns.equals("jabber:iq:testconn")) {
			send("result", "jabber:iq:testconn", "");
			// after a reconnect the heartbeat is the first packet that names the player
			for (Element e : Xml.children(inner)) {
				if (account == null) {
					identify(Accounts.byId(Xml.intAttr(e, "PId", 0)));
				}
			}
		} else if (!AccountHandler.handle(this, type, xmlns, inner)
				&& !LobbyHandler.handle(this, type, xmlns, inner)) {
			GameDriver.handle(this, type, xmlns, inner);
		}
	}
}
