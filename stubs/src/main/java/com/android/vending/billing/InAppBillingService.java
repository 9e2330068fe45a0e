// Stand-in for the Play Store's in-app billing service (v3 calls): no store is here, so a purchase answers unpaid unless a test itself calls setPaying(true).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	private static boolean paying;
	/** Purchases made and not yet consumed: purchase token to purchase data (JSON). */
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();

	private final Context context;

	public InAppBillingService(Context context) {
		this.context = context;
	}

	/** Only a test calls this: with true, a purchase is paid and its item owned until consumed. */
	public static void setPaying(boolean pay) {
		paying = pay;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always RESULT_OK whatever the version or type, where the Play service answers an
		// unsupported version with an error code.
		return RESULT_OK;
	}

	/**
	 * Unpaid: RESPONSE_CODE is RESULT_USER_CANCELED and there is no BUY_INTENT. Paid: the item is
	 * owned and BUY_INTENT starts an intent that already holds the purchase activity's result
	 * data (RESPONSE_CODE and INAPP_PURCHASE_DATA), so the host can hand it back as the result.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!paying) {
			answer.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
			return answer;
		}
		Map<String, Object> purchase = new HashMap<String, Object>();
		String token = UUID.randomUUID().toString();
		purchase.put("productId", sku);
		purchase.put("purchaseToken", token);
		purchase.put("developerPayload", developerPayload);
		String purchaseData = new JSONObject(purchase).toString();
		owned.put(token, purchaseData);
		Intent result = new Intent(InAppBillingService.class.getName() + ".BUY")
				.putExtra(RESPONSE_CODE, RESULT_OK).putExtra(INAPP_PURCHASE_DATA, purchaseData);
		answer.putInt(RESPONSE_CODE, RESULT_OK);
		answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, 0, result,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, RESULT_OK);
		// Type and continuation token are ignored, and only the data list is sent, without the
		// SDK's item list, signature list or continuation token.
		answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>(owned.values()));
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
