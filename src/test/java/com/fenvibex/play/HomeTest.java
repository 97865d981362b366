package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.fenvibex.billing.IabHelper;
import com.fenvibex.networking.AppManager;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.stub.Account;
import com.fenvibex.stub.Accounts;
import com.fenvibex.stub.StandIn;

import java.util.Arrays;

import org.junit.Test;

/** The home screen after a log-in, the games-left notice on the way to the coin shop, and the news. */
public class HomeTest extends AppTest {

	@Test
	public void homeScreenWelcomesWithGamesLeftAndLoadsCategoriesAndLanguages() {
		String name = registerNewUser();
		restartApp();
		app.waitForText("Welcome " + name, 10);
		assertTrue(app.current() instanceof StartActivity);
		String room = StandIn.roomOf(Accounts.byName(name)).name;
		assertTrue(app.text("dialog_message").endsWith("You are in Game Room \"" + room + "\"."));
		app.tap("btnConfirmDialog");
		assertEquals("Games left to play: 4", app.text("lblGamesLeft"));
		assertTrue(app.find("btnCreateGames").isEnabled());
		assertTrue(app.find("btnPlayGames").isEnabled());
		AppManager manager = AppManagerSingleton.getAppManager();
		app.waitUntil("categories and languages", 10,
				() -> manager.ListOfCategories.size() == StandIn.CATEGORIES.size() && manager.ListOfLanguages.size() == 3);
		assertEquals(Arrays.asList("English", "German", "Spanish"), manager.ListOfLanguages);
	}

	@Test
	public void gamesLeftNoticeLeadsHomeOrToTheCoinShop() {
		String name = registerNewUser();
		Account account = Accounts.byName(name);
		account.gamesLeft = 2; // two trial games played
		restartApp();
		assertTrue(app.current() instanceof AnnounceActivity);
		assertEquals("YOU NOW HAVE *2* GAMES LEFT.", app.text("txtGamesLeft"));
		// OK starts disabled and is enabled only after a delay, so the test waits for it before
		// tapping.
		assertFalse(app.find("btnOkAnnounce").isEnabled());
		app.waitUntil("OK enabled", 10, () -> app.find("btnOkAnnounce").isEnabled());
		app.tap("btnOkAnnounce");
		app.waitForActivity(StartActivity.class, 5);
		assertEquals("Games left to play: 2", app.text("lblGamesLeft"));
		// the home screen loads the subjects, then the languages, before the app is closed
		app.waitUntil("the languages", 10, () -> AppManagerSingleton.getAppManager().ListOfLanguages.size() == 3);

		// With one game left, the same notice's OK leads to the coin shop instead of home, where a
		// dialog explains the redirect and the shop's count label reads 3.
		account.gamesLeft = 1;
		restartApp();
		assertEquals("YOU NOW HAVE *1* GAMES LEFT.", app.text("txtGamesLeft"));
		app.waitUntil("OK enabled", 10, () -> app.find("btnOkAnnounce").isEnabled());
		app.tap("btnOkAnnounce");
		app.waitForActivity(PurchaseActivity.class, 5);
		assertTrue(app.text("dialog_message").startsWith("You've been redirected here because you have only 1 game left"));
		app.tap("btnConfirmDialog");
		assertEquals("3", app.text("lblGamesCount"));
		app.tapText("Back");
		app.waitForActivity(StartActivity.class, 5);
	}

	@Test
	public void noGamesLeftLocksTheGamesAndBuyOpensTheCoinShop() {
		String name = registerNewUser();
		// With zero games, the notice offers Buy games, which opens the coin shop with a dialog
		// about the used-up trial.
		Accounts.byName(name).gamesLeft = 0;
		restartApp();
		assertEquals("YOU NOW HAVE *0* GAMES LEFT.", app.text("txtGamesLeft"));
		app.tapText("Buy games");
		app.waitForActivity(PurchaseActivity.class, 5);
		assertTrue(app.text("dialog_message").startsWith("You have used up the maximum 4 games"));
		app.tap("btnConfirmDialog");
		app.tapText("Back");
		app.waitForActivity(StartActivity.class, 5);
		// Back on the home screen, the no-games label shows, both game buttons are disabled, and
		// the home screen's own Buy opens the shop again.
		assertEquals("You have no games left.", app.text("lblNoGamesLeft"));
		assertFalse(app.find("btnCreateGames").isEnabled());
		assertFalse(app.find("btnPlayGames").isEnabled());
		app.tapText("Buy");
		app.waitForActivity(PurchaseActivity.class, 5);
	}

	@Test
	public void gamesRunningOutAfterTheHomeScreenOpenedLockThemOnReturn() {
		Account account = Accounts.byName(registerNewUser());
		account.userType = 1; // a paid account opens the home screen
		restartApp();
		app.waitForText("Welcome", 10);
		app.tap("btnConfirmDialog");
		synchronized (StandIn.LOCK) {
			account.userType = 0; // back to a trial with no games left
			account.gamesLeft = 0;
		}
		app.tap("btnSearch"); // a room switch checks the player again
		app.waitUntil("the room list", 10, () -> app.dialog() != null && app.screen().contains("lstServers"));
		// This picks the room the account is not in: with two rooms, 1 minus the current index
		// turns index 0 into row 1 and index 1 into row 0.
		app.item("lstServers", 1 - StandIn.ROOMS.indexOf(StandIn.roomOf(account)));
		app.waitForText("You are in Game Room", 15);
		app.tap("btnConfirmDialog");
		app.waitUntil("the room's lists", 10, () -> app.dialog() == null);
		// A trip to the shop and back makes the home screen refresh with the server's new values,
		// showing the no-games panel and disabling Create.
		app.tapText("Coins");
		app.waitForActivity(PurchaseActivity.class, 5);
		app.backKey();
		app.waitForActivity(StartActivity.class, 5);
		assertEquals(View.VISIBLE, app.find("pnlNoGamesLeft").getVisibility());
		assertFalse(app.find("btnCreateGames").isEnabled());
	}

	@Test
	public void newsShowsForAPaidAccountWithTheDownloadedImage() {
		String name = registerNewUser();
		IabHelper.setBillingAvailable(true); // the store's test call: purchases go through
		try {
			app.tapText("Coins");
			app.waitForActivity(PurchaseActivity.class, 5);
			app.tapText("Buy 15");
		} finally {
			IabHelper.setBillingAvailable(false);
		}
		app.waitForText("Purchase completed", 5);
		app.waitUntil("the purchase at the server", 5, () -> Accounts.byName(name).userType == 1);

		restartApp(); // the paid account downloads the news
		app.waitForText("Welcome " + name, 10);
		app.tap("btnConfirmDialog");
		// A paid account does not show the games-left label.
		assertFalse(app.find("lblGamesLeft").isShown());
		app.waitUntil("the news fetched", 10, () -> Accounts.byName(name).newsFetched);

		restartApp(); // and now shows it
		app.waitForActivity(NewsActivity.class, 5);
		ImageView news = (ImageView) app.find("imgNews");
		assertTrue(news.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) news.getDrawable()).getBitmap();
		// The centre pixel is compared with the news image's colour as hex strings, so a mismatch
		// prints both values readably.
		assertEquals("the news image's colour, not the default picture's", Integer.toHexString(0xFF2E7D32),
				Integer.toHexString(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
		assertFalse(app.find("btnOkNews").isEnabled());
		app.waitUntil("OK enabled", 10, () -> app.find("btnOkNews").isEnabled());
		app.tap("btnOkNews");
		app.waitForActivity(StartActivity.class, 5);
	}
}
