/*
 * Parses the JSON once, keeping productId as the SKU and purchaseToken for consuming; a missing
 * key makes getString throw, which IabHelper reports as a parse failure.
 */
package com.telralin.inapppurcahses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service describes it (its INAPP_PURCHASE_DATA JSON).
 */
public class Purchase {

	private final String sku;
	private final String token;

	Purchase(String purchaseData) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		sku = json.getString("productId");
		token = json.getString("purchaseToken");
	}

	String getSku() {
		return sku;
	}

	String getToken() {
		return token;
	}
}
