/*
 * Wraps InAppBillingService so that only one operation runs at a time. startSetup must succeed
 * first, since checkSetupDone throws while service is null; each operation then calls
 * flagStartAsync, which throws while asyncOperation is set, and flagEndAsync before reporting.
 * Setup, inventory and consume results go to the main looper through post, which drops them after
 * dispose; a purchase instead keeps its listener and request code until handleActivityResult
 * receives the matching result.
 */
package com.telralin.inapppurcahses;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing helper (billing API v3): sets up billing, runs the purchase flow, queries the
 * owned items and consumes them. Only one operation runs at a time; flagEndAsync clears that
 * mark. Results of the asynchronous operations arrive on the main thread, and none after dispose.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * 0 and 1 come from the service; the negative codes are set only by this helper.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private InAppBillingService service;
	private boolean disposed;
	/**
	 * Name of the running operation, or null when none runs; flagStartAsync uses it as the busy
	 * mark and in its message.
	 */
	private String asyncOperation;
	private int purchaseRequestCode;
	/**
	 * A non-null listener means a purchase flow awaits its activity result under
	 * purchaseRequestCode.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * The public key would check the signatures of purchases; the billing stand-in signs none, so
	 * it is not used.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx.getApplicationContext();
	}

	/**
	 * The support check runs on the calling thread; only the listener call is posted. service is
	 * assigned only on an OK response, so after a failed first setup every other operation throws.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		InAppBillingService billing = new InAppBillingService(context);
		int response = billing.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
		if (response == BILLING_RESPONSE_RESULT_OK) {
			service = billing;
		}
		final IabResult result = new IabResult(response,
				service != null ? "Setup successful." : "Billing v3 is not supported.");
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	/**
	 * Posted results still queued are dropped, as post reads disposed when they run; with
	 * purchaseListener cleared, a late purchase result makes handleActivityResult return false.
	 */
	public void dispose() {
		disposed = true;
		service = null;
		purchaseListener = null;
	}

	/**
	 * Asks for the item. Unpaid, the listener gets a failure at once; otherwise the buy intent is
	 * started for a result with requestCode, and handleActivityResult ends the flow.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Both checks throw before anything is sent; a second purchase while one awaits its result
		// fails here, because the first still holds the async mark.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		// A missing code counts as OK, so then only the buy intent decides.
		int response = buy.getInt(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		PendingIntent buyIntent = buy.getParcelable(InAppBillingService.BUY_INTENT);
		if (response != BILLING_RESPONSE_RESULT_OK || buyIntent == null) {
			flagEndAsync();
			// Reported at once on the caller's thread, unlike the posted results, after the mark
			// is cleared so the listener may start another operation.
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
			return;
		}
		try {
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Undoes the stored state, so handleActivityResult will not claim this request code.
			flagEndAsync();
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * Ends the purchase flow with the buy activity's result. Returns false for any request code
	 * but that of the running purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Callers pass every activity result here; false tells them to handle it themselves.
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		flagEndAsync();
		// Default outcome: RESULT_CANCELED maps to USER_CANCELED and any other code to
		// BAD_RESPONSE; only RESULT_OK with purchase data and an OK response code replaces it, so
		// RESULT_OK without data still fails.
		IabResult result = new IabResult(resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED
				: IABHELPER_BAD_RESPONSE, "Purchase not completed.");
		Purchase purchase = null;
		String purchaseData = data == null ? null : data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
		if (resultCode == Activity.RESULT_OK && purchaseData != null
				&& data.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK) {
			try {
				purchase = new Purchase(purchaseData);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * The service call and the parsing run on the calling thread; only the listener call is
	 * posted.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("queryInventory");
		Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		ArrayList<String> purchases = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
		final Inventory inventory = new Inventory();
		IabResult result = new IabResult(response, "Inventory refresh successful.");
		// A non-OK code passes through; an OK code without a list becomes BAD_RESPONSE, so success
		// always comes with data.
		if (response != BILLING_RESPONSE_RESULT_OK || purchases == null) {
			result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
					"Error refreshing inventory.");
		} else {
			try {
				for (String purchaseData : purchases) {
					inventory.addPurchase(new Purchase(purchaseData));
				}
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		// Cleared before posting, so the listener may start the next operation, such as a consume,
		// from its callback.
		flagEndAsync();
		final IabResult inventoryResult = result;
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(inventoryResult, inventory);
			}
		});
	}

	/** Consumes an owned purchase; a null purchase (the item is not owned) fails. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		// A null purchase skips the service and reports not owned, so inventory.getPurchase(sku)
		// can be passed unchecked.
		int response = purchase == null ? InAppBillingService.RESULT_ITEM_NOT_OWNED
				: service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
		final IabResult result = new IabResult(response,
				response == BILLING_RESPONSE_RESULT_OK ? "Successful consume." : "Error consuming purchase.");
		flagEndAsync();
		post(new Runnable() {
			@Override
			public void run() {
				// The purchase comes back, null included, so the listener can tell which item the
				// result is for.
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** Clears the mark of a running operation, so that another may start. */
	public void flagEndAsync() {
		asyncOperation = null;
	}

	/**
	 * Throws instead of queueing, so callers must wait for the previous listener, or call
	 * flagEndAsync, before starting another.
	 */
	private void flagStartAsync(String operation) {
		if (asyncOperation != null) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
	}

	private void checkSetupDone(String operation) {
		if (service == null) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * disposed is read on the main thread when the wrapper runs, not when posting, so a dispose in
	 * between suppresses the callback.
	 */
	private void post(final Runnable delivery) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					delivery.run();
				}
			}
		});
	}
}
