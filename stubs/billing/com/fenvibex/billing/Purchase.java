/*
 * Stand-in for the app store's purchase record (see IabHelper): the SKU bought.
 */
package com.fenvibex.billing;

public class Purchase {
	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
