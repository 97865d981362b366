package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.fenvibex.stub.Account;
import com.fenvibex.stub.Accounts;
import com.fenvibex.stub.StandIn;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Help pages and the manual, the guided demo, and quitting from the home screen. */
public class HelpTest extends AppTest {

	/** The help dialog on top shows this page of the app's assets, and the page is there. */
	private void assertPage(String page) throws Exception {
		// The shadow records the URL of the last load call, so after the manual is closed it reads
		// the home page again.
		String url = shadowOf((WebView) app.find("webViewHelp")).getLastLoadedUrl();
		assertEquals("file:///android_asset/" + page, url);
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(page)) {
			// read() returns -1 only at end of stream, so a first byte of 0 or more proves the
			// asset holds data; open throws if the asset is not packaged at all.
			assertTrue(page + " is empty", in.read() >= 0);
		}
	}

	@Test
	public void helpPagesAndTheManual() throws Exception {
		registerNewUser();
		app.tapText("Help");
		assertEquals("Home", app.text("dialog_header"));
		assertPage("help_home.html");
		assertTrue(app.find("btnPlayDemo").isShown());
		// The manual takes over the help dialog's web view and header and hides its own button.
		// The first confirm returns to help_home.html, and only the second confirm closes the
		// dialog.
		app.tap("btnManualDialog");
		assertEquals("Complete Manual", app.text("dialog_header"));
		assertPage("manual.html");
		assertFalse(app.find("btnManualDialog").isShown());
		app.tap("btnConfirmDialog");
		assertPage("help_home.html");
		app.tap("btnConfirmDialog");
		assertNull(app.dialog());

		app.tapText("Coins"); // another screen's help page, without the demo
		app.waitForActivity(PurchaseActivity.class, 5);
		app.tap("btnHelp");
		assertPage("help_coins.html");
		// The demo button that the home screen's help shows stays hidden on this screen's help.
		assertFalse(app.find("btnPlayDemo").isShown());
		app.tap("btnConfirmDialog");
		assertNull(app.dialog());
	}

	@Test
	public void guidedDemoWalksThroughCreatingAGame() {
		registerNewUser();
		app.tapText("Help");
		// The demo alternates between DemoActivity narration and the real creation screens, and
		// each Next advances one step. The options screen arrives with its round count fixed and
		// its controls disabled.
		app.tap("btnPlayDemo");
		app.waitForActivity(DemoActivity.class, 5);
		app.tapText("Next");
		app.waitForActivity(CreateGameActivity.class, 5);
		app.tapText("Next");
		app.waitForActivity(DemoActivity.class, 5);
		app.tapText("Next");
		app.waitForActivity(CreateGameOptionsActivity.class, 5);
		assertEquals("2", app.text("game_ends_num")); // the demo game has two rounds, fixed
		assertFalse(app.find("slider_options_game_ends_rounds").isEnabled());
		assertFalse(app.find("radio_points").isEnabled());
		app.tapText("Done");
		app.type("txtGameName", "Demo game");
		app.tap("btnConfirm");
		app.waitForActivity(DemoActivity.class, 5);
		app.tapText("Next");
		app.waitForActivity(GameReadyActivity.class, 5);
		assertEquals("Demo game", app.text("txt_review_name"));
		assertEquals("2 rounds", app.text("txt_review_game_ends"));
		// The review keeps Publish and Invite disabled for the demo game, and Home is the way out.
		assertFalse(app.find("btn_publish").isEnabled());
		assertFalse(app.find("btn_invite").isEnabled());
		app.tapText("Home");
		app.waitForActivity(StartActivity.class, 5);
	}

	@Test
	public void quitAsksThenClosesTheApp() {
		// The account is kept so the room lookup after quitting can check the server side.
		Account account = Accounts.byName(registerNewUser());
		app.backKey();
		assertEquals("Quit game", app.text("dialog_header"));
		assertEquals("Are you sure?", app.text("dialog_message"));
		// Cancel leaves StartActivity in place with no dialog; the second back key asks again, and
		// confirming finishes the activity, so current() becomes null.
		app.tap("btnCancelDialog");
		assertTrue(app.current() instanceof StartActivity);
		assertNull(app.dialog());

		app.backKey();
		app.tap("btnConfirmDialog");
		assertNull(app.current());
		// The player's departure is polled for up to 10 seconds rather than asserted once after
		// the activity has closed.
		app.waitUntil("the player gone from the room", 10, () -> StandIn.roomOf(account) == null);
	}
}
