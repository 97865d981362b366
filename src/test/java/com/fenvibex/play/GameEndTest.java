/*
 * Plays a two-round game against one raw-socket player and checks the end-of-game screen. Round 1
 * has no challenges, so its vote screen is empty. In round 2 bob challenges the app's
 * first-subject answer; the app accepts it and bob denies it, which leaves it compromised. The
 * standings, stars, votes list, the new past player, the games-left count and bob's statistics
 * packet are then checked in that order.
 */
package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.fenvibex.play.R;
import com.fenvibex.stub.StandIn;

import org.junit.Test;
import org.robolectric.Shadows;

/** Job 8 of issue 5: the end of a game of two rounds; slip 11 on its empty vote screen. */
public class GameEndTest extends GameJobTest {

	@Test
	public void theEndScreenShowsStandingsStarsAndVotesAndLeavingItCountsTheGame() throws Exception {
		RawPlayer bob = rawPlayer();
		startGame(bob);
		// round 1: nothing challenged, the vote screen is empty
		app.type("txtAnswerPlayGame", "nt");
		answers(bob, letter() + "x", "", "", "");
		toAnswersReview();
		finishReview();
		// No rows are sent, so nothing is challenged.
		challenges(bob);
		onScreen(ChallengeReviewNewActivity.class, 20);
		// slip 11: collapse and expand on the empty vote screen
		app.tap("btnCollapseExpandUp");
		assertTrue(app.find("btnCollapseExpandChallenge").isShown());
		app.tap("btnCollapseExpandChallenge");
		assertTrue(app.find("btnCollapseExpandUp").isShown());
		votes(bob);
		// round 2: bob challenges the app's answer; the app accepts it, bob denies it
		onScreen(PlayGameActivity.class, 20);
		// The letter is read now, while round 2 is on screen. The vote screen's row is matched by
		// it.
		String l = letter();
		app.type("txtAnswerPlayGame", "nt");
		answers(bob, l + "x", "", "", "");
		toAnswersReview();
		finishReview();
		// "myId():1" challenges the app user's answer in subject id 1, the first subject.
		challenges(bob, myId() + ":1");
		onScreen(ChallengeReviewNewActivity.class, 20);
		tapInRow("listOfChallengedAnswers", l + "nt", "btnAccept");
		app.tap("btnDone");
		// The D flag makes bob's vote a denial against the app's accept.
		votes(bob, myId() + ":1:D");

		onScreen(GameStatsActivity.class, 20);
		app.waitForText("End-Game", 5);
		app.tap("btnConfirmDialog");
		// bob 10 + 10, me 10 + 5 (compromised): bob gold, me silver
		assertEquals(2, ((AdapterView<?>) app.find("lvPlayersGameStats")).getCount());
		assertStanding(0, bob.name, "20", R.drawable.star_gold_48);
		assertStanding(1, me, "15", R.drawable.star_silver_48);
		app.tapText("Votes");
		assertTrue(row("lstPlayers", l + "nt") >= 0);
		assertTrue(row("lstPlayers", "COMPR.") >= 0);
		app.tap("btnDoneVotes");
		// Read under the lock because the server updates these fields from its own threads.
		synchronized (StandIn.LOCK) {
			assertTrue(myAccount().friends.containsKey(bob.id));
			assertEquals(3, myAccount().gamesLeft);
		}
		app.tapText("Home");
		onScreen(StartActivity.class, 10);
		assertEquals("Games left to play: 3", app.text("lblGamesLeft"));
		app.waitSeconds(1);
		// Bob must still get the statistics packet after the app has left the end screen.
		bob.await("jabber:iq:endofgamestatistics");
	}

	/**
	 * Builds a fresh row view for the position. It checks the name, the points, and that the star
	 * is visible and drawn from the expected resource.
	 */
	private void assertStanding(int position, String name, String points, int star) {
		AdapterView<?> list = (AdapterView<?>) app.find("lvPlayersGameStats");
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(name, ((android.widget.TextView) row.findViewById(R.id.tvUsernameStatsItem)).getText().toString());
		assertEquals(points, ((android.widget.TextView) row.findViewById(R.id.tvPointsStatsItem)).getText().toString());
		ImageView img = row.findViewById(R.id.imgStarStatsItem);
		assertEquals(View.VISIBLE, img.getVisibility());
		assertEquals(star, Shadows.shadowOf(img.getDrawable()).getCreatedFromResId());
	}
}
