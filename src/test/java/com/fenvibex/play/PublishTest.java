package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvibex.entity.Server;
import com.fenvibex.networking.Connection;
import com.fenvibex.stub.Account;
import com.fenvibex.stub.Accounts;
import com.fenvibex.stub.Game;
import com.fenvibex.stub.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Issue 4, job 3: publish a game, here and in the other room. */
public class PublishTest extends AppTest {

	@Test
	public void publishedGameReachesTheRoomAndMyGames() {
		String user = registerNewUser();
		String name = uniqueName("Pub");
		createGame(name);
		List<String> subjects = new ArrayList<>();
		// Each summary row is a subject joined to its details by " | "; removing the separator
		// leaves text to compare with the category names the room stored.
		for (int i = 0; i < ((ListView) app.find("listReviewCategories")).getCount(); i++) {
			subjects.add(app.rowText("listReviewCategories", i).replace(" | ", ""));
		}
		app.tapText("Publish");
		app.waitForActivity(GamesActivity.class, 10);
		// GamesActivity can show before My Games lists the game, so the test waits for the row
		// itself.
		app.waitUntil("the game in My Games", 10, () -> app.row("listMyGames", name) >= 0);

		// Room 0 is the room the player registered in; null here means nothing was published.
		Game game = standInGame(0, name);
		assertNotNull(game);
		Account me = Accounts.byName(user);
		assertEquals("English", game.lang);
		assertEquals(2, game.minPlayers);
		assertEquals(7, game.maxPlayers);
		// With 5 rounds and 0 points, the game ends after its rounds, not at a score.
		assertEquals(5, game.numRounds);
		assertEquals(0, game.numPoints);
		assertEquals(100, game.maxRoundTime);
		assertFalse(game.isPrivate);
		assertEquals(me.id, game.creatorId);
		// Right after publishing, the creator is the only player.
		assertEquals(List.of(me), game.players);
		List<String> published = new ArrayList<>();
		for (Game.Category c : game.categories) {
			published.add(c.name);
		}
		// List equality also checks order: the room must keep the subjects in the summary's order.
		assertEquals(subjects, published);
	}

	@Test
	public void gameInAnotherLanguageIsPublishedInTheRoomThatHostsIt() {
		String user = registerNewUser();
		String name = uniqueName("Tapas");
		spanishGameToPublish(name);
		// Exactly one room hosts Spanish, so row 0 is that room.
		assertEquals(1, ((ListView) app.find("lstServers")).getCount());
		app.item("lstServers", 0);
		app.waitForActivity(GamesActivity.class, 15);

		Account me = Accounts.byName(user);
		Game game = standInGame(1, name);
		assertNotNull(game);
		assertEquals("Spanish", game.lang);
		assertEquals(List.of(me), game.players);
		assertTrue(game.categories.stream().anyMatch(c -> c.name.equals("Tapas") && c.isCustom == 1));
		// The app's connection has moved to the room that hosts the game.
		assertEquals(StandIn.ROOMS.get(1).ip, Connection.SERVERIP);
		assertTrue(StandIn.ROOMS.get(1).online.containsKey(me.id));

		// the app now counts itself in the second room: a search for Spanish games runs there
		app.tap("btnAllGames");
		app.tapText("Search");
		app.type("txtSearchUsername", user);
		app.tap("lblLanguage");
		app.item("lstLanguages", app.row("lstLanguages", "Spanish"));
		app.tap("btnSearch");
		// That message would mean the app still acts as if it were in the first room.
		assertFalse("the search is refused as in the first room",
				app.screen().contains("Your current Game Room cannot host games in your selected language"));
		app.waitUntil("the game found", 10, () -> app.row("listAllGames", name) >= 0);
	}

	@Test
	public void cancelAfterTheOtherRoomFailedLogsInHereAgainWithoutPublishing() {
		Account me = Accounts.byName(registerNewUser());
		String name = uniqueName("Tapas");
		spanishGame(name);
		app.tapText("Publish");
		otherRoomFailsAndIsCancelled(me);
		assertTrue(app.current() instanceof GameReadyActivity);
		// The first room cannot host Spanish, so cancelling must not publish there.
		assertNull(standInGame(0, name));
		// After the cancel, the app's connection is back on the first room.
		assertEquals(StandIn.ROOMS.get(0).ip, Connection.SERVERIP);

		// the same from the invitations, which publish first
		app.tapText("Invite");
		app.waitForActivity(InviteFriendsActivity.class, 5);
		app.type("txtInviteUsername", uniqueName("someone"));
		app.tap("btnAddByUsername");
		app.tap("btnSendInvite");
		otherRoomFailsAndIsCancelled(me);
		assertTrue(app.current() instanceof InviteFriendsActivity);
		assertNull(standInGame(0, name));
		// this room still cannot host it
		app.tap("btnSendInvite");
		// A second send shows that the failed switch left the game unpublished and still blocked
		// here.
		app.waitForText("You can't publish this game here because of its Language setting", 5);
	}

	/**
	 * Asked to publish elsewhere, the player picks the room that hosts Spanish, which does not
	 * answer; Back leaves the question to reconnect up (the screen has no connection until it is
	 * answered), and Cancel logs in here again.
	 */
	private void otherRoomFailsAndIsCancelled(Account me) {
		roomsOffered();
		((Server) ((ListView) app.find("lstServers")).getAdapter().getItem(0)).ServerIP = StandIn.NET + ".9";
		app.item("lstServers", 0);
		app.waitUntil("the question to reconnect", 20, this::reconnectAsked);
		app.backKey();
		app.backKey();
		// Both Back presses leave the question on screen.
		assertTrue(reconnectAsked());
		app.tap("btnCancelDialog");
		// Both checks are needed: the player is online in room 0 again and no dialog is left.
		app.waitUntil("the log-in here again", 20, () -> StandIn.ROOMS.get(0).online.containsKey(me.id) && app.dialog() == null);
		app.waitSeconds(1);
	}

	private boolean reconnectAsked() {
		Dialog dialog = app.dialog();
		// Other dialogs have no confirm button, so check for null before reading its label;
		// getText returns a CharSequence, hence contentEquals.
		return dialog != null && dialog.findViewById(R.id.btnConfirmDialog) != null
				&& "Reconnect".contentEquals(((TextView) dialog.findViewById(R.id.btnConfirmDialog)).getText());
	}

	/** Creates a game in Spanish with a custom subject and asks to publish it; ends on the list of rooms that host Spanish. */
	private void spanishGameToPublish(String name) {
		spanishGame(name);
		app.tapText("Publish");
		roomsOffered();
	}

	/** Creates a game in Spanish with a custom subject; ends on its summary. */
	private void spanishGame(String name) {
		app.tap("btnCreateGames");
		app.waitForActivity(CreateGameActivity.class, 5);
		app.tapText("New subject");
		app.type("txtSubjectName", "Tapas");
		app.tap("btnConfirm");
		app.tapText("Next");
		app.waitForActivity(CreateGameOptionsActivity.class, 5);
		app.tap("cg_pnl7");
		app.item("lstLanguages", app.row("lstLanguages", "Spanish"));
		app.tapText("Done");
		app.type("txtGameName", name);
		app.tap("btnConfirm");
		app.waitForActivity(GameReadyActivity.class, 5);
	}

	/** The first room hosts English and German only: the app offers the rooms that host Spanish. */
	private void roomsOffered() {
		app.waitForText("You can't publish this game here because of its Language setting", 5);
		app.tap("btnConfirmDialog");
		// The list is inside a dialog; the test waits for the "Room 2" row so the rooms have
		// loaded.
		app.waitUntil("the rooms list", 10, () -> app.dialog() != null && app.row("lstServers", "Room 2") >= 0);
	}
}
