package com.fenvibex.play;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the job tests: each test runs the app from its launcher against the stand-in servers
 * on loopback, through the screens as a player would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Shared by all tests of the run.
	 */
	private static final AtomicInteger NAMES = new AtomicInteger();

	/**
	 * JUnit makes a new instance for each test, so each test gets its own driver.
	 */
	protected final AppDriver app = new AppDriver();

	@After
	public void closeApp() {
		app.close();
	}

	/** A user name no other test of this run has taken. */
	protected static String uniqueName(String prefix) {
		// The time modulo 100000 separates runs, and the counter separates names within a run:
		// "p", 42137 and 3 give "p421373".
		return prefix + (System.currentTimeMillis() % 100000) + NAMES.incrementAndGet();
	}

	/**
	 * Starts the app again, as a player reopening it: the stored user logs in by itself and the
	 * app shows the screen after the log-in. The log-in also fetches the past players; when that
	 * reply comes after the home screen is up (a race on a device too), their list opens over
	 * the home screen, and it is closed here as a player would close it.
	 */
	protected void restartApp() {
		app.start();
		// Waits until the launch screen, MainViewActivity, has been left.
		app.waitUntil("the log-in", 20, () -> !(app.current() instanceof MainViewActivity));
		if (app.current() instanceof StartActivity) {
			app.waitSeconds(1); // the past players' reply follows the log-in's at once
			// The past players' list is closed only if it opened.
			if (app.dialog() != null && app.screen().contains("friends_dialog_header")) {
				app.tap("btnFriendConfirmDialog");
			}
		}
	}

	/** Starts the app as a first-time user and registers; skips the guided demo, ends on the home screen. */
	protected String registerNewUser() {
		String name = uniqueName("p");
		app.start();
		app.waitForText("Please register to play", 30);
		app.tap("btnConfirmDialog");
		app.waitForActivity(RegisterActivity.class, 20);
		app.type("txtRegisterUsername", name);
		app.type("txtRegisterPassword", "secret");
		app.type("txtRegisterEmail", name + "@example.com");
		app.tap("btnDoneRegister");
		app.waitForText("You registered successfully", 30);
		app.tap("btnConfirmDialog");
		app.tap("btnSubmitProfile");
		app.waitForText("Changes saved successfully", 30);
		app.tap("btnConfirmDialog");
		app.waitForActivity(DemoActivity.class, 30);
		app.tap("btnSkip");
		app.waitForActivity(StartActivity.class, 30);
		return name;
	}

	/**
	 * From the home screen, creates a game through the screens with the preselected subjects and
	 * the default options (2 to 7 players, 5 rounds, English), saved under the name; ends on the
	 * summary, GameReadyActivity.
	 */
	protected void createGame(String name) {
		app.tap("btnCreateGames");
		app.waitForActivity(CreateGameActivity.class, 5);
		app.tapText("Next");
		app.waitForActivity(CreateGameOptionsActivity.class, 5);
		app.tapText("Done");
		app.type("txtGameName", name);
		app.tap("btnConfirm");
		app.waitForActivity(GameReadyActivity.class, 5);
	}

	/** The stand-in's game of that name in room 0 or 1 (the first or second room), or null. */
	protected static com.fenvibex.stub.Game standInGame(int room, String name) {
		synchronized (com.fenvibex.stub.StandIn.LOCK) {
			for (com.fenvibex.stub.Game g : com.fenvibex.stub.StandIn.ROOMS.get(room).games.values()) {
				if (g.name.equals(name)) {
					return g;
				}
			}
			return null;
		}
	}
}
