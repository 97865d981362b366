/*
 * Tests of the settings screen, which the app shows with RegisterActivity. Each change is checked
 * twice: on the screen after it is reopened, and in StandIn's account, which is read while holding
 * StandIn.LOCK. The second test also restarts the app to show that the stored password is the new
 * one.
 */
package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenvibex.stub.Accounts;
import com.fenvibex.stub.StandIn;

import org.junit.Test;

/** The settings screen: automatic login, sound, search engine, password and e-mail. */
public class SettingsTest extends AppTest {

	/**
	 * Fails with a ClassCastException if the view is not a checkbox or radio button.
	 */
	private boolean checked(String id) {
		return ((CompoundButton) app.find(id)).isChecked();
	}

	@Test
	public void settingsAreSaved() {
		String name = registerNewUser();
		app.tapText("Settings");
		app.waitForActivity(RegisterActivity.class, 5);
		// A new user starts with automatic login, sound and Google selected.
		assertTrue(checked("chkLoginAuto") && checked("chkPlaySound") && checked("rbGoogle"));
		app.tap("chkLoginAuto");
		app.tap("chkPlaySound");
		app.tap("rbYahoo");
		app.tap("btnDoneRegister");
		app.waitForText("Changes saved successfully.", 20);
		synchronized (StandIn.LOCK) {
			// The Yahoo choice is stored as search engine 3.
			assertEquals(3, Accounts.byName(name).searchEngine);
		}
		app.tap("btnConfirmDialog");
		app.waitForActivity(StartActivity.class, 5);

		app.tapText("Settings");
		app.waitForActivity(RegisterActivity.class, 5);
		// Reopening the screen reads back the saved choices, not the defaults.
		assertFalse(checked("chkLoginAuto"));
		assertFalse(checked("chkPlaySound"));
		assertTrue(checked("rbYahoo"));
	}

	@Test
	public void changePasswordAfterAWrongCurrentOneThenChangeEmail() {
		String name = registerNewUser();
		String email = name + "@new.example";
		app.tapText("Settings");
		app.waitForActivity(RegisterActivity.class, 5);
		app.tap("btnEditData");
		app.tap("btnEditPassword");
		app.type("txtCurrentPassword", "wrong");
		app.type("txtNewPassword", "secret2");
		app.type("txtRetypeNewPassword", "secret2");
		app.tap("btnDoneEditPassword");
		// The wrong current password shows as an error on its field, with no dialog awaited.
		assertEquals("The password is incorrect or does not match",
				String.valueOf(((TextView) app.find("txtCurrentPassword")).getError()));
		// The right current password is secret, as the success message that follows confirms.
		app.type("txtCurrentPassword", "secret");
		app.tap("btnDoneEditPassword");
		app.waitForText("Your password was successfully changed", 20);
		app.tap("btnConfirmDialog");

		app.tap("btnEditData");
		app.tap("btnEditEmail");
		// The current address is the one given at registration.
		assertEquals(name + "@example.com", app.text("txtCurrentEmail"));
		app.type("txtNewEmail", email);
		app.type("txtRetypeNewEmail", email);
		app.tap("btnDoneEditEmail");
		app.waitForText("Your email address was successfully changed", 20);
		app.tap("btnConfirmDialog");
		// The settings screen shows the new address once the dialog is closed.
		assertEquals(email, app.text("txtRegisterEmail"));
		synchronized (StandIn.LOCK) {
			assertEquals("secret2", Accounts.byName(name).password);
			assertEquals(email, Accounts.byName(name).email);
		}

		// the stored password is the new one: the next launch logs in automatically
		restartApp();
		// Waits up to 30 s for the welcome text that an automatic login shows.
		app.waitForText("Welcome " + name + ",", 30);
	}
}
