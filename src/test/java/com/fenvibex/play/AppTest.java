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

	private static final AtomicInteger NAMES = new AtomicInteger();

	protected final AppDriver app = new AppDriver();

	@After
	public void closeApp() {
		app.close();
	}

	/** A user name no other test of this run has taken. */
	protected static String uniqueName(String prefix) {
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
		app.waitUntil("the log-in", 20, () -> !(app.current() instanceof MainViewActivity));
		if (app.current() instanceof StartActivity) {
			app.waitSeconds(0.5); // the past players' reply follows the log-in's at once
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
}
