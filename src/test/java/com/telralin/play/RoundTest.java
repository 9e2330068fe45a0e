/*
 * Plays picture rounds from the home screen's categories and checks scoring, lives, ads, category
 * progress, difficulty and the server's high scores. play and round start a PlayScreen and wait
 * for its first picture. answer picks an option by whether its text is in ANSWERS, and dialog
 * polls the fragment manager for a showing result dialog. winAt pins the clock before answering so
 * score and stars are fixed. The other test classes here reuse these helpers.
 */
package com.telralin.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.home.Category;
import com.telralin.home.HomeScreen;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.utils.Utils;
import com.telralin.webservices.HttpRequest;
import com.telralin.webservices.Urls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class RoundTest {

	/** The player looks at the list a moment (the app drops taps within 1 s of the last) and taps the row. */
	static void tapRow(ListView list, int row) {
		// The rows appear only after loading, so they are waited for, and the one-second idle
		// moves the main looper's clock past the app's tap cooldown.
		AndroidHost.waitFor(() -> list.getChildCount() > row, "the category rows");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AndroidHost.tap(list.getChildAt(row));
	}

	/** Starts the round that the home screen asked for and returns it once its first picture is shown. */
	static PlayScreen round(HomeScreen home) {
		PlayScreen play = AndroidHost.start(PlayScreen.class, AndroidHost.next(home));
		shown(play);
		return play;
	}

	/** Taps the home list's row and returns the round once its first picture is shown. */
	static PlayScreen play(HomeScreen home, int row) {
		// Empties the queue of started activities so that next(home) in round returns the round's
		// intent.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens started before (the login screen)
		}
		tapRow((ListView) home.findViewById(R.id.lv_categories_menu), row);
		return round(home);
	}

	static void shown(PlayScreen play) {
		// The hint button turning visible marks the first picture as shown.
		AndroidHost.waitFor(() -> play.hints.getVisibility() == View.VISIBLE, "the picture");
	}

	static RadioButton[] options(PlayScreen play) {
		return new RadioButton[] { play.option1, play.option2, play.option3, play.option4 };
	}

	/** The answers of the stand-in data's pictures in the categories played here. */
	static final List<String> ANSWERS = Arrays.asList("Cat", "Horse", "Owl", "Apple", "Banana", "Cherry", "Car", "Bike", "Tractor");

	static boolean right(RadioButton option) {
		// An option counts as right when its text is one of ANSWERS, so wrong options in these
		// categories must use other words.
		return ANSWERS.contains(option.getText().toString());
	}

	/** Taps the right or a wrong option; returns its text. */
	static String answer(PlayScreen play, boolean right) {
		// Options are tried in on-screen order, and the first one that fits is tapped.
		for (RadioButton option : options(play)) {
			if (right(option) == right) {
				AndroidHost.tap(option);
				return option.getText().toString();
			}
		}
		throw new AssertionError("no such option");
	}

	/** The shown result dialog of the given kind. */
	static Dialog dialog(PlayScreen play, Class<? extends DialogFragment> type) {
		// One-element array so the polling lambda can return the dialog it found.
		Dialog[] dialog = new Dialog[1];
		AndroidHost.waitFor(() -> {
			for (Fragment f : play.getSupportFragmentManager().getFragments()) {
				// A fragment counts only while its dialog exists and is showing; if several match,
				// the last in the manager's list wins.
				if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
					dialog[0] = ((DialogFragment) f).getDialog();
				}
			}
			return dialog[0] != null;
		}, type.getSimpleName());
		return dialog[0];
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** A call to the stand-in game server, as the app makes it. */
	static String server(String call, String json) {
		// Lets tests read and seed scores with the same request class and base URL the app uses.
		return new HttpRequest().putJsonData(Urls.base_url + call, json);
	}

	static int stars(Dialog win) {
		int stars = 0;
		for (int id : new int[] { R.id.img_star_rate1, R.id.img_star_rate2, R.id.img_star_rate3 }) {
			// A lit star has a non-colour background, so each star whose background is not a
			// ColorDrawable counts as one.
			stars += win.findViewById(id).getBackground() instanceof ColorDrawable ? 0 : 1;
		}
		return stars;
	}

	/** Wins the shown picture with the clock stopped at the given seconds left; returns score, total and stars. */
	static String winAt(PlayScreen play, int secondsLeft) {
		// Pausing first stops the timer from changing the set seconds before the answer is scored.
		play.plController.pausePlay();
		play.plController.timeInSeconds = secondsLeft;
		answer(play, true);
		Dialog win = dialog(play, WinDialogFragment.class);
		String shown = text(win, R.id.tv_score) + " " + text(win, R.id.tv_total_score) + " " + stars(win);
		// Moves on to the next picture, so callers wait with shown before answering again.
		AndroidHost.tap(win.findViewById(R.id.img_play_next_level));
		return shown;
	}

	/** The ads the round has shown. */
	static List<String> ads() {
		List<String> shown = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayScreen")) {
			// Only the ad-displayed callback message under the PlayScreen tag counts, one entry
			// per display.
			if (item.msg.equals("onRevMobAdDisplayed")) {
				shown.add(item.msg);
			}
		}
		return shown;
	}

	@Test
	public void aRoundWinsLosesAndCompletesTheCategory() throws Exception {
		HomeScreen home = AndroidHost.launch();
		// Logged in, so the win's score is sent to the server.
		AndroidHost.logIn(home);
		PlayScreen play = play(home, 0);

		assertEquals("Guess Animals", play.guessPicLbl.getText().toString());
		assertTrue(play.pictureToGuessImg.getBackground() instanceof BitmapDrawable);
		// A first-level picture is covered by a 4 × 4 grid of 16 blocks, and the wait below needs
		// at least one removed.
		assertEquals(16, play.gridLayout.getChildCount());
		AndroidHost.waitFor(() -> {
			for (int i = 0; i < 16; i++) {
				if (play.gridLayout.getChildAt(i).getVisibility() == View.GONE) {
					return true;
				}
			}
			return false;
		}, "a block revealed");
		// The clock must drop below the round's 30 seconds and the wheel must pass 12 ticks.
		AndroidHost.waitFor(() -> Integer.parseInt(play.timeTv.getText().toString()) < 30 && play.plController.progress > 12,
				"the clock and the wheel running");
		HashSet<String> shownOptions = new HashSet<String>();
		for (RadioButton option : options(play)) {
			shownOptions.add(option.getText().toString());
		}
		// Which picture comes up is not fixed, so any of the three option sets is accepted.
		assertTrue(shownOptions.toString(), shownOptions.equals(new HashSet<String>(Arrays.asList("Cat", "Dog", "Cow", "Fox")))
				|| shownOptions.equals(new HashSet<String>(Arrays.asList("Horse", "Sheep", "Goat", "Deer")))
				|| shownOptions.equals(new HashSet<String>(Arrays.asList("Owl", "Eagle", "Crow", "Duck"))));

		String answer = answer(play, true);
		Dialog win = dialog(play, WinDialogFragment.class);
		assertEquals(answer, text(win, R.id.lbl_correct_answer));
		String score = text(win, R.id.tv_score);
		// After the first win, the round score equals the total.
		assertEquals(score, text(win, R.id.tv_total_score));
		Category animals = DataBaseHelper.getInstance(play).getCategory("1");
		// One win at difficulty 1 puts Animals at 33 percent, with the win's score stored.
		assertEquals("1 1 33 " + score, animals.getNoOfWins() + " " + animals.getDifficultyLevel() + " "
				+ animals.getPercentageCompleted() + " " + animals.getScore());
		// The upload happens in the background, so the server is polled, and a failing call counts
		// as not yet.
		AndroidHost.waitFor(() -> {
			try {
				return server("gethighscore.json", "{\"user\":\"100001\",\"category\":\"1\"}").contains("\"score\":\"" + score + "\"");
			} catch (Exception e) {
				return false;
			}
		}, "the score on the server");

		AndroidHost.tap(win.findViewById(R.id.img_play_next_level));
		shown(play);
		answer(play, false);
		Dialog lose = dialog(play, LoseDialogFragment.class);
		assertEquals(play.getString(R.string.level_failed), text(lose, R.id.lbl_lose));
		// The wrong answer costs a life, leaving 4.
		assertEquals("4", DataBaseHelper.getInstance(play).getUser().getLives());

		AndroidHost.tap(lose.findViewById(R.id.img_play_next_level));
		// Right answers repeat until the category completes, at most four more, each checking that
		// lives still show 4.
		for (int round = 0; round < 4 && !Utils.isCategoryCompleted(play, "1"); round++) {
			shown(play);
			assertEquals("4", play.livesTv.getText().toString());
			answer(play, true);
			AndroidHost.tap(dialog(play, WinDialogFragment.class).findViewById(R.id.img_play_next_level));
		}
		Dialog completed = dialog(play, CategoryCompletedDialogFragment.class);
		assertEquals("100", DataBaseHelper.getInstance(play).getCategory("1").getPercentageCompleted());
		AndroidHost.tap(completed.findViewById(R.id.img_show_stats));
		// The stats button starts the stats activity and finishes the round.
		assertEquals(StatsActivity.class.getName(), AndroidHost.next(play).getComponent().getClassName());
		assertTrue(play.isFinishing());
	}

	@Test
	public void everySecondAnswerWaitsForTheAdThenIsChecked() {
		PlayScreen play = play(AndroidHost.launch(), 0);
		answer(play, true);
		AndroidHost.tap(dialog(play, WinDialogFragment.class).findViewById(R.id.img_play_next_level));
		// After one answer, no ad has shown.
		assertEquals("[]", ads().toString());
		shown(play);
		answer(play, false);
		// The second answer waits for one ad display and only then shows the lose dialog, after
		// which gameplaycounter reads "0" again.
		assertEquals("[onRevMobAdDisplayed]", ads().toString());
		assertEquals(play.getString(R.string.level_failed), text(dialog(play, LoseDialogFragment.class), R.id.lbl_lose));
		assertEquals("0", Utils.readPreferences(play, "gameplaycounter", ""));
	}

	@Test
	public void offlineALeafWithoutPicturesSaysNoInternet() {
		HomeScreen home = AndroidHost.launch();
		// The network goes off before the tap, so a category without pictures on the device cannot
		// load; the app shows no_internet and starts nothing.
		AndroidHost.network(false);
		tapRow((ListView) home.findViewById(R.id.lv_categories_menu), 0);
		AndroidHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, "a toast");
		assertEquals(home.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void scoreAndStarsFollowTheTimeLeft() throws Exception {
		PlayScreen play = play(AndroidHost.launch(), 1);
		// With 25, 16 and 10 seconds left, the wins give 3500, 2600 and 1000 points and 3, 2 and 1
		// stars, and the total goes 3500 → 6100 → 7100.
		assertEquals("3500 3500 3", winAt(play, 25));
		shown(play);
		assertEquals("2600 6100 2", winAt(play, 16));
		shown(play);
		assertEquals("1000 7100 1", winAt(play, 10));
		// not logged in: the score stays on the device
		assertTrue(server("gethighscore.json", "{\"user\":\"\",\"category\":\"2\"}").contains("\"topscore\":[]"));
	}

	@Test
	public void timeRunningOutLosesALife() {
		PlayScreen play = play(AndroidHost.launch(), 0);
		// the clock moved on to its last second
		play.plController.pausePlay();
		// Setting 1 second and wheel position 359 while paused makes the clock run out as soon as
		// play resumes.
		play.plController.timeInSeconds = 1;
		play.plController.progress = 359;
		play.plController.resumePlay();
		Dialog lose = dialog(play, LoseDialogFragment.class);
		assertEquals(play.getString(R.string.timer_out), text(lose, R.id.lbl_lose));
		// Running out of time scores 0 and costs a life, like a wrong answer.
		assertEquals("0", text(lose, R.id.tv_score));
		assertEquals("4", DataBaseHelper.getInstance(play).getUser().getLives());
	}

	@Test
	public void theTwentyFirstWinRaisesTheDifficultyAndTheParentPercentage() {
		HomeScreen home = AndroidHost.launch();
		Category land = DataBaseHelper.getInstance(home).getCategory("4");
		// Category "4" is preset to 20 wins, so the next win is the 21st.
		land.setNoOfWins("20");
		DataBaseHelper.getInstance(home).updateStageWin(land);
		// Row 2 opens a list of two sub-categories instead of a round, and the second idle clears
		// the tap cooldown again.
		tapRow((ListView) home.findViewById(R.id.lv_categories_menu), 2);
		ListView sub = (ListView) home.findViewById(R.id.lv_subcategories_menu);
		AndroidHost.waitFor(() -> sub.getChildCount() == 2, "the sub-categories");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AndroidHost.tapItem(sub, 0);
		PlayScreen play = round(home);
		assertEquals(16, play.gridLayout.getChildCount());

		winAt(play, 20);
		land = DataBaseHelper.getInstance(home).getCategory("4");
		// The 21st win raises difficulty to 2 and puts the sub-category at 100 percent; with one
		// of its two sub-categories done, parent "3" shows 50.
		assertEquals("21 2 100", land.getNoOfWins() + " " + land.getDifficultyLevel() + " " + land.getPercentageCompleted());
		assertEquals("50", DataBaseHelper.getInstance(home).getCategory("3").getPercentageCompleted());
		shown(play);
		// At difficulty 2, the next picture is covered by 25 blocks instead of 16.
		assertEquals(25, play.gridLayout.getChildCount());
	}
}
