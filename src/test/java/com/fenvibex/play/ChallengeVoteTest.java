package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvibex.stub.StandIn;
import com.fenvibex.stub.Xml;

import org.junit.Test;

/** Jobs 6 and 7 of issue 5: challenging answers, voting on them, the results at the next round. */
public class ChallengeVoteTest extends GameJobTest {

	@Test
	public void aChallengedAnswerIsVotedOnAndItsResultShownAtTheNextRound() throws Exception {
		RawPlayer bob = rawPlayer();
		startGame(bob);
		String l = letter();
		app.type("txtAnswerPlayGame", "nt");
		// Bob answers only the first category, with a word built on the round's letter, so his row
		// is easy to find.
		answers(bob, l + "ardvark", "", "", "");
		toAnswersReview();
		String bobs = l + "ardvark";
		tapInRow("lvAnswersChallenge", bobs, "chkChallengeChallenge");
		finishReview();
		// A second of real time lets the app send its side before bob's challenges are delivered.
		app.waitSeconds(1);
		challenges(bob);
		onScreen(ChallengeReviewNewActivity.class, 20);
		String challenged = bob.await("jabber:iq:endofchallenging");
		// The report names bob's id, category 1 and the answer, flagged as challenged.
		assertTrue(challenged, challenged.contains("PId=\"" + bob.id + "\" CatId=\"1\" answ=\"" + bobs + "\" IsChall=\"1\""));

		tapInRow("listOfChallengedAnswers", bobs, "btnDeny");
		app.tap("btnDone");
		votes(bob, bob.id + ":1:A");
		onScreen(PlayGameActivity.class, 20);
		String next = bob.await("jabber:iq:setnextround");
		// The next-round packet must carry the vote counts for bob's answer.
		assertTrue(next, next.contains("answ=\"" + bobs + "\" A=\"1\" D=\"1\" C=\"0\""));
		app.waitForText("Voting results - Round 1", 5);
		assertTrue(row("lstPlayers", bobs) >= 0);
		assertTrue(row("lstPlayers", "COMPR.") >= 0);
	}

	/** Slip 12: the server's getchallengeanswers is answered with what this player challenged. */
	@Test
	public void theServerAskingWhatWasChallengedIsToldTheChallenges() throws Exception {
		RawPlayer bob = rawPlayer();
		startGame(bob);
		String l = letter();
		app.type("txtAnswerPlayGame", "nt");
		answers(bob, l + "ardvark", "", "", "");
		toAnswersReview();
		tapInRow("lvAnswersChallenge", l + "ardvark", "chkChallengeChallenge");
		synchronized (StandIn.LOCK) {
			// The question goes straight to the app's own session in the middle of the review,
			// before bob has sent his challenges.
			room().session(myId()).send(Xml.iq("get", "jabber:iq:getchallengeanswers", ""));
		}
		app.waitSeconds(1);
		challenges(bob);
		app.waitSeconds(1);
		String challenged = bob.await("jabber:iq:endofchallenging");
		// The reply holds the ticked answer even though this review was never finished.
		assertTrue(challenged, challenged.contains("PId=\"" + bob.id + "\" CatId=\"1\" answ=\"" + l + "ardvark\" IsChall=\"1\""));
	}
}
