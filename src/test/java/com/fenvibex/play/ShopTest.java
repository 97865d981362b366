package com.fenvibex.play;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.fenvibex.stub.Account;
import com.fenvibex.stub.Accounts;

import org.junit.Test;

/** The coin shop with the store unpaid: buying says it can't purchase, and a promo code is refused. */
public class ShopTest extends AppTest {

	@Test
	public void buyingCannotPurchaseAndPromoCodeIsRefused() {
		String name = registerNewUser();
		Account account = Accounts.byName(name);
		app.tapText("Coins");
		app.waitForActivity(PurchaseActivity.class, 5);
		// A new account starts with 10 coins and no bought games.
		assertEquals("10", app.text("lblCoinsCount"));
		assertEquals("0", app.text("lblGamesCount"));

		app.tapText("Buy 35");
		assertEquals("Cannot purchase", app.text("dialog_header"));
		assertEquals("Currently, purchase service is suspended!", app.text("dialog_message"));
		app.tap("btnConfirmDialog");

		app.tap("btnPromoCode");
		app.tap("btnPromoCodeGo"); // nothing typed: the field asks for a code, nothing is sent
		assertEquals("This field is required", String.valueOf(((EditText) app.find("txtPromoCode")).getError()));
		// This code is refused, so nothing should change.
		app.type("txtPromoCode", "SPRING15");
		app.tap("btnPromoCodeGo");
		app.waitForText("Promo code error", 10);
		assertEquals("Promo code you entered is not valid!", app.text("dialog_message"));
		app.tap("btnConfirmDialog");

		assertEquals("10", app.text("lblCoinsCount"));
		// The account itself is checked, not just the screen: the failed purchase and the refused
		// code left its type and coins unchanged.
		assertEquals(0, account.userType);
		assertEquals(10, account.coins);
		app.tapText("Back");
		app.waitForActivity(StartActivity.class, 5);
		assertEquals("Games left to play: 4", app.text("lblGamesLeft"));
	}
}
