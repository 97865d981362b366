/*
 * Covers the games screen against raw-socket hosts in the first room. It checks paging through all
 * public games, the private-games checkbox, search by player with filters, a selected game's
 * player list and avatars, joining and leaving (including a full game), the My Games tab, and
 * key-by-key typing in the round-time fields. Each step that sends a request waits for the app's
 * progress dialog to close before it reads the screen. Membership is checked on both sides: in the
 * app's lists and in the games StandIn holds.
 */
package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fenvibex.stub.Account;
import com.fenvibex.stub.Accounts;
import com.fenvibex.stub.Game;
import com.fenvibex.stub.StandIn;

import org.junit.Test;

/**
 * Issue 4, jobs 4 to 7: browse and search games, see a game's players and avatars, join and
 * leave games, the My Games tab. The other players are raw-socket players in the first room.
 */
public class GamesTest extends AppTest {

	private static final String ROOM = StandIn.NET + ".1";

	@Test
	public void browsingGamesPageByPagePublicAndPrivate() throws Exception {
		String user = registerNewUser();
		try (RawPlayer host = new RawPlayer(ROOM).register(uniqueName("host"))) {
			// enough games that the room's list ends on a page of exactly these two
			int visible;
			synchronized (StandIn.LOCK) {
				// Counted under the lock because the server threads add games to this map.
				visible = (int) StandIn.ROOMS.get(0).games.values().stream().filter(g -> !g.isPrivate).count();
			}
			// The fillers bring the public games to a multiple of 20, with at least one full page
			// added. For example, 7 public games get 20 + 13 = 33 fillers, making 40. Open and
			// Closed then put a total of 42 on a last page of two.
			for (int i = 0; i < 20 + (20 - visible % 20) % 20; i++) {
				host.publish(uniqueName("Filler"), "English", 4, 7, 4, 0, false);
			}
			String open = uniqueName("Open");
			String closed = uniqueName("Closed");
			host.publish(open, "English", 4, 7, 4, 0, false);
			host.publish(closed, "English", 4, 7, 4, 0, true, user);

			openGames();
			app.tap("btnReloadAllGames");
			waitForList();
			String label = app.text("txtShowingGames");
			// Takes N out of "Showing games a - b of N." as the text between " of " and the final
			// period.
			int total = Integer.parseInt(label.substring(label.indexOf(" of ") + 4, label.length() - 1));
			// The total counts the private game too, which is why the remainder is 2 while only
			// one game is public.
			assertEquals(2, total % 20);
			// Steps to each later page: with 42 games, 21 - 40 and then 41 - 42.
			for (int first = 21; first < total; first += 20) {
				app.tap("btnNextAllGames");
				waitForList();
				assertEquals("Showing games " + first + " - " + Math.min(first + 19, total) + " of " + total + ".",
						app.text("txtShowingGames"));
			}
			// the last page: the public game is listed, the private one only on request
			assertEquals(1, ((ListView) app.find("listAllGames")).getCount());
			assertNotEquals(-1, app.row("listAllGames", open));
			app.tap("chkPrivateGames");
			assertEquals(2, ((ListView) app.find("listAllGames")).getCount());
			assertNotEquals(-1, app.row("listAllGames", closed));
			app.tap("chkPrivateGames");

			// past the last page (no game at all, before any search), and back
			app.tap("btnNextAllGames");
			waitForList();
			assertEquals("No games available", app.text("txtShowingGames"));
			app.tap("btnPreviousAllGames");
			waitForList();
			// Going back returns to the last page, which holds the last two entries.
			assertEquals("Showing games " + (total - 1) + " - " + total + " of " + total + ".", app.text("txtShowingGames"));
			assertNotEquals(-1, app.row("listAllGames", open));
		}
	}

	@Test
	public void searchFindsAPlayersGamesThatMatchTheFilters() throws Exception {
		registerNewUser();
		try (RawPlayer host = new RawPlayer(ROOM).register(uniqueName("host"))) {
			String small = uniqueName("Small");
			String rounds = uniqueName("Rounds");
			String points = uniqueName("Points");
			host.publish(small, "English", 2, 7, 4, 0, false);
			host.publish(rounds, "English", 3, 7, 6, 0, false);
			host.publish(points, "English", 3, 7, 6, 200, false);
			try (RawPlayer other = new RawPlayer(ROOM).register(uniqueName("other"))) {
				other.publish(uniqueName("Others"), "English", 3, 7, 6, 200, false);

				openGames();
				app.tapText("Search");
				app.type("txtSearchUsername", host.name);
				((SeekBar) app.find("sliderSearchMinNumOfPlayers")).setProgress(1);
				((SeekBar) app.find("sliderSearchMinNumOfSubjects")).setProgress(1);
				app.tap("rbSearchPoints");
				app.tap("btnSearch");
				waitForList();
				// Of the host's three games only Points passes these filters. The other player's
				// game, published with the same settings as Points, is excluded by the username.
				assertEquals("Showing games 1 - 1 of 1 for " + host.name + ".", app.text("txtShowingGames"));
				assertNotEquals(-1, app.row("listAllGames", points));
				assertEquals(-1, app.row("listAllGames", rounds));
				assertEquals(-1, app.row("listAllGames", small));
			}
		}
	}

	@Test
	public void aGamesPlayersAndTheirAvatarsAreShown() throws Exception {
		registerNewUser();
		try (RawPlayer host = new RawPlayer(ROOM).register(uniqueName("host"));
				RawPlayer guest = new RawPlayer(ROOM).register(uniqueName("guest"))) {
			// The guest sets a profile picture taken from StandIn before the game is listed.
			guest.send("set", "jabber:iq:playerprofile", "<profile PId=\"" + guest.id + "\" image=\"" + StandIn.NEWS_IMAGE
					+ "\" fname=\"Gus\" lname=\"\" contact=\"\" desc=\"\" gender=\"1\"></profile>");
			guest.await("jabber:iq:playerprofile");
			String name = uniqueName("Faces");
			int game = host.publish(name, "English", 4, 7, 4, 0, false);
			guest.join(game);
			guest.await("jabber:iq:joingame");

			openGames();
			searchFor(host.name);
			app.item("listAllGames", app.row("listAllGames", name));
			// The player list is in join order: the host first, then the guest.
			assertEquals(2, ((ListView) app.find("listOfPlayersAllGames")).getCount());
			assertEquals(host.name + " | ", app.rowText("listOfPlayersAllGames", 0));
			assertEquals(guest.name + " | ", app.rowText("listOfPlayersAllGames", 1));
			app.tap("btnAvatars");
			waitForList();
			// avatar returns null when the image view is hidden, so this checks the guest's
			// picture is shown.
			assertNotNull(avatar(1));
			// the guest's own picture, and the stand-in picture for a player without one
			assertEquals(0xFF2E7D32, ((BitmapDrawable) avatar(1).getDrawable()).getBitmap().getPixel(0, 0));
			assertNotNull(avatar(0).getDrawable());
			assertNotEquals(0xFF2E7D32, ((BitmapDrawable) avatar(0).getDrawable()).getBitmap().getPixel(0, 0));
		}
	}

	@Test
	public void joiningAndLeavingAGameWhileOthersComeAndGo() throws Exception {
		String user = registerNewUser();
		Account me = Accounts.byName(user);
		try (RawPlayer host = new RawPlayer(ROOM).register(uniqueName("host"));
				RawPlayer guest = new RawPlayer(ROOM).register(uniqueName("guest"))) {
			String name = uniqueName("Join");
			String fullName = uniqueName("Full");
			int game = host.publish(name, "English", 4, 5, 4, 0, false);
			int full = host.publish(fullName, "English", 2, 2, 4, 0, false);

			openGames();
			searchFor(host.name);

			// a full game (the last place taken since the list came) says so
			guest.join(full);
			guest.await("jabber:iq:joingame");
			app.item("listAllGames", app.row("listAllGames", fullName));
			app.tap("btnJoinGame");
			app.waitForText("Game " + fullName + " already has its maximum number of players!", 10);
			app.tap("btnConfirmDialog");
			// The refused join leaves the server's game without the app's account.
			assertFalse(standInGame(0, fullName).has(me));

			// join: the app lists itself, the server has it, the creator is told
			app.item("listAllGames", app.row("listAllGames", name));
			app.tap("btnJoinGame");
			waitForList();
			assertTrue(app.find("btnUnJoinGame").isShown());
			assertNotEquals(-1, app.row("listOfPlayersAllGames", user));
			assertTrue(standInGame(0, name).has(me));
			// The host is told of the new player by a newplayer packet, whose un attribute carries
			// the app user's name.
			assertEquals(user, RawPlayer.attr(host.await("<newplayer GId=\"" + game + "\""), "un"));

			// another player joins and leaves
			guest.join(game);
			// The app's player list updates on its own as the guest joins and leaves, without a
			// reload.
			app.waitUntil("the guest listed", 10, () -> app.row("listOfPlayersAllGames", guest.name) >= 0);
			guest.leave(game);
			app.waitUntil("the guest gone", 10, () -> app.row("listOfPlayersAllGames", guest.name) < 0);

			// leave: the selection and its buttons go, the server and the creator know
			app.tap("btnUnJoinGame");
			assertFalse(app.find("btnUnJoinGame").isShown());
			assertFalse(app.find("btnAvatars").isShown());
			// The leave reaches the host as an unjoin packet carrying the app user's id.
			host.await("<unjoin PId=\"" + me.id + "\" GId=\"" + game + "\"");
			assertFalse(standInGame(0, name).has(me));
		}
	}

	@Test
	public void myGamesListsTheJoinedGamesAndLeavesOne() throws Exception {
		String user = registerNewUser();
		Account me = Accounts.byName(user);
		try (RawPlayer host = new RawPlayer(ROOM).register(uniqueName("host"));
				RawPlayer guest = new RawPlayer(ROOM).register(uniqueName("guest"))) {
			String first = uniqueName("First");
			String second = uniqueName("Second");
			int firstGame = host.publish(first, "English", 4, 7, 4, 0, false);
			host.publish(second, "English", 4, 7, 4, 0, false);
			// The guest is in the first game before the app joins, so a later leave by the guest
			// changes that row.
			guest.join(firstGame);
			guest.await("jabber:iq:joingame");

			openGames();
			searchFor(host.name);
			for (String name : new String[] { first, second }) {
				app.item("listAllGames", app.row("listAllGames", name));
				app.tap("btnJoinGame");
				waitForList();
				assertTrue(app.find("btnUnJoinGame").isShown());
			}

			app.tap("btnMyGames");
			assertEquals(2, ((ListView) app.find("listMyGames")).getCount());
			// The whole row text is compared, field by field.
			assertEquals(first + " - by " + host.name + " | 4 | Rounds:  | 5 | 3 | 1 | ", rowOf(first));
			assertTrue(app.find("btnUnJoinGameMyGames").isShown());

			// another player leaves one of them: its count drops, the selection is cleared
			guest.leave(firstGame);
			// Waits for both the row's changed figures and the cleared selection, since they come
			// with the guest's leave.
			app.waitUntil("the guest gone and no game selected", 10,
					() -> rowOf(first).contains(" | 2 | 2 | ") && !app.find("btnUnJoinGameMyGames").isShown());

			// leave the second one
			app.item("listMyGames", app.row("listMyGames", second));
			app.tap("btnUnJoinGameMyGames");
			// The row goes from the app's list at once. The server's update is awaited separately
			// below.
			assertEquals(1, ((ListView) app.find("listMyGames")).getCount());
			assertEquals(-1, app.row("listMyGames", second));
			assertFalse(app.find("btnUnJoinGameMyGames").isShown());
			app.waitUntil("the server told", 10, () -> !standInGame(0, second).has(me));
			// Leaving one game does not touch the other.
			assertTrue(standInGame(0, first).has(me));
		}
	}

	/** From the home screen to the games list (All Games tab), past the one-time intro. */
	private void openGames() {
		app.tap("btnPlayGames");
		// The intro shows only once per user, so it is dismissed only when present.
		if (app.dialog() != null) {
			app.tap("btnNextDemo");
		}
		app.waitForActivity(GamesActivity.class, 5);
		waitForList();
	}

	@Test
	public void roundTimesTypedInTheSearchKeepTheirDigitsInOrder() {
		registerNewUser();
		openGames();
		app.tapText("Search");
		typeKeys("txtMaxMRTMin", "15");
		typeKeys("txtMinMRTMin", "12");
		assertEquals("15", app.text("txtMaxMRTMin"));
		assertEquals("12", app.text("txtMinMRTMin"));
	}

	/** Types into a field key by key, each at the cursor, over the field's text selected first. */
	private void typeKeys(String field, String keys) {
		EditText text = (EditText) app.find(field);
		// Selecting all first makes the first key replace any default text.
		text.selectAll();
		for (char key : keys.toCharArray()) {
			// Replacing at the selection rather than appending is what makes the cursor position
			// matter.
			text.getText().replace(text.getSelectionStart(), text.getSelectionEnd(), String.valueOf(key));
			// Settles after each key so the app's text watchers run between keystrokes.
			app.settle();
		}
	}

	/** Waits for the answer to a request: the app shows a spinner until it comes. */
	private void waitForList() {
		// The app shows a dialog while a request is in flight, so a closed dialog means the answer
		// has arrived.
		app.waitUntil("the answer", 10, () -> app.dialog() == null);
	}

	/** Searches the games a player is in. */
	private void searchFor(String username) {
		app.tapText("Search");
		app.type("txtSearchUsername", username);
		app.tap("btnSearch");
		waitForList();
		// The label's suffix confirms that the shown list is this player's search and not the full
		// list.
		assertTrue(app.text("txtShowingGames").endsWith(" for " + username + "."));
	}

	private String rowOf(String game) {
		int row = app.row("listMyGames", game);
		// Returns "" for a missing row, so the contains checks in waitUntil just keep waiting
		// instead of failing on -1.
		return row < 0 ? "" : app.rowText("listMyGames", row);
	}

	private ImageView avatar(int player) {
		ListView players = (ListView) app.find("listOfPlayersAllGames");
		// Builds the row fresh from the adapter, so players off screen can be checked too.
		ImageView image = (ImageView) players.getAdapter().getView(player, null, players).findViewById(R.id.imgPlayerProfile);
		return image.getVisibility() == android.view.View.VISIBLE ? image : null;
	}
}
