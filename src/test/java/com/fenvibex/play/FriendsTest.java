/*
 * Checks the past players list opened from the home, saved games and games screens. Each test
 * registers a fresh user, has raw-socket players add themselves through addfriend packets, and
 * waits until the user's Account at the StandIn side lists them. Only then does it drive the list:
 * paging, the online icon, a profile, and the two-step delete. In that delete the row leaves the
 * list on the first confirm, but the server drops it only after btnFriendConfirmDialog. The row
 * helpers ask the adapter for freshly built views, so they read what the list would draw for any
 * position, not only the rows on screen.
 */
package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvibex.stub.Account;
import com.fenvibex.stub.Accounts;
import com.fenvibex.stub.StandIn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Past players from the home screen: the list, who is online, more, a player's profile, delete. */
public class FriendsTest extends AppTest {

	private ListView list() {
		return (ListView) app.find("lstFriends");
	}

	/** Row n of the past players list as the list draws it. */
	private View row(int n) {
		// A null convertView makes the adapter build a new row each call, so every read sees the
		// current data.
		return list().getAdapter().getView(n, null, list());
	}

	private String name(int n) {
		return ((TextView) row(n).findViewById(R.id.lblFriendUsername)).getText().toString();
	}

	private boolean shownOnline(int n) {
		ImageView status = row(n).findViewById(R.id.imgStatus);
		// Compares the resource the icon was created from, so any drawable other than
		// R.drawable.online counts as offline.
		return shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.online;
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getCount(); i++) {
			names.add(name(i));
		}
		return names;
	}

	@Test
	public void pastPlayersListOnlineMoreProfileAndDelete() throws Exception {
		String me = registerNewUser();
		Account account = Accounts.byName(me);
		List<String> played = new ArrayList<>();
		// One connection is reused: each register call gives it a new name and id, so only the
		// last registered player stays connected.
		try (RawPlayer other = new RawPlayer(StandIn.NET + ".1")) {
			// 21 players who were in a game with me, added by the end screen's packet. The
			// socket keeps only the last one online.
			for (int i = 0; i < 21; i++) {
				other.register(uniqueName("pp"));
				played.add(other.name);
				other.send("set", "jabber:iq:addfriend",
						"<friends><friend pId=\"" + account.id + "\" fId=\"" + other.id + "\"></friend></friends>");
			}
			// The addfriend packets are handled asynchronously, so the test waits for all 21
			// before opening the list.
			app.waitUntil("the past players at the server", 10, () -> account.friends.size() == 21);
			String newest = played.get(20);
			String oldest = played.get(0);

			app.tapText("Friends");
			app.waitForText("Past Players", 10);
			// 21 past players with a page size of 20: the oldest falls on the second page.
			assertEquals(20, list().getCount()); // one page, newest first
			assertEquals(newest, name(0));
			assertEquals("Last played: " + new SimpleDateFormat("MMM-dd-yyyy").format(new Date()) + "  (USA ET)",
					((TextView) row(0).findViewById(R.id.lblFriendDatePlayed)).getText().toString());
			// The online status arrives after the rows, hence the wait. Row 0 is the newest, the
			// only one still connected.
			app.waitUntil("the online status", 10, () -> shownOnline(0));
			assertFalse(shownOnline(1));

			// The name is read before the tap, so the profile header can be matched against it.
			String second = name(1);
			app.item("lstFriends", 1);
			app.tap("btnProfile");
			app.waitForActivity(ProfileViewActivity.class, 5);
			app.waitForText("Profile - " + second, 10);
			assertEquals(second, app.text("lblScreenName"));
			app.tapText("OK");
			app.waitForActivity(StartActivity.class, 5);

			app.tapText("Friends");
			app.item("lstFriends", 0);
			app.tap("btnDelete");
			assertEquals("Delete Friend", app.text("dialog_header"));
			app.tap("btnConfirmDialog");
			// 20 rows minus the deleted one leaves 19. The server still holds all 21 at this
			// point.
			app.waitForText("lstFriends ListView rows=19", 5); // the list shows again, without the deleted one
			// The next page starts at index 20 of the server's 21, which is the oldest. The list
			// appends it: 19 + 1 = 20 rows.
			app.tap("btnFriendsMore"); // the next page starts after the one still to delete
			app.waitForText("lstFriends ListView rows=20", 10);
			List<String> names = names();
			assertFalse(names.contains(newest));
			assertEquals(oldest, names.get(19));
			// No row is repeated across the two pages.
			assertEquals(20, names.stream().distinct().count());
			assertTrue(account.friends.containsKey(Accounts.byName(newest).id)); // sent only on OK
			app.tap("btnFriendConfirmDialog");
			// The delete goes out only now: 21 becomes 20.
			app.waitUntil("the delete at the server", 10, () -> account.friends.size() == 20);
			assertFalse(account.friends.containsKey(Accounts.byName(newest).id));
		}
	}

	@Test
	public void deletingTheOnlyPastPlayerLeavesTheListEmpty() throws Exception {
		Account account = Accounts.byName(registerNewUser());
		try (RawPlayer other = new RawPlayer(StandIn.NET + ".1")) {
			other.register(uniqueName("pp"));
			other.send("set", "jabber:iq:addfriend",
					"<friends><friend pId=\"" + account.id + "\" fId=\"" + other.id + "\"></friend></friends>");
			app.waitUntil("the past player at the server", 10, () -> account.friends.size() == 1);
			app.tapText("Friends");
			app.waitForText("lstFriends ListView rows=1", 10);
			app.item("lstFriends", 0);
			app.tap("btnDelete");
			app.tap("btnConfirmDialog");
			// The row is gone locally before the server hears of it.
			app.waitForText("lstFriends ListView rows=0", 5);
			app.tap("btnFriendConfirmDialog");
			// The server's map is emptied only after the OK.
			app.waitUntil("the delete at the server", 10, () -> account.friends.isEmpty());

			app.tapText("Friends"); // an empty list asks the server again
			app.waitForText("lstFriends ListView rows=0", 10);
		}
	}

	@Test
	public void pastPlayersOpenWhenTheCheckFailsAfterARoomSwitch() throws Exception {
		String me = registerNewUser();
		// the password changed on another device: the stored user no longer verifies
		try (RawPlayer other = new RawPlayer(StandIn.NET + ".2").logIn(me)) {
			other.send("set", "jabber:iq:changepassword", "<change pass=\"newpass\"></change>");
			other.await("jabber:iq:changepassword");
		}
		app.tap("btnSearch");
		app.waitUntil("the room list", 10, () -> app.dialog() != null && app.screen().contains("lstServers"));
		// Picking a room other than the current one makes the app check its stored user again.
		app.item("lstServers", 1);
		app.waitForText("Local user cannot be verified on server", 15);
		app.tap("btnConfirmDialog");
		app.tapText("Friends");
		app.waitUntil("the past players", 10, () -> app.dialog() != null && app.screen().contains("lstFriends"));
	}

	@Test
	public void pastPlayerWithAQuoteOnTheSavedGamesAndGamesScreens() throws Exception {
		Account account = Accounts.byName(registerNewUser());
		try (RawPlayer other = new RawPlayer(StandIn.NET + ".1")) {
			other.register(uniqueName("pp") + "&quot;co"); // the name has a quote
			other.send("set", "jabber:iq:addfriend",
					"<friends><friend pId=\"" + account.id + "\" fId=\"" + other.id + "\"></friend></friends>");
			app.waitUntil("the past player at the server", 10, () -> account.friends.size() == 1);
			// A saved game is needed, or the Saved screen has nothing to open.
			createGame(uniqueName("Saved"));
			app.tapText("Saved");
			app.waitForActivity(SavedGamesActivity.class, 5);
			app.tapText("Friends");
			app.waitForText("lstFriends ListView rows=1", 10);
			// The entity in the registered name is shown as a plain quote character.
			assertTrue(name(0).endsWith("\"co"));
			app.waitUntil("the online status", 10, () -> shownOnline(0));
			// Closes the list without any delete pending.
			app.tap("btnFriendConfirmDialog");

			// the games screen: after a delete the list shows again, and its OK sends the delete
			app.tap("btnBackSaved");
			app.waitForActivity(GameReadyActivity.class, 5);
			app.tapText("Home");
			app.waitForActivity(StartActivity.class, 5);
			app.tap("btnPlayGames");
			// The games screen may first show a one-time intro.
			if (app.dialog() != null) {
				app.tap("btnNextDemo");
			}
			app.waitForActivity(GamesActivity.class, 5);
			// The games screen shows a dialog while its request is in flight. Friends is tapped
			// only once that dialog is gone.
			app.waitUntil("the games", 10, () -> app.dialog() == null);
			app.tapText("Friends");
			app.item("lstFriends", 0);
			app.tap("btnDelete");
			assertEquals("Delete Friend", app.text("dialog_header"));
			app.tap("btnConfirmDialog");
			app.waitForText("lstFriends ListView rows=0", 5);
			app.tap("btnFriendConfirmDialog");
			app.waitUntil("the delete at the server", 10, () -> account.friends.isEmpty());
		}
	}
}
