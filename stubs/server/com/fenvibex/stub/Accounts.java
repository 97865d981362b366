/*
 * Part of the stand-in for FenviBex's game servers, which can't be had here (see StandIn).
 * The accounts, shared by the rooms, in memory for the run.
 */
package com.fenvibex.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Accounts {
	private static final Map<Integer, Account> BY_ID = new LinkedHashMap<>();
	private static final Random RANDOM = new Random();
	private static int nextId = 1;

	/** Coins each product of the purchase packet adds. */
	private static final Map<String, Integer> PRODUCT_COINS = Map.of(
			"nn15", 15, "nn15bon", 30, "nn35", 35, "nn35bon", 50, "nn60", 60,
			"nn60bon", 75, "nn90", 90, "nn90bon", 105, "nn125", 125, "nn125bon", 140);

	/** A new trial account, or null when the name is taken. */
	public static Account register(String username, String password, String email, int searchEngine,
			String parentCode) {
		if (byName(username) != null) {
			return null;
		}
		Account a = new Account(nextId++);
		a.username = username;
		a.password = password;
		a.email = email;
		a.searchEngine = searchEngine;
		a.parentCode = parentCode;
		a.code = newCode();
		BY_ID.put(a.id, a);
		return a;
	}

	public static Account byId(int id) {
		return BY_ID.get(id);
	}

	public static Account byName(String username) {
		for (Account a : BY_ID.values()) {
			if (a.username.equalsIgnoreCase(username)) {
				return a;
			}
		}
		return null;
	}

	/** The account whose name or e-mail is the given text (an invitation's {@code in}). */
	public static Account byNameOrEmail(String text) {
		Account a = byName(text);
		if (a != null) {
			return a;
		}
		for (Account b : BY_ID.values()) {
			if (b.email != null && !b.email.isEmpty() && b.email.equalsIgnoreCase(text)) {
				return b;
			}
		}
		return null;
	}

	/** The account when name and password match, else null. */
	public static Account login(String username, String password) {
		Account a = byName(username);
		return a != null && a.password.equals(password) ? a : null;
	}

	/** Called by the game part when a game the account played ends: a trial loses one game. */
	public static void gameEnded(Account a) {
		if (a.userType == 0 && a.gamesLeft > 0) {
			a.gamesLeft--;
		}
	}

	/** The purchase packet: the account becomes paid and gets the product's coins. */
	public static void purchase(Account a, String productId) {
		a.userType = 1;
		a.coins += PRODUCT_COINS.getOrDefault(productId, 0);
	}

	public static List<Account> all() {
		return new ArrayList<>(BY_ID.values());
	}

	private static String newCode() {
		while (true) {
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 10; i++) {
				code.append((char) ('A' + RANDOM.nextInt(26)));
			}
			boolean taken = false;
			for (Account a : BY_ID.values()) {
				taken |= a.code.equals(code.toString());
			}
			if (!taken) {
				return code.toString();
			}
		}
	}
}
