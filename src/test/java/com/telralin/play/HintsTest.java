/*
 * Opens a round and buys hints from its hint menu, checking prices, limits and effects through the
 * coin count. coins() reads that count from both the database and the round's coin button, so the
 * two must agree. hint() opens the menu and taps one choice, and countShown counts the visible
 * answer options.
 */
package com.telralin.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;

import com.telralin.R;
import com.telralin.sqlite.DataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class HintsTest {

	/** Opens the hint menu and taps one of its choices. */
	static void hint(PlayScreen play, int choice) {
		AndroidHost.tap(play.hints);
		Dialog menu = play.hdfHints.getDialog();
		assertTrue(menu.isShowing());
		AndroidHost.tap(menu.findViewById(choice));
	}

	static int countShown(PlayScreen play) {
		int shown = 0;
		for (RadioButton option : RoundTest.options(play)) {
			shown += option.getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	static String coins(PlayScreen play) {
		// Returns database then button, e.g. "10 10" before any hint.
		return DataBaseHelper.getInstance(play).getUser().getCoins() + " " + play.coinsBtn.getText();
	}

	@Test
	public void hintsBuyTimeBlocksAndTwoWrongOptionsOff() {
		PlayScreen play = RoundTest.play(AndroidHost.launch(), 0);
		assertEquals("10 10", coins(play));

		AndroidHost.tap(play.hints);
		// Read after the menu opens and before buying, so the bonus is measured from this value.
		int secondsLeft = play.plController.timeInSeconds;
		AndroidHost.tap(play.hdfHints.getDialog().findViewById(R.id.layout_get_extra_seconds));
		// the clock runs on once the menu closes
		int shown = Integer.parseInt(play.timeTv.getText().toString());
		// The clock may tick once between reading and buying, so either 4 or 5 more seconds is
		// accepted.
		assertTrue(shown + " after " + secondsLeft, shown == secondsLeft + 5 || shown == secondsLeft + 4);
		// Extra seconds cost 2 coins: 10 → 8.
		assertEquals("8 8", coins(play));
		// the wheel spreads its turn over the new 34-35 s: 50 ticks of 95-98 ms, not the 30 s round's 84 ms
		int from = play.plController.progress;
		long start = System.currentTimeMillis();
		AndroidHost.waitFor(() -> play.plController.progress >= from + 50, "50 ticks of the wheel");
		// At the old 84 ms, 50 ticks take 4200 ms, and at 95 ms they take 4750 ms, so more than
		// 4500 ms shows the pace changed.
		assertTrue(play.plController.timeLapse + " ms a tick", System.currentTimeMillis() - start > 50 * 90);

		hint(play, R.id.layout_show_extra_blocks);
		// One block hint raises the blocks shown per tick to 5 for 1 coin, 8 → 7.
		assertEquals(5, play.pgh.getNoOfShownBlocks());
		assertEquals("7 7", coins(play));

		// Removing options costs 3 coins, 7 → 4, hides two options and never the right one.
		hint(play, R.id.layout_remove_options);
		assertEquals("4 4", coins(play));
		assertEquals(2, countShown(play));
		for (RadioButton option : RoundTest.options(play)) {
			assertTrue(option.getVisibility() == View.VISIBLE || !RoundTest.right(option));
		}
		// The round keeps running after the menu closes.
		assertFalse(play.plController.isPaused);
	}

	@Test
	public void hintsKeepTheirLimitsAndPrices() {
		PlayScreen play = RoundTest.play(AndroidHost.launch(), 0);
		// Three block hints (3 coins) and two time hints (4 coins) spend 10 → 3.
		for (int i = 0; i < 3; i++) {
			hint(play, R.id.layout_show_extra_blocks);
		}
		hint(play, R.id.layout_get_extra_seconds);
		hint(play, R.id.layout_get_extra_seconds);
		assertEquals("3 3", coins(play));
		// removing two options needs more than 3 coins
		hint(play, R.id.layout_remove_options);
		assertEquals(play.getString(R.string.not_enough_coins_for_hint), ShadowToast.getTextOfLatestToast());
		assertEquals("3 3", coins(play));
		assertEquals(4, countShown(play));

		// the block hint stops at twice the grid's side (4 + 4 = 8 blocks a tick)
		hint(play, R.id.layout_show_extra_blocks);
		hint(play, R.id.layout_show_extra_blocks);
		assertEquals(8, play.pgh.getNoOfShownBlocks());
		assertEquals("2 2", coins(play));
		AndroidHost.tap(play.hdfHints.getDialog().findViewById(R.id.btn_Cancel));

		// The last 2 coins buy more time, 2 → 0.
		hint(play, R.id.layout_get_extra_seconds);
		assertEquals("0 0", coins(play));
		// Reset so the assertion sees only the toast from this tap.
		ShadowToast.reset();
		AndroidHost.tap(play.hints);
		assertEquals(play.getString(R.string.not_enough_coins_for_hint), ShadowToast.getTextOfLatestToast());
		// With no coins, the hint button shows the toast and never adds the menu fragment.
		assertFalse(play.hdfHints.isAdded());
	}
}
