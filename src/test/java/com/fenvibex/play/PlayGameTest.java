package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.stub.StandIn;

import org.junit.Test;

/** Jobs 1 to 5 of issue 5: the start prompt, a round, Done and extend, a new letter, sitting out, players, web. */
public class PlayGameTest extends GameJobTest {

	@Test
	public void acceptingThePromptOpensTheGameOnTheRoundsLetter() throws Exception {
		startGame(rawPlayer());
		assertEquals(game().letter.toUpperCase(), letter());
		assertEquals("Round: 1/2", app.text("lblRoundPlayGame"));
		// the round's deadline is at most the round's 40 s away
		long left = AppManagerSingleton.getAppManager().CRE.getTimeInMillis() - System.currentTimeMillis();
		assertTrue(left + " ms to the deadline", left <= 40000);
	}

	@Test
	public void decliningThePromptLeavesTheGame() throws Exception {
		me = registerNewUser();
		String name = createAndPublish();
		RawPlayer bob = rawPlayer();
		join(bob);
		app.waitForText("Tap OK to Start Game", 20);
		app.tap("btnCancelDialog");
		app.waitSeconds(1);
		assertEquals(String.valueOf(myId()), RawPlayer.attr(bob.await("jabber:iq:unjoingame"), "PId"));
		assertFalse(game().has(myAccount()));
		assertFalse(app.current() instanceof PlayGameActivity);
		assertTrue(app.screen(), app.screen().contains("listMyGames ListView rows=0"));
	}

	@Test
	public void aRoundsAnswersMovingBetweenSubjectsReachTheServerAtItsEnd() throws Exception {
		RawPlayer bob = rawPlayer();
		startGame(bob);
		String l = letter();
		// Only the rest of each answer is typed, because the field already holds the round's
		// letter; the server later receives l plus these characters.
		app.type("txtAnswerPlayGame", "nt");
		app.tapText(">");
		assertEquals("Cities", app.text("lblCategoryNamePlayGame"));
		app.type("txtAnswerPlayGame", "ity");
		app.tapText("Subjects");
		// Row 3 of the Subjects list is Rivers, the fourth subject. From there fling(false) goes
		// back to Countries and fling(true) forward to Rivers again, and two taps on < step back
		// through Countries to Cities.
		app.item("lstPlayers", 3);
		assertEquals("Rivers", app.text("lblCategoryNamePlayGame"));
		app.type("txtAnswerPlayGame", "iver");
		fling(false);
		assertEquals("Countries", app.text("lblCategoryNamePlayGame"));
		app.type("txtAnswerPlayGame", "ountry");
		fling(true);
		assertEquals("Rivers", app.text("lblCategoryNamePlayGame"));
		assertEquals("iver", app.text("txtAnswerPlayGame"));
		app.tapText("<");
		app.tapText("<");
		assertEquals("ity", app.text("txtAnswerPlayGame"));
		answers(bob, l + "x", "", "", "");
		toAnswersReview();
		String end = bob.await("jabber:iq:endofround");
		int i = 0;
		// The expected answers follow the subject order, not the typing order: SUBJECTS[0] got nt,
		// Cities got ity, the third subject got ountry and Rivers got iver.
		for (String typed : new String[] { "nt", "ity", "ountry", "iver" }) {
			assertTrue(end, end.contains("PId=\"" + myId() + "\" CatId=\"" + SUBJECTS[i++] + "\" answ=\"" + l + typed + "\""));
		}
	}

	@Test
	public void doneFinishesTheRoundEarlyAndExtendingCostsCoinsUntilThereAreTooFew() throws Exception {
		me = registerNewUser();
		synchronized (StandIn.LOCK) {
			// Five coins pay for exactly one extension, which leaves 0, so the second Extend finds
			// too few coins.
			myAccount().coins = 5;
		}
		RawPlayer bob = rawPlayer();
		startGame(bob);
		for (String typed : new String[] { "a", "b", "c", "d" }) {
			app.type("txtAnswerPlayGame", typed);
			app.tapText(">");
		}
		app.tap("btnDonePlayGame");
		app.waitForText("Are you sure?", 2);
		app.tapText("Yes");
		// Once both players have pressed Done, the server shortens the round, which the test sees
		// as at most 21 seconds left.
		bob.send("set", "jabber:iq:endofround", "<endrbyplayer PId=\"" + bob.id + "\" GId=\"" + gameId + "\"></endrbyplayer>");
		app.waitUntil("the round cut to 21 s", 10, () -> secondsLeft() <= 21);
		app.waitUntil("Extend shown", 3, () -> app.find("btnExtendPlayGame").isShown());
		int before = secondsLeft();
		app.tap("btnExtendPlayGame");
		// One extension adds 15 seconds or so. The margin of 14 allows a second to pass between
		// the two readings.
		assertTrue(secondsLeft() >= before + 14);
		assertEquals("0", app.text("lblNumOfCoinsChat"));
		app.waitSeconds(1);
		assertEquals(String.valueOf(myId()), RawPlayer.attr(bob.await("jabber:iq:setextend"), "PId"));
		assertEquals(0, myAccount().coins);
		app.tap("btnExtendPlayGame");
		app.waitForText("you do not have enough coins to extend time", 2);
	}

	@Test
	public void votingForANewLetterRestartsTheRoundOnIt() throws Exception {
		RawPlayer bob = rawPlayer();
		startGame(bob);
		String first = letter();
		app.tap("btnNewLetterVotePlayGame");
		// The vote button's text ends with the vote count. bob's vote, sent after he receives the
		// app's, makes the server draw a new letter and restart the clock with at least 38 seconds
		// left.
		app.waitUntil("the vote counted", 10, () -> app.text("btnNewLetterVotePlayGame").endsWith("1"));
		bob.await("jabber:iq:setnewletter");
		bob.send("set", "jabber:iq:setnewletter", "<newletter PId=\"" + bob.id + "\" GId=\"" + gameId + "\"></newletter>");
		app.waitUntil("the new letter", 10, () -> app.current() instanceof PlayGameActivity && !letter().equals(first));
		assertEquals(game().letter.toUpperCase(), letter());
		assertNotEquals(first, letter());
		assertTrue(secondsLeft() >= 38);
	}

	@Test
	public void sittingOutAndComingBackThePlayersAndScoresAndAWebSearch() throws Exception {
		RawPlayer bob = rawPlayer();
		startGame(bob);
		app.tapText("Pause");
		app.waitForText("I'm back", 2);
		app.waitUntil("the server told", 5, () -> sittingOut());
		app.tapText("I'm back");
		app.waitUntil("the server told", 5, () -> !sittingOut());

		app.tapText("Players");
		assertEquals(2, ((android.widget.ListView) app.find("lstPlayers")).getCount());
		assertTrue(row("lstPlayers", me) >= 0);
		assertTrue(row("lstPlayers", bob.name) >= 0);
		app.tap("btnOkPlayers");

		app.tapText("Web");
		assertEquals("http://www.google.com", ((android.webkit.WebView) app.find("webBrowser")).getUrl());
		// Back from the web view, the round screen shows again with no dialog over it.
		app.tap("btnBackToGame");
		assertTrue(app.current() instanceof PlayGameActivity);
		assertEquals(null, app.dialog());
	}

	private boolean sittingOut() {
		synchronized (StandIn.LOCK) {
			return game().sittingOut.contains(myId());
		}
	}
}
