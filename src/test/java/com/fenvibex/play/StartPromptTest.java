package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenvibex.stub.Accounts;
import com.fenvibex.stub.StandIn;

import org.junit.Test;

/**
 * Issue 4, job 9: a game that reaches its minimum of players brings up the start prompt on every
 * player's screen (what follows the prompt is the running game's).
 */
public class StartPromptTest extends AppTest {

	/**
	 * The first room's address, where a freshly registered app user is placed, so raw players meet
	 * the app there.
	 */
	private static final String ROOM = StandIn.NET + ".1";

	@Test
	public void theLastPlayerNeededJoiningMyGamePromptsUsAll() throws Exception {
		registerNewUser();
		String name = uniqueName("Soon");
		createGame(name);
		app.tapText("Publish");
		app.waitForActivity(GamesActivity.class, 10);
		int game = standInGame(0, name).id;
		try (RawPlayer guest = new RawPlayer(ROOM).register(uniqueName("guest"))) {
			guest.join(game);
			app.waitForText("Tap OK to Start Game", 15);
			assertEquals("Number of players: 2\nGame: " + name, app.text("dialog_message"));
			// The guest's own start packet must carry the same game id, so the prompt reaches
			// every player and not just the app.
			assertEquals(String.valueOf(game), RawPlayer.attr(guest.await("jabber:iq:startgame"), "GId"));
		}
	}

	@Test
	public void joiningAsTheLastPlayerNeededPromptsUsAll() throws Exception {
		registerNewUser();
		try (RawPlayer host = new RawPlayer(ROOM).register(uniqueName("host"))) {
			String name = uniqueName("Now");
			int game = host.publish(name, "English", 2, 7, 4, 0, false);
			app.tap("btnPlayGames");
			app.tap("btnNextDemo");
			app.waitForActivity(GamesActivity.class, 5);
			app.tapText("Search");
			app.type("txtSearchUsername", host.name);
			app.tap("btnSearch");
			// Search results arrive asynchronously, so this polls until the game's row index is
			// non-negative.
			app.waitUntil("the game found", 10, () -> app.row("listAllGames", name) >= 0);
			app.item("listAllGames", app.row("listAllGames", name));
			app.tap("btnJoinGame");
			app.waitForText("Tap OK to Start Game", 15);
			assertEquals("Number of players: 2\nGame: " + name, app.text("dialog_message"));
			assertEquals(String.valueOf(game), RawPlayer.attr(host.await("jabber:iq:startgame"), "GId"));
		}
	}

	/** A start for a game that isn't among mine (it can't be played here) brings up no prompt. */
	@Test
	public void aStartForAGameNotMineBringsNoPrompt() throws Exception {
		String me = registerNewUser();
		try (RawPlayer host = new RawPlayer(ROOM).register(uniqueName("host"))) {
			int game = host.publish(uniqueName("Other"), "English", 2, 7, 4, 0, false);
			synchronized (StandIn.LOCK) {
				// The packet goes straight to the app user's session in room 0, naming a game that
				// user neither created nor joined.
				StandIn.ROOMS.get(0).session(Accounts.byName(me).id).send("result", "jabber:iq:startgame",
						"<startgame GId=\"" + game + "\" NumOfP=\"2\"/>");
			}
			// A missing prompt cannot be awaited, so the test waits a fixed two seconds, and the
			// assert message shows the screen text.
			app.waitSeconds(2);
			assertFalse(app.screen(), app.screen().contains("Tap OK to Start Game"));
		}
	}
}
