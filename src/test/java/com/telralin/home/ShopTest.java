/*
 * Opens the shop from the home screen and checks coin packs and the life refill against the coin
 * count on the shop's button and in the database. InAppBillingService.setPaying switches whether a
 * purchase goes through. The after-hook resets it, so the next test starts unpaid.
 */
package com.telralin.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.telralin.R;
import com.telralin.sqlite.DataBaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	@After
	public void unpaid() {
		InAppBillingService.setPaying(false);
	}

	/**
	 * Launches home again on each call, so a second shop shows the coins and lives saved so far.
	 */
	static ShopScreen openShop() {
		HomeScreen home = AndroidHost.launch();
		AndroidHost.tap(home.findViewById(R.id.btn_shop));
		return AndroidHost.start(ShopScreen.class, AndroidHost.next(home));
	}

	static String coins(ShopScreen shop) {
		return ((TextView) shop.findViewById(R.id.btn_coins)).getText().toString();
	}

	@Test
	public void coinPacksAddCoinsOnlyWhenPaid() {
		ShopScreen shop = openShop();
		AndroidHost.tap(shop.findViewById(R.id.layout_buy_coins_one));
		// Unpaid, the tap only shows a toast, and the count stays at the starting 10.
		assertEquals(shop.getString(R.string.did_not_purchased), ShadowToast.getTextOfLatestToast());
		assertEquals("10", coins(shop));

		InAppBillingService.setPaying(true);
		int[] packs = { R.id.layout_buy_coins_one, R.id.layout_buy_coins_two, R.id.layout_buy_coins_three };
		String[] totals = { "20", "40", "70" };
		// Packs add 10, 20 and 30 coins in turn: 10 → 20 → 40 → 70.
		for (int i = 0; i < 3; i++) {
			AndroidHost.tap(shop.findViewById(packs[i]));
			// The purchase result is fed back by hand: the intent saved in the sender's pending
			// intent returns as RESULT_OK under the request code the shop used.
			ShadowActivity.IntentSenderRequest req = shadowOf(shop).getLastIntentSenderRequest();
			Intent data = shadowOf(((RoboIntentSender) req.intentSender).getPendingIntent()).getSavedIntent();
			shop.onActivityResult(req.requestCode, Activity.RESULT_OK, data);
			// Idling lets the shop finish the purchase before the toast and the count are read.
			AndroidHost.idle();
			assertEquals(shop.getString(R.string.coins_added), ShadowToast.getTextOfLatestToast());
			assertEquals(totals[i], coins(shop));
		}
		// The database holds the same total as the button.
		assertEquals("70", DataBaseHelper.getInstance(shop).getUser().getCoins());
	}

	@Test
	public void refillNeedsALostLifeAndThreeCoins() {
		ShopScreen shop = openShop();
		// With lives full, a refill is refused and no coins are spent.
		AndroidHost.tap(shop.findViewById(R.id.layout_buy_life));
		assertEquals(shop.getString(R.string.cant_buy_lives), ShadowToast.getTextOfLatestToast());
		assertEquals("10", coins(shop));

		DataBaseHelper db = DataBaseHelper.getInstance(shop);
		// Coins drop from 10 to 2 and lives to 2, so a life could be bought but can't be paid for;
		// neither value changes.
		db.reduceUserCoins(db.getUser(), 8);
		LivesTest.setLives("2");
		// A new shop is opened so the screen shows the changed values.
		shop = openShop();
		AndroidHost.tap(shop.findViewById(R.id.layout_buy_life));
		assertEquals(shop.getString(R.string.not_enough_coins_for_life), ShadowToast.getTextOfLatestToast());
		assertEquals("2", coins(shop));
		assertEquals("2", LivesTest.lives(shop));
		assertEquals("2", db.getUser().getLives());
	}
}
