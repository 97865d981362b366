package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvibex.networking.Connection;
import com.fenvibex.stub.Account;
import com.fenvibex.stub.Accounts;
import com.fenvibex.stub.Game;
import com.fenvibex.stub.StandIn;

import java.util.List;

import org.junit.Test;

/**
 * Issue 4, job 8: invite past players and people by e-mail and see the report; accept an
 * invitation in the same room and from the other room.
 */
public class InviteTest extends AppTest {

	/**
	 * Room addresses are the network prefix plus a suffix, and ROOM_1 is where the app is
	 * connected, as the ServerIP of its cross-room invite shows.
	 */
	private static final String ROOM_1 = StandIn.NET + ".1";
	private static final String ROOM_2 = StandIn.NET + ".2";

	@Test
	public void invitingPastPlayersAndPeopleByEmailReportsWhoWasReached() throws Exception {
		String user = registerNewUser();
		Account me = Accounts.byName(user);
		try (RawPlayer near = new RawPlayer(ROOM_1).register(uniqueName("near"));
				RawPlayer far = new RawPlayer(ROOM_2).register(uniqueName("far"))) {
			// both played with the app's player before
			near.send("set", "jabber:iq:addfriend", "<friends><friend pId=\"" + me.id + "\" fId=\"" + near.id
					+ "\"></friend><friend pId=\"" + me.id + "\" fId=\"" + far.id + "\"></friend></friends>");
			app.waitUntil("the past players stored", 10, () -> me.friends.size() == 2);

			String name = uniqueName("Party");
			createGame(name);
			app.tapText("Invite");
			app.waitForActivity(InviteFriendsActivity.class, 5);
			// The list is taken as loaded once far's row appears.
			app.waitUntil("the past players", 10, () -> app.row("listPrevPlayed", far.name) >= 0);
			app.item("listPrevPlayed", app.row("listPrevPlayed", near.name));
			app.item("listPrevPlayed", app.row("listPrevPlayed", far.name));
			String nobody = uniqueName("nobody");
			app.type("txtInviteUsername", nobody);
			app.tap("btnAddByUsername");
			app.type("txtInviteEmail", "friend@example.com");
			app.tap("btnAddByEmail");
			// Four rows are expected: the two past players, the typed name and the e-mail address.
			assertEquals(4, ((android.widget.ListView) app.find("listPlayersToInvite")).getCount());
			app.tap("btnSendInvite");

			app.waitForText("Invitation report", 10);
			// The report places each invitee in one field. near, in the same room, is invited; the
			// made-up name reaches nobody; and far, in the other room, is listed as cross-room.
			assertEquals(near.name, app.text("dialog_message_invited"));
			assertEquals(nobody, app.text("dialog_message_unavailable"));
			assertEquals(far.name, app.text("dialog_message_cross_server"));
			Game game = standInGame(0, name);
			assertTrue(game.invites.containsAll(List.of(near.name, far.name, nobody, "friend@example.com")));
			// near receives a sendinvite naming the game's id. far instead gets
			// inviteonotherserver, which carries the inviter's name and the room the game is in.
			assertEquals(String.valueOf(game.id), RawPlayer.attr(near.await("jabber:iq:sendinvite"), "GId"));
			String invite = far.await("jabber:iq:inviteonotherserver");
			assertEquals(user, RawPlayer.attr(invite, "Inviter"));
			assertEquals(ROOM_1, RawPlayer.attr(invite, "ServerIP"));

			app.tap("btnConfirmDialog");
			app.waitForActivity(GamesActivity.class, 5);
		}
	}

	@Test
	public void anInvitedPlayerAcceptsAndJoinsInTheSameRoom() throws Exception {
		String user = registerNewUser();
		Account me = Accounts.byName(user);
		try (RawPlayer host = new RawPlayer(ROOM_1).register(uniqueName("host"))) {
			String name = uniqueName("Welcome");
			// The host publishes a game, and the id it returns is what the invitation and the
			// later newplayer check refer to.
			int game = host.publish(name, "English", 4, 7, 4, 0, false, user);
			invite(host, ROOM_1, game, user);
			// In the same room, the report lists the invitee as a plain u entry. The cross-room
			// case lists the invitee under crossServerList instead.
			assertTrue(host.await("jabber:iq:invitereport").contains("<u name=\"" + user + "\"/>"));

			app.waitForText(host.name + " invites you to join the game!", 10);
			app.tap("btnConfirmDialog");
			app.waitForActivity(GamesActivity.class, 10);
			app.waitUntil("the game in My Games", 10, () -> app.row("listMyGames", name) >= 0);
			assertTrue(standInGame(0, name).has(me));
			assertEquals(user, RawPlayer.attr(host.await("<newplayer GId=\"" + game + "\""), "un"));
		}
	}

	@Test
	public void anInvitationFromTheOtherRoomMovesThereAndJoins() throws Exception {
		String user = registerNewUser();
		Account me = Accounts.byName(user);
		try (RawPlayer host = new RawPlayer(ROOM_2).register(uniqueName("host"))) {
			String name = uniqueName("Yonder");
			int game = host.publish(name, "Spanish", 4, 7, 4, 0, false, user);
			invite(host, ROOM_2, game, user);
			assertTrue(host.await("jabber:iq:invitereport").contains("<crossServerList><u name=\"" + user + "\"/>"));

			app.waitForText("Player \"" + host.name + "\" invites you to join his/her game in Game Room \"Room 2\"", 10);
			app.tap("btnConfirmDialog");
			app.waitForActivity(GamesActivity.class, 15);
			app.waitUntil("the game in My Games", 10, () -> app.row("listMyGames", name) >= 0);
			// Accepting a cross-room invitation moves the app's connection to ROOM_2, so the
			// static server address, the room's online map and the game in room index 1 all
			// reflect the move.
			assertEquals(ROOM_2, Connection.SERVERIP);
			assertTrue(StandIn.ROOMS.get(1).online.containsKey(me.id));
			assertTrue(standInGame(1, name).has(me));
			assertEquals(user, RawPlayer.attr(host.await("<newplayer GId=\"" + game + "\""), "un"));
		}
	}

	/** The inviter's inviteplayer, as InviteFriendsActivity sends it after publishing. */
	private static void invite(RawPlayer inviter, String room, int game, String invitee) throws Exception {
		inviter.send("set", "jabber:iq:inviteplayer", "<invites GameIP=\"" + room + "\" GId=\"" + game
				+ "\"><invite in=\"" + invitee + "\"></invite></invites>");
	}
}
