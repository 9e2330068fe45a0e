/*
 * Keys each purchase by the product id it parsed, so a second purchase of one SKU replaces the
 * first; addPurchase is package-private, for IabHelper.
 */
package com.telralin.inapppurcahses;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	/** The owned purchase of this SKU, or null. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
