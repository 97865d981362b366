package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.fenvibex.stub.Session;
import com.fenvibex.stub.StandIn;

import org.junit.Test;

/** Jobs 10 and 11 of issue 5: quitting a running game, the last player, resuming after a dropped connection. */
public class LeaveAndResumeTest extends GameJobTest {

	@Test
	public void quittingARunningGameLeavesItAndTellsTheLastPlayer() throws Exception {
		RawPlayer bob = rawPlayer();
		startGame(bob);
		app.tapText("Quit");
		app.waitForText("Are you sure you want to quit game", 2);
		app.tapText("Quit");
		onScreen(StartActivity.class, 10);
		app.waitSeconds(1);
		String unjoin = bob.await("jabber:iq:unjoingame");
		assertEquals(String.valueOf(myId()), RawPlayer.attr(unjoin, "PId"));
		assertEquals("1", RawPlayer.attr(unjoin, "last"));
		// game() can be null once the game has been removed, so the check accepts either that or
		// the player no longer being in it.
		assertFalse(game() != null && game().has(myAccount()));
	}

	@Test
	public void theLastRemainingPlayerIsToldTheGameEnded() throws Exception {
		RawPlayer bob = rawPlayer();
		String name;
		startGame(bob);
		name = game().name;
		// bob leaves through the raw protocol, so the app is the only player left. The game ends,
		// and the app returns home with an explanation.
		bob.send("set", "jabber:iq:unjoingame", "<unjoin PId=\"" + bob.id + "\" GId=\"" + gameId + "\"></unjoin>");
		onScreen(StartActivity.class, 10);
		app.waitForText("Game \"" + name + "\" ended: all other players quit the game.", 5);
	}

	@Test
	public void aDroppedConnectionResumesTheRound() throws Exception {
		RawPlayer bob = rawPlayer();
		startGame(bob);
		Session old = drop();
		app.type("txtAnswerPlayGame", "nt");
		// Reconnection is polled for up to 30 seconds. The comparison with old rules out the
		// closed session still being registered.
		app.waitUntil("a new connection", 30, () -> session() != null && session() != old);
		app.waitSeconds(1);
		assertTrue(app.current() instanceof PlayGameActivity);
		// The resumed round must still have time left on its clock.
		assertTrue(secondsLeft() > 0);
		answers(bob, letter() + "x", "", "", "");
		toAnswersReview();
		assertTrue(bob.await("jabber:iq:endofround").contains("PId=\"" + myId() + "\" CatId=\"1\""));
	}

	/** Slip 10: resumed in the answers review, the review keeps the server's seconds. */
	@Test
	public void aDroppedConnectionInTheAnswersReviewKeepsItsTime() throws Exception {
		RawPlayer bob = rawPlayer();
		startGame(bob);
		String l = letter();
		app.type("txtAnswerPlayGame", "nt");
		app.tapText(">");
		app.type("txtAnswerPlayGame", "ity");
		answers(bob, l + "x", l + "y", "", "");
		toAnswersReview();
		// The drop comes after the app has reached the answers review. On reconnection the app
		// must come back to ChallengeActivity, not a fresh round, while the server's game still
		// has a phase set.
		Session old = drop();
		app.waitUntil("a new connection", 30, () -> session() != null && session() != old);
		app.waitSeconds(5);
		assertTrue(app.current() instanceof ChallengeActivity);
		assertFalse(app.find("lblChallengingDoneTitle").isShown());
		synchronized (StandIn.LOCK) {
			assertFalse(game().phase == null);
		}
		finishReview();
		challenges(bob);
		onScreen(ChallengeReviewNewActivity.class, 20);
	}

	/** The server says twice that it is down; each OK on its prompt opens a new connection. */
	@Test
	public void eachReconnectAfterTheServerIsDownConnectsAgain() throws Exception {
		me = registerNewUser();
		for (int i = 0; i < 2; i++) {
			Session old = session();
			synchronized (StandIn.LOCK) {
				// Each pass sends noserver on the current session and waits for a session other
				// than that one, so the second pass proves that a reconnect also works after an
				// earlier reconnect.
				old.send("set", "jabber:iq:noserver", "");
			}
			app.waitForText("Server is down! Try to reconnect?", 10);
			app.tapText("OK");
			app.waitUntil("a new connection", 30, () -> session() != null && session() != old);
		}
	}

	private Session session() {
		synchronized (StandIn.LOCK) {
			return room().session(myId());
		}
	}

	/** The server side drops the app's connection. */
	private Session drop() {
		Session s = session();
		synchronized (StandIn.LOCK) {
			s.close();
		}
		assertNotSame(null, s);
		return s;
	}
}
