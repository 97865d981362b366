/*
 * Runs a chat exchange in a started game between the app's user and one raw-socket player. The
 * app's message must appear in its own list, reach bob as a setchatmessage packet and clear the
 * input box. Bob's reply must then appear even though two odd packets were pushed down the app's
 * session first.
 */
package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvibex.stub.StandIn;

import org.junit.Test;

/** Job 9 of issue 5: chat during the game. */
public class ChatTest extends GameJobTest {

	@Test
	public void chatDuringTheGameReachesEveryPlayer() throws Exception {
		RawPlayer bob = rawPlayer();
		startGame(bob);
		app.type("txtChatMessage", "good luck all");
		app.tap("btnSendChat");
		app.waitUntil("my message shown", 10, () -> row("lvChatMessages", "good luck all") >= 0);
		String got = bob.await("jabber:iq:setchatmessage");
		// Bob's copy must name the app's user in PName and carry the text unchanged.
		assertTrue(got, got.contains("PName=\"" + me + "\">good luck all</chatmessage>"));
		assertEquals("", app.text("txtChatMessage"));
		synchronized (StandIn.LOCK) {
			// a newline between packets and an iq without a query: the packets after them still count
			room().session(myId()).send("\n");
			// The iq has a type but no query element inside it.
			room().session(myId()).send("<iq type=\"result\"></iq>");
		}
		bob.send("set", "jabber:iq:setchatmessage", "<chatmessage GId=\"" + gameId + "\" PId=\"" + bob.id + "\" PName=\""
				+ bob.name + "\">thanks</chatmessage>");
		app.waitUntil("bob's message shown", 10, () -> row("lvChatMessages", "thanks") >= 0);
		// The reply's row also shows its sender's name.
		assertTrue(row("lvChatMessages", bob.name) >= 0);
	}
}
