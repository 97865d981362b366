/*
 * Stand-in for the app store's inventory (see IabHelper): the purchases not yet consumed.
 * Purchases are consumed as soon as they are made, so it holds none.
 */
package com.fenvibex.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
