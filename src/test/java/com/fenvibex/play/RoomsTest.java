/*
 * Tests of the home screen's room dialog, driven through the app helper and checked against
 * StandIn's room list. Each test first registers a new user and stores its Account, which
 * currentRoom and otherRoom read, so those two helpers only work after that assignment.
 * openRoomList opens the dialog, and expectSwitchedTo treats a switch as done only when the
 * welcome text, StandIn's record of the player and the app's current server all name the same
 * room.
 */
package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.fenvibex.networking.AppManager;
import com.fenvibex.stub.Account;
import com.fenvibex.stub.Accounts;
import com.fenvibex.stub.Room;
import com.fenvibex.stub.StandIn;

import org.junit.Test;

/** Game rooms from the home screen: browse and switch, find a player's room, rooms by language. */
public class RoomsTest extends AppTest {

	/**
	 * Assigned at the start of every test, before either room helper runs.
	 */
	private Account account;

	private Room currentRoom() {
		return StandIn.roomOf(account);
	}

	private Room otherRoom() {
		// Compares by identity: when the player is in the room at index 0 this gives index 1,
		// otherwise index 0, so with the two rooms the first test asserts it is always the room
		// the player is not in.
		return StandIn.ROOMS.get(0) == currentRoom() ? StandIn.ROOMS.get(1) : StandIn.ROOMS.get(0);
	}

	private void openRoomList() {
		app.tap("btnSearch");
		// Waits up to 10 s for a dialog whose screen dump contains the room list's id.
		app.waitUntil("the room list", 10, () -> app.dialog() != null && app.screen().contains("lstServers"));
	}

	/** The switch is done when the welcome names the new room and the stand-in has the player there. */
	private void expectSwitchedTo(Room room) {
		app.waitForText("You are in Game Room \"" + room.name + "\".", 15);
		assertEquals(room, currentRoom());
		// The app's view of its server must agree with StandIn's view of the player's room.
		assertEquals(room.ip, AppManager.CurrentServer.ServerIP);
		// Dismisses the welcome dialog so the next step starts with no dialog open.
		app.tap("btnConfirmDialog");
	}

	@Test
	public void browseRoomsAndSwitchRoom() {
		account = Accounts.byName(registerNewUser());
		Room here = currentRoom();
		Room there = otherRoom();
		openRoomList();
		ListView rooms = (ListView) app.find("lstServers");
		assertEquals(2, rooms.getCount());
		assertTrue(app.screen().contains("lblServerName TextView \"" + here.name + "\""));
		assertTrue(app.screen().contains("lblServerName TextView \"" + there.name + "\""));

		app.item("lstServers", StandIn.ROOMS.indexOf(here)); // the room in use: the list just closes
		// No dialog may stay open, and no switch happens.
		assertEquals(null, app.dialog());
		assertEquals(here, currentRoom());

		openRoomList();
		app.item("lstServers", StandIn.ROOMS.indexOf(there));
		expectSwitchedTo(there);
	}

	@Test
	public void findTheRoomAPlayerIsInAndJoinIt() throws Exception {
		account = Accounts.byName(registerNewUser());
		Room there = otherRoom();
		// One player registers in the app's room and one in the other room; try-with-resources
		// closes both sockets when the test ends.
		try (RawPlayer nearby = new RawPlayer(currentRoom().ip).register(uniqueName("n"));
				RawPlayer far = new RawPlayer(there.ip).register(uniqueName("f"))) {
			// A name no one registered gives the not-found case before the two found cases.
			searchByUsername(uniqueName("nobody"));
			app.waitForText("User not found", 10);
			app.tap("btnConfirmDialog");

			searchByUsername(nearby.name);
			app.waitForText("Player \"" + nearby.name + "\" is active in your current Game Room.", 10);
			app.tap("btnConfirmDialog");

			searchByUsername(far.name);
			app.waitForText("Player \"" + far.name + "\" is active in Game Room \"" + there.name + "\"", 10);
			app.tapText("Join");
			expectSwitchedTo(there);
		}
	}

	/**
	 * Matches the adapter's items with String.equals, so the items must be the language strings
	 * themselves; fails the test instead of returning an index when the text is absent.
	 */
	private static int row(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			if (text.equals(list.getAdapter().getItem(i))) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Ends after the search is sent; the caller waits for and dismisses the result dialog.
	 */
	private void searchByUsername(String name) {
		openRoomList();
		app.tapText("Search");
		app.tapText("Find by username");
		app.type("txt_username", name);
		app.tap("btn_search");
	}

	@Test
	public void findRoomsByLanguage() {
		account = Accounts.byName(registerNewUser());
		for (String language : new String[] { "Spanish", "German" }) {
			openRoomList();
			app.tapText("Search");
			app.tapText("Find by language");
			// Three languages are offered.
			assertEquals(3, ((ListView) app.find("lstLanguages")).getCount());
			app.item("lstLanguages", row((ListView) app.find("lstLanguages"), language));
			app.waitUntil("rooms for " + language, 10, () -> app.dialog() != null && app.screen().contains("lstServers"));
			ListView rooms = (ListView) app.find("lstServers");
			// Counts the rooms whose languages include the chosen one; each must be named on
			// screen, and the list must hold exactly that many rows.
			int hosting = 0;
			for (Room room : StandIn.ROOMS) {
				if (room.languages.contains(language)) {
					hosting++;
					assertTrue(app.screen().contains("lblServerName TextView \"" + room.name + "\""));
				}
			}
			assertEquals(hosting, rooms.getCount());
			// Closes the filtered list so the next language starts from the home screen.
			app.tap("btn_cancel");
		}
	}
}
