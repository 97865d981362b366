package com.fenvibex.play;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import android.view.MotionEvent;

import com.fenvibex.stub.Account;
import com.fenvibex.stub.Accounts;
import com.fenvibex.stub.Game;
import com.fenvibex.stub.Room;
import com.fenvibex.stub.StandIn;

import java.io.IOException;


/**
 * Base of the running-game job tests. The app's user creates and publishes a game in room 1
 * (4 default subjects: Animals, Cities, Countries, Rivers; 40 s rounds; 2 rounds; MinP 2);
 * raw-socket players join it and answer each phase as protocol.md section 3 gives the packets.
 */
public abstract class GameJobTest extends AppTest {

	protected static final String ROOM = StandIn.NET + ".1";
	/** The game's subject ids, in the game's order. */
	protected static final int[] SUBJECTS = { 1, 2, 3, 4 };

	protected int gameId;
	/** The app's user, once registered by startGame. */
	protected String me;

	/** A new raw-socket player in room 1. */
	protected RawPlayer rawPlayer() throws IOException {
		return new RawPlayer(ROOM).register(uniqueName("r"));
	}

	protected static Room room() {
		return StandIn.ROOMS.get(0);
	}

	/** The stand-in's game (read under its lock). */
	protected Game game() {
		synchronized (StandIn.LOCK) {
			return room().games.get(gameId);
		}
	}

	/**
	 * From the home screen: Create Game, 4 subjects (Go), 40 s rounds, 2 rounds, Done, Save,
	 * Publish. Sets gameId from the stand-in's game of that name.
	 */
	protected String createAndPublish() {
		app.tap("btnCreateGames");
		app.waitForActivity(CreateGameActivity.class, 5);
		((SeekBar) app.find("num_of_categories_slider")).setProgress(0);
		app.tapText("Go");
		app.tapText("Next");
		app.waitForActivity(CreateGameOptionsActivity.class, 5);
		((SeekBar) app.find("slider_options_max_rt")).setProgress(1);
		((SeekBar) app.find("slider_options_game_ends_rounds")).setProgress(0);
		app.tapText("Done");
		String name = app.text("txtGameName");
		app.tap("btnConfirm");
		app.waitForActivity(GameReadyActivity.class, 5);
		app.tap("btn_publish");
		app.waitUntil("the game published", 10, () -> gameIdNamed(name) > 0);
		gameId = gameIdNamed(name);
		app.waitForActivity(GamesActivity.class, 10);
		app.waitForText(name + " - by", 10);
		return name;
	}

	/**
	 * Returns the first game with that name, or 0 if none.
	 */
	private static int gameIdNamed(String name) {
		synchronized (StandIn.LOCK) {
			for (Game g : room().games.values()) {
				if (name.equals(g.name)) {
					return g.id;
				}
			}
		}
		return 0;
	}

	/** The raw players join the app's game. */
	protected void join(RawPlayer... players) throws IOException {
		for (RawPlayer p : players) {
			p.send("set", "jabber:iq:joingame", "<join GId=\"" + gameId + "\" PId=\"" + p.id + "\"></join>");
			p.await("jabber:iq:joingame");
		}
	}

	/** Registers, publishes, the raw players join and accept the prompt, the app taps OK: ends on the play screen. */
	protected void startGame(RawPlayer... players) throws IOException {
		// The user is registered only once, so a second startGame in one test keeps the same user.
		if (me == null) {
			me = registerNewUser();
		}
		createAndPublish();
		join(players);
		app.waitForText("Tap OK to Start Game", 20);
		// the app's OK first: a playgame that comes while its OK is still being handled races
		// with the "Preparing" timer it sets up
		app.tap("btnConfirmDialog");
		// The half second lets the app finish handling its OK before any startgame arrives.
		app.waitSeconds(0.5);
		for (RawPlayer p : players) {
			// Each player first sees the prompt's startgame, then answers with its own.
			p.await("jabber:iq:startgame");
			accept(p);
		}
		app.waitForActivity(PlayGameActivity.class, 20);
		dismissTips();
	}

	protected void accept(RawPlayer p) throws IOException {
		p.send("set", "jabber:iq:startgame", "<startgame PId=\"" + p.id + "\" GId=\"" + gameId + "\"></startgame>");
	}

	/** A trial player's first round shows a tips dialog on each game screen: OK. */
	protected void dismissTips() {
		if (app.dialog() != null && app.screen().contains("\"Tips\"")) {
			app.tap("btnConfirmDialog");
		}
	}

	/** The seconds left on the play screen's clock. */
	protected int secondsLeft() {
		// The clock reads "m:ss": "1:05" gives 1 * 60 + 5 = 65.
		String[] t = app.text("lblTimePlayGame").split(":");
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	/** Waits for the end of the round and the answers review (ChallengeActivity). */
	protected void toAnswersReview() {
		onScreen(ChallengeActivity.class, 60);
	}

	/** Done on each subject page of the answers review until the app says it is done. */
	protected void finishReview() {
		// Each Next moves to the following subject page; the loop ends once the done title is
		// shown.
		while (!app.find("lblChallengingDoneTitle").isShown()) {
			app.tap("btnNextSubjectChallenge");
		}
	}

	/** The stand-in's account of the app's user. */
	protected Account myAccount() {
		synchronized (StandIn.LOCK) {
			return Accounts.byName(me);
		}
	}

	/** The app's user's id on the wire. */
	protected int myId() {
		return myAccount().id;
	}

	/** The round's letter as the play screen shows it. */
	protected String letter() {
		return app.text("lblLetterPlayGame");
	}

	/** A finger's fling across the play screen: to the next subject (leftwards) or the previous one. */
	protected void fling(boolean toNext) {
		View swipe = app.find("swipeLayout");
		// Down at x 250 (or 50), four moves 50 px apart every 40 ms, up at 200 ms: a 200 px swipe,
		// 250 to 50 for the next subject.
		long t = android.os.SystemClock.uptimeMillis();
		float from = toNext ? 250 : 50;
		float step = toNext ? -50 : 50;
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		for (int i = 1; i <= 4; i++) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, from + step * i, 100, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, from + step * 4, 100, 0));
		app.settle();
	}

	/** Waits for the app's activity, then closes a first round's tips. */
	protected void onScreen(Class<? extends android.app.Activity> type, double seconds) {
		app.waitForActivity(type, seconds);
		// The short wait lets a tips dialog come up before dismissTips looks for it.
		app.waitSeconds(0.3);
		dismissTips();
	}

	/** The raw player's answers at the end of the round, one per subject ("" = blank). */
	protected void answers(RawPlayer p, String... texts) throws IOException {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < texts.length; i++) {
			// The rows follow SUBJECTS in order; the text goes into the attribute as given,
			// without escaping.
			rows.append("<roundanswer PId=\"0\" answ=\"").append(texts[i]).append("\" CatId=\"").append(SUBJECTS[i])
					.append("\"></roundanswer>");
		}
		p.send("set", "jabber:iq:endofround", "<endrbytime PId=\"" + p.id + "\" GId=\"" + gameId + "\"><round><roundanswers>"
				+ rows + "</roundanswers><roundanswersall></roundanswersall></round></endrbytime>");
	}

	/** The raw player's end of the answers review, challenging the given rows ("PId:CatId"). */
	protected void challenges(RawPlayer p, String... authorAndSubject) throws IOException {
		StringBuilder rows = new StringBuilder();
		for (String a : authorAndSubject) {
			// For example, myId() + ":1" challenges the app's answer in subject 1.
			String[] part = a.split(":");
			rows.append("<roundanswer PId=\"").append(part[0]).append("\" answ=\"\" CatId=\"").append(part[1])
					.append("\"></roundanswer>");
		}
		p.send("set", "jabber:iq:endofchallenging", "<endofchallenging GId=\"" + gameId + "\">" + rows + "</endofchallenging>");
	}

	/** The raw player's votes: "PId:CatId:A|D|C". */
	protected void votes(RawPlayer p, String... votes) throws IOException {
		StringBuilder rows = new StringBuilder();
		for (String v : votes) {
			// "42:1:D" gives IsAcc 0, IsDen 1, IsComp 0. A letter other than A, D or C leaves all
			// three at 0.
			String[] part = v.split(":");
			rows.append("<roundanswer CatId=\"").append(part[1]).append("\" PId=\"").append(part[0])
					.append("\" IsChall=\"1\" IsAcc=\"").append(part[2].equals("A") ? 1 : 0).append("\" IsDen=\"")
					.append(part[2].equals("D") ? 1 : 0).append("\" IsComp=\"").append(part[2].equals("C") ? 1 : 0)
					.append("\"></roundanswer>");
		}
		p.send("set", "jabber:iq:endofvoting", "<endofvoting GId=\"" + gameId + "\">" + rows + "</endofvoting>");
	}

	/** The row of a shown list that shows the text, or -1. */
	protected int row(String listId, String text) {
		AdapterView<?> list = (AdapterView<?>) app.find(listId);
		for (int i = 0; i < list.getCount(); i++) {
			if (hasText(list.getAdapter().getView(i, null, list), text)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the view with the id in the shown row of the list that shows the text. */
	protected void tapInRow(String listId, String text, String idName) {
		AdapterView<?> list = (AdapterView<?>) app.find(listId);
		int id = list.getResources().getIdentifier(idName, "id", list.getContext().getPackageName());
		// Only drawn children are searched, because the click needs a real view inside the list.
		for (int i = 0; i < list.getChildCount(); i++) {
			View rowView = list.getChildAt(i);
			if (hasText(rowView, text)) {
				rowView.findViewById(id).performClick();
				app.settle();
				return;
			}
		}
		throw new AssertionError("no shown row with " + text + " in " + listId + "\n" + app.screen());
	}

	/**
	 * Depth first; true if any TextView under the view contains the text.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
