/*
 * Robolectric tests of lives: each loss spends one, a service adds one per five minutes up to
 * five, and the shop counts down and sells a refill. Tests set lives through the user row in
 * DataBaseHelper. They move time by rewriting the time tracked under timetracktoloadautomaticlives
 * instead of advancing a clock, and the service then reacts to the shifted time.
 */
package com.telralin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.play.PlayScreen;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.sqlite.User;
import com.telralin.utils.Commons;
import com.telralin.utils.Utils;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class LivesTest {

	/**
	 * Only the tests that run the service set this, so teardown destroys a service only when one
	 * exists.
	 */
	private ServiceController<AutomaticLivesLoaderService> livesService;

	@After
	public void stopTheService() {
		if (livesService != null) {
			livesService.destroy();
		}
		// what the service left in memory goes with the app's process
		Commons.TIME_LEFT_AUTOMATIC_LIVES = 0;
	}

	/** Stores the user's lives, as rounds and refills do. */
	static void setLives(String lives) {
		DataBaseHelper db = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
		User user = db.getUser();
		user.setLives(lives);
		db.updateUserLife(user);
	}

	static String lives(Activity screen) {
		return ((TextView) screen.findViewById(R.id.tv_lives)).getText().toString();
	}

	@Test
	public void eachLossCostsALifeAndWithNoneLeftPlayLeadsToTheShop() {
		HomeScreen home = AndroidHost.launch();
		ListView list = HomeTest.categories(home);
		PlayScreen play = HomeTest.play(home, list.getChildAt(0));
		// The count starts at five, so the first four losses should show 4 down to 1. The fifth
		// loss, at 0, brings the no-lives dialog instead, so no count is awaited for it.
		for (int left = 4; left >= 0; left--) {
			Dialog lose = HomeTest.answer(play, false);
			AndroidHost.tap(lose.findViewById(R.id.img_play_next_level));
			if (left > 0) {
				String expected = String.valueOf(left);
				AndroidHost.waitFor(() -> lives(play).equals(expected), expected + " lives");
			}
		}
		Dialog noLives = HomeTest.resultDialog(play).getDialog();
		AndroidHost.tap(noLives.findViewById(R.id.okBtn));
		assertTrue(play.isFinishing());
		// OK on the no-lives dialog closes play and starts the shop, which shows 0.
		ShopScreen shop = AndroidHost.start(ShopScreen.class, AndroidHost.next(play));
		assertEquals("0", lives(shop));

		HomeTest.returnTo(home);
		assertEquals("0", lives(home));
		// With no lives left, a category tap goes to the shop instead of play.
		HomeTest.tapRow(list.getChildAt(1));
		assertEquals(ShopScreen.class.getName(), AndroidHost.next(home).getComponent().getClassName());
	}

	@Test
	public void aLifeComesEveryFiveMinutesAndTheShopCountsDownAndRefillsForThreeCoins() throws Exception {
		// Three lives is below the maximum of five, so the service times the next life.
		setLives("3");
		HomeScreen home = AndroidHost.launch();
		livesService = AndroidHost.runStarted(AutomaticLivesLoaderService.class);
		AndroidHost.waitFor(() -> Commons.TIME_LEFT_AUTOMATIC_LIVES > 0, "the time to the next life");
		AndroidHost.tap(home.findViewById(R.id.btn_shop));
		ShopScreen shop = AndroidHost.start(ShopScreen.class, AndroidHost.next(home));
		TextView countdown = (TextView) shop.findViewById(R.id.tv_time_to_next_life);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two seconds into a five-minute wait, the countdown must read 04:5 followed by one digit.
		assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("04:5\\d"));

		// five minutes pass
		String since = Utils.readPreferences(home, "timetracktoloadautomaticlives", "");
		// Moving the tracked time five minutes back makes one full cycle due, so home goes from 3
		// lives to 4.
		Utils.savePreferences(home, "timetracktoloadautomaticlives", Utils.increaseTime(since, -5));
		AndroidHost.waitFor(() -> lives(home).equals("4"), "a life given to home");

		// The refill costs three coins, showing 7 afterwards. It sets lives to 5 on screen and in
		// the database and stops the countdown at 00:00.
		AndroidHost.tap(shop.findViewById(R.id.layout_buy_life));
		assertEquals(shop.getString(R.string.life_added), ShadowToast.getTextOfLatestToast());
		assertEquals("5", lives(shop));
		assertEquals("7", ((TextView) shop.findViewById(R.id.btn_coins)).getText().toString());
		assertEquals("00:00", countdown.getText().toString());
		assertEquals("5", DataBaseHelper.getInstance(shop).getUser().getLives());

		// a home screen that has stopped and closed takes no more updates
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(home);
		AndroidHost.end(home);
		LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(HomeScreen.RECEIVE_LIVES_UPDATE).putExtra("lives", 5));
		AndroidHost.idle();
		// Home still shows 4, the count it had before the broadcast of 5.
		assertEquals("4", lives(home));
	}

	@Test
	public void oneLifeForEachFullFiveMinutesSinceTheTrackedTimeUpToFive() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DataBaseHelper db = DataBaseHelper.getInstance(app);
		setLives("2");
		// The service is only created, never started, and the wait shows that creating it is
		// enough to write the tracked time.
		livesService = Robolectric.buildService(AutomaticLivesLoaderService.class).create();
		AndroidHost.waitFor(() -> !Utils.readPreferences(app, "timetracktoloadautomaticlives", "").isEmpty(), "the tracked time");

		// Twelve minutes holds two full five-minute cycles, so lives go from 2 to 4.
		String twelveMinutesAgo = Utils.increaseTime(Utils.getCurrentDateTime(), -12);
		Utils.savePreferences(app, "timetracktoloadautomaticlives", twelveMinutesAgo);
		AndroidHost.waitFor(() -> db.getUser().getLives().equals("4")
				&& !twelveMinutesAgo.equals(Utils.readPreferences(app, "timetracktoloadautomaticlives", "")), "two lives");
		// the two minutes over the full cycles count towards the next life
		assertEquals(Utils.increaseTime(twelveMinutesAgo, 10), Utils.readPreferences(app, "timetracktoloadautomaticlives", ""));

		Utils.savePreferences(app, "timetracktoloadautomaticlives", Utils.increaseTime(Utils.getCurrentDateTime(), -4));
		// Four minutes back leaves under a minute: the remaining time must be above 0 and at most
		// 60000 ms, with lives still 4.
		AndroidHost.waitFor(() -> Commons.TIME_LEFT_AUTOMATIC_LIVES > 0 && Commons.TIME_LEFT_AUTOMATIC_LIVES <= 60000, "a minute left");
		assertEquals("4", db.getUser().getLives());

		Utils.savePreferences(app, "timetracktoloadautomaticlives", Utils.increaseTime(Utils.getCurrentDateTime(), -30));
		// Thirty minutes holds six cycles, but the count stops at 5, only one more than 4.
		AndroidHost.waitFor(() -> db.getUser().getLives().equals("5"), "full lives, not 10");
	}
}
