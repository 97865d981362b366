package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;

import com.fenvibex.stub.Account;
import com.fenvibex.stub.Accounts;
import com.fenvibex.stub.StandIn;
import com.fenvibex.util.SQLHandler;

import org.junit.Test;

/** Accounts: register, log in, forgotten password, switch account. */
public class AccountTest extends AppTest {

	/** An account made by another player, with the password "secret". */
	private static String otherAccount() throws Exception {
		String name = uniqueName("o");
		new RawPlayer(StandIn.NET + ".2").register(name).close();
		return name;
	}

	private void openRegisterScreen() {
		app.start();
		// A cold start can take a while, so the prompt gets 30 seconds before the dialog is
		// confirmed.
		app.waitForText("Please register to play", 30);
		app.tap("btnConfirmDialog");
		app.waitForActivity(RegisterActivity.class, 5);
	}

	@Test
	public void registerSendsShareCodeAndRefusesATakenName() throws Exception {
		String taken = otherAccount();
		String code;
		synchronized (StandIn.LOCK) {
			code = Accounts.byName(taken).code;
		}
		String name = uniqueName("r");
		openRegisterScreen();
		// The taken name is tried with every other field filled in, so the refusal can only come
		// from the name.
		app.type("txtRegisterUsername", taken);
		app.type("txtRegisterPassword", "secret");
		app.type("txtRegisterEmail", name + "@example.com");
		app.type("txtShareCode", code);
		app.tap("btnDoneRegister");
		app.waitForText("Username is already taken", 20);
		app.tap("btnConfirmDialog");

		// Only the name is typed again; password, e-mail and share code keep what was entered
		// before.
		app.type("txtRegisterUsername", name);
		app.tap("btnDoneRegister");
		app.waitForText("You registered successfully", 20);
		assertEquals(ProfileActivity.class, app.current().getClass());
		synchronized (StandIn.LOCK) {
			Account a = Accounts.byName(name);
			assertEquals("secret", a.password);
			assertEquals(name + "@example.com", a.email);
			// The other account's share code is stored as the new account's parent code.
			assertEquals(code, a.parentCode); // issue 6, slip 3
		}
		app.tap("btnConfirmDialog");
		app.tap("btnSubmitProfile");
		app.waitForText("Changes saved successfully", 20);
		app.back(); // the confirmation closed without OK: saving again confirms again
		app.tap("btnSubmitProfile");
		app.waitForText("Changes saved successfully", 20);
		app.tap("btnConfirmDialog");
		// Confirming the second save leads on to the guided demo.
		app.waitForActivity(DemoActivity.class, 20);
	}

	@Test
	public void logInFromTheRegisterScreenAfterNoSuchUser() throws Exception {
		String existing = otherAccount();
		openRegisterScreen();
		app.tapText("Log in with an existing account");
		// A fresh unique name has no account, so this log-in must fail.
		app.type("txtLoginUsername", uniqueName("nobody"));
		app.type("txtLoginPassword", "secret");
		app.tap("btnLogin");
		app.waitForText("Local user cannot be verified on Game Room", 20);
		app.tap("btnConfirmDialog");

		// Only the name changes; the password field still holds "secret".
		app.type("txtLoginUsername", existing);
		app.tap("btnLogin");
		app.waitForActivity(StartActivity.class, 20);
		app.waitForText("Welcome " + existing + ",\nYou are in Game Room \"Room 1\"", 5);
		// Exactly one User row is stored locally after a failed and then a successful log-in.
		assertEquals(1, DatabaseUtils.queryNumEntries(new SQLHandler(app.current()).getReadableDatabase(), "User"));
	}

	@Test
	public void forgotPasswordForUnknownAndKnownUser() throws Exception {
		String existing = otherAccount();
		openRegisterScreen();
		app.tapText("Log in with an existing account");
		// After this tap the log-in button asks for the password to be e-mailed instead of logging
		// in.
		app.tap("btnForgotPassword");
		app.type("txtLoginUsername", uniqueName("nobody"));
		app.tap("btnLogin");
		app.waitForText("Your password could not be emailed", 20);
		app.tap("btnConfirmDialog");

		// The failure dialog leaves the register screen's default view, so log-in mode is opened
		// again.
		app.tapText("Log in with an existing account");
		app.tap("btnForgotPassword");
		app.type("txtLoginUsername", existing);
		app.tap("btnLogin");
		app.waitForText("Your password will be emailed", 20);
	}

	@Test
	public void switchAccountFromSettings() throws Exception {
		String other = otherAccount();
		// registerNewUser ends on the home screen, where Settings opens RegisterActivity.
		String name = registerNewUser();
		app.tapText("Settings");
		app.waitForActivity(RegisterActivity.class, 5);
		app.tap("btnSwitchUser");
		app.type("txtLoginUsername", other);
		app.type("txtLoginPassword", "secret");
		app.tap("btnLogin");
		app.waitForText("Account successfully switched.", 20);
		app.tap("btnConfirmDialog");
		assertEquals(other, app.text("txtRegisterUsername"));
		assertEquals(other + "@example.com", app.text("txtRegisterEmail"));
		synchronized (StandIn.LOCK) {
			// The switch moves room membership: the other account is in Room 1 and the registered
			// one is in none.
			assertEquals("Room 1", StandIn.roomOf(Accounts.byName(other)).name);
			assertNull(StandIn.roomOf(Accounts.byName(name)));
		}

		// the switched account is the stored user at the next launch
		restartApp();
		app.waitForText("Welcome " + other + ",", 30);
	}
}
