/*
 * Tests of the single-player screens: chat, a whole game from the list to the stats screen, and
 * cancelling the countdown. Views are read through row, which returns a list row's drawn view when
 * it is on screen and builds one from the adapter otherwise. Subjects are checked against
 * StandIn.CATEGORIES and letters against the app manager's Letters. The full-game test reads the
 * subject and round counts from the info panel and sizes its loops and expected texts from them.
 */
package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.stub.Game;
import com.fenvibex.stub.StandIn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Single player: the games list, a game started, rounds played, answers reviewed and marked, scores, the end. */
public class SinglePlayerTest extends AppTest {

	/** Row n of a list as the list draws it (the shown row when it is on the screen). */
	private View row(String list, int n) {
		AdapterView<?> view = (AdapterView<?>) app.find(list);
		// The child index is relative to the first visible row: with row 2 first on screen, row 5
		// is child 3; getChildAt gives null when the row is off screen.
		View shown = view.getChildAt(n - view.getFirstVisiblePosition());
		// A row built this way is fresh, so reading it works but a click on it may not reach the
		// screen's list.
		return shown != null ? shown : view.getAdapter().getView(n, null, view);
	}

	private void tapInRow(String list, int n, int buttonId) {
		// Clicks the button inside the row, then lets the app handle the click.
		row(list, n).findViewById(buttonId).performClick();
		app.settle();
	}

	private List<String> categoryNames() {
		List<String> names = new ArrayList<>();
		for (Game.Category c : StandIn.CATEGORIES) {
			names.add(c.name);
		}
		return names;
	}

	@Test
	public void chatInASinglePlayerGameShowsEachMessageAsSent() {
		registerNewUser();
		app.tapText("Single Player");
		app.waitForActivity(SinglePlayerGamesActivity.class, 5);
		app.item("listAllGames", 0);
		app.tap("btnPlayGame");
		app.waitForActivity(PlaySinglePlayerGameActivity.class, 10);
		for (int i = 1; i <= 3; i++) {
			app.type("txtChatMessage", "note " + i);
			app.tap("btnSendChat");
		}
		assertEquals(3, ((ListView) app.find("lvChatMessages")).getCount());
		// Row 2 holds the third and last message sent.
		assertEquals("note 3", ((TextView) row("lvChatMessages", 2).findViewById(R.id.tvMessageChat)).getText().toString());
		// the player leaves the game, so its round clock stops with it
		app.tapText("Quit");
		app.waitForText("Are you sure you want to quit game", 2);
		app.tapText("Quit");
		app.waitForActivity(StartActivity.class, 5);
	}

	@Test
	public void singlePlayerGameFromTheListToTheEndScreen() {
		String me = registerNewUser();
		app.tapText("Single Player");
		app.waitForActivity(SinglePlayerGamesActivity.class, 5);
		ListView games = (ListView) app.find("listAllGames");
		// Six games are listed; the last one is used.
		assertEquals(6, games.getCount());
		int last = games.getCount() - 1;
		app.item("listAllGames", last);
		app.tap("btnAllGamesInfo");
		// These two counts drive the round loop and the expected texts that follow.
		int subjects = Integer.parseInt(app.text("lblNumOfSubjectsInfo"));
		int rounds = Integer.parseInt(app.text("lblGameEndsValueInfo"));
		assertEquals("End - number of rounds: ", app.text("lblGameEndsTextInfo"));
		app.tap("btnAllGamesSubjects");
		ListView subjectList = (ListView) app.find("listOfSubjectsAllGames");
		assertEquals(subjects + 1, subjectList.getCount()); // a header, then the subjects
		// Starts at 1 to skip the header row.
		for (int i = 1; i <= subjects; i++) {
			String subject = ((TextView) row("listOfSubjectsAllGames", i)).getText().toString();
			assertTrue(subject + " is one of the server's categories", categoryNames().contains(subject));
		}

		app.tap("btnPlayGame");
		// The trailing dots are removed because their number changes as the countdown runs.
		assertEquals("Your game is loading right now", app.text("txtWillStart").replace(".", ""));
		app.waitForActivity(PlaySinglePlayerGameActivity.class, 10);
		assertEquals("Round: 1/" + rounds, app.text("lblRoundPlayGame"));

		// New letters, often enough to meet every index the pick can give.
		Set<String> letters = new HashSet<>();
		for (String l : AppManagerSingleton.getAppManager().Letters) {
			letters.add(l.toUpperCase());
		}
		Set<String> picked = new HashSet<>();
		for (int i = 0; i < 80; i++) {
			app.tap("btnNewLetterVotePlayGame");
			app.tap("btnConfirmDialog");
			String letter = app.text("lblLetterPlayGame");
			assertTrue(letter + " is one of the game's letters", letters.contains(letter));
			assertEquals(letter, app.text("lblFirstLetter"));
			picked.add(letter);
		}
		// More than one distinct letter shows that a new letter is really drawn.
		assertTrue(picked.size() > 1);

		// Round 1: two answers, one accepted (10) and one denied (0); round 2: one compromised (5);
		// later rounds: one left unvoted (5 each).
		int points = 0;
		for (int round = 1; round <= rounds; round++) {
			assertEquals("Round: " + round + "/" + rounds, app.text("lblRoundPlayGame"));
			assertEquals(String.valueOf(points), app.text("lblPointsPlayGame"));
			String letter = app.text("lblLetterPlayGame");
			// Round 1 gives two answers so that one can be accepted and one denied.
			int answers = round == 1 ? 2 : 1;
			for (int a = 0; a < answers; a++) {
				app.type("txtAnswerPlayGame", "xample" + a);
				app.tapText(">");
			}
			// For example, with 5 subjects round 1 leaves 3 unanswered and later rounds leave 4.
			assertEquals((subjects - answers) + " Unanswered", app.text("lblUnansweredPlayGame"));
			app.tap("btnDonePlayGame");
			// Blank answers bring a warning; confirming it and then tapping Continue ends the
			// round.
			assertTrue(app.text("dialog_message").startsWith("Oops! You left " + (subjects - answers) + " answer(s) BLANK!"));
			app.tap("btnConfirmDialog");
			app.tapText("Continue");

			app.waitForActivity(ChallengeActivity.class, 20); // the answers review
			// shown under the single player's note, which leads on to marking
			assertTrue(app.screen().contains("tvAnswerChallenge TextView \"" + letter + "xample0\""));
			app.tap("btnNextDemo");
			app.waitForActivity(ChallengeReviewNewActivity.class, 5); // marking
			// The Tips dialog may or may not appear, so it is dismissed only when shown.
			if (app.dialog() != null && app.text("dialog_header").equals("Tips")) {
				app.tap("btnConfirmDialog");
			}
			assertEquals(answers, ((ListView) app.find("listOfChallengedAnswers")).getCount());
			assertEquals(letter + "xample0", ((TextView) row("listOfChallengedAnswers", 0).findViewById(R.id.lblAnswer)).getText());
			// The points are added here to match the app's marking: with 3 rounds, 10 + 5 + 5
			// gives 20 on the end screen.
			if (round == 1) {
				tapInRow("listOfChallengedAnswers", 0, R.id.btnAccept);
				tapInRow("listOfChallengedAnswers", 1, R.id.btnDeny);
				points += 10;
			} else if (round == 2) {
				tapInRow("listOfChallengedAnswers", 0, R.id.btnComp);
				points += 5;
			} else {
				points += 5;
			}
			app.tap("btnDone");
			// After the last round the next screen is the stats screen, which is awaited below
			// instead of the play screen.
			app.waitUntil("the next screen", 10, () -> !(app.current() instanceof ChallengeReviewNewActivity));
			if (round < rounds) {
				assertTrue(app.current() instanceof PlaySinglePlayerGameActivity);
			}
		}

		app.waitForActivity(GameStatsActivity.class, 5); // the end screen
		// A single-player game lists only the one player.
		assertEquals(1, ((ListView) app.find("lvPlayersGameStats")).getCount());
		View stats = row("lvPlayersGameStats", 0);
		assertEquals(me, ((TextView) stats.findViewById(R.id.tvUsernameStatsItem)).getText().toString());
		assertEquals(String.valueOf(points), ((TextView) stats.findViewById(R.id.tvPointsStatsItem)).getText().toString());
		app.tapText("Home");
		app.waitForActivity(StartActivity.class, 5);
		assertEquals("Games left to play: 4", app.text("lblGamesLeft")); // single player costs no trial game
	}

	@Test
	public void cancelledCountdownStopsItsDots() {
		registerNewUser();
		app.tapText("Single Player");
		app.waitForActivity(SinglePlayerGamesActivity.class, 5);
		app.item("listAllGames", 0);
		app.tap("btnPlayGame");
		TextView loading = (TextView) app.find("txtWillStart");
		app.tap("btnCancel");
		// The text is captured right after the cancel; if it is unchanged 5 s later, the dots
		// timer stopped.
		String shown = loading.getText().toString();
		app.waitSeconds(5);
		assertEquals(shown, loading.getText().toString());
		assertTrue(app.current() instanceof SinglePlayerGamesActivity);
	}
}
