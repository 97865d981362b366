package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.fenvibex.networking.AppManager;
import com.fenvibex.networking.Connection;
import com.fenvibex.stub.Accounts;
import com.fenvibex.stub.Room;
import com.fenvibex.stub.StandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The launch: rooms, the room chosen automatically or by hand, and automatic login. */
public class StartTest extends AppTest {

	@Test
	public void firstStartFetchesRoomsConnectsAndAsksToRegister() {
		app.start();
		assertTrue(app.current() instanceof MainViewActivity);
		app.waitForText("Please register to play", 30);
		// a first-time user is put in the first listed room
		assertEquals("Room 1", AppManager.CurrentServer.ServerName);
		// Room 1 sits at the network prefix plus ".1".
		assertEquals(StandIn.NET + ".1", Connection.SERVERIP);
		app.tap("btnConfirmDialog");
		app.waitForActivity(RegisterActivity.class, 5);
		assertEquals("Register", app.text("headerSettings"));
	}

	@Test
	public void storedUserWithAutomaticLoginOffPicksTheRoomByHand() {
		String name = uniqueName("m");
		app.start();
		app.waitForText("Please register to play", 30);
		app.tap("btnConfirmDialog");
		app.waitForActivity(RegisterActivity.class, 5);
		app.type("txtRegisterUsername", name);
		app.type("txtRegisterPassword", "secret");
		app.type("txtRegisterEmail", name + "@example.com");
		// The box is ticked by default, so this tap turns automatic login off, and that is why the
		// next start shows the room list instead of logging in.
		app.tap("chkLoginAuto");
		app.tap("btnDoneRegister");
		app.waitForText("You registered successfully", 20);

		app.start();
		// "Room 2" on screen means the room list with both rooms is showing.
		app.waitForText("Room 2", 30);
		app.tap("btn_help"); // issue 6, slip 1: crashed here
		// Help must load the room-choosing page from the app's assets into the help view.
		assertEquals("file:///android_asset/help_choose_room.html",
				shadowOf((WebView) app.find("webViewHelp")).getLastLoadedUrl());
		app.tap("btnConfirmDialog");
		// Row 1 is the second room, and the login afterwards must place the account there.
		app.item("lstServers", 1);
		app.waitForActivity(RegisterActivity.class, 30);
		// A stored user gets the login form rather than registration.
		assertEquals("Login", app.text("headerSettings"));
		app.type("txtRegisterUsername", name);
		app.type("txtRegisterPassword", "secret");
		app.tap("btnDoneRegister");
		app.waitForActivity(StartActivity.class, 20);
		synchronized (StandIn.LOCK) {
			assertEquals("Room 2", StandIn.roomOf(Accounts.byName(name)).name);
		}
	}

	@Test
	public void storedUserLogsInAutomaticallyToHomeOrToTheGamesLeftNotice() {
		String name = registerNewUser();
		restartApp();
		// After registering, a restart logs in automatically, and the welcome text names room 1.
		app.waitForText("Welcome " + name + ",\nYou are in Game Room \"Room 1\"", 5);

		// a trial account down to 2 games (as after playing 2) is shown the notice instead
		synchronized (StandIn.LOCK) {
			Accounts.byName(name).gamesLeft = 2;
		}
		app.start();
		app.waitForActivity(AnnounceActivity.class, 30);
		assertEquals("YOU NOW HAVE *2* GAMES LEFT.", app.text("txtGamesLeft"));
	}

	@Test
	public void unknownStoredUserGetsTheLoginFormAndCanLogIn() throws Exception {
		String name = registerNewUser();
		// the password changed on another device: the stored user no longer verifies
		try (RawPlayer other = new RawPlayer(StandIn.NET + ".2").logIn(name)) {
			other.send("set", "jabber:iq:changepassword", "<change pass=\"newpass\"></change>");
			// Waiting for the reply makes sure the change is stored before the app starts, so the
			// app's stored credentials then fail with "No such user".
			other.await("jabber:iq:changepassword");
		}
		app.start();
		// issue 6, slip 2: this restarted the launcher endlessly
		app.waitForText("Local user cannot be verified on server", 30);
		app.tap("btnConfirmDialog");
		assertEquals("Login", app.text("headerSettings"));
		app.type("txtRegisterUsername", name);
		app.type("txtRegisterPassword", "newpass");
		app.tap("btnDoneRegister");
		app.waitForActivity(StartActivity.class, 20);
		app.waitForText("Welcome " + name + ",", 5);
	}

	@Test
	public void backRightAfterTheLaunchLeavesNothingToShow() {
		app.start();
		app.backKey(); // before the rooms are fetched, 2.5 s after the launch
		// No current activity means the launcher closed on back.
		assertNull(app.current());
		app.waitSeconds(4);
		// The wait runs past the moment the rooms would have arrived, so no dialog can appear
		// late.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Answers the room list with a full room first, as the service lists one, instead of the stand-in. */
	private static HttpServer roomListWithAFullRoomFirst() throws IOException {
		// Binds to the first room's address on port 0, which gets any free port.
		HttpServer http = HttpServer.create(new InetSocketAddress(StandIn.NET + ".1", 0), 0);
		http.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			StringBuilder servers = new StringBuilder("<servers><server ServerName=\"Full\" ServerIP=\"Virtual\" Max=\"50\" Curr=\"50\"><languages/></server>");
			synchronized (StandIn.LOCK) {
				for (Room room : StandIn.ROOMS) {
					servers.append(room.toXml());
				}
			}
			// The list is wrapped in the SOAP 1.2 envelope of a GetServerList response.
			byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
					+ "<soap12:Body><GetServerListResponse xmlns=\"http://rooms.example/\"><GetServerListResult>" + servers
					+ "</servers></GetServerListResult></GetServerListResponse></soap12:Body></soap12:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		return http;
	}

	@Test
	public void aFullRoomListedFirstIsPassedOver() throws Exception {
		HttpServer roomList = roomListWithAFullRoomFirst();
		try {
			String name = registerNewUser(); // no stored player: the room is picked for a first start
			// The first start picks Room 1, so the full room listed ahead of it was passed over.
			assertEquals("Room 1", AppManager.CurrentServer.ServerName);
			restartApp(); // and for the stored player's automatic login
			app.waitForText("Welcome " + name + ",\nYou are in Game Room \"Room 1\"", 5);
		} finally {
			// Stopped in finally with no delay, so the port is released even when an assertion
			// fails.
			roomList.stop(0);
		}
	}
}
