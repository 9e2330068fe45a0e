/*
 * Robolectric tests of the home screen's category menu: loading and retrying when offline, opening
 * sub-categories, completing and resetting a category, and which pictures play offline. The static
 * helpers are shared with LivesTest. categories waits for the three top rows, and tapRow first
 * lets a second pass so the list's tap guard accepts the tap. play follows the started intent to a
 * PlayScreen. answer picks an option by whether its text is in ANSWERS and then waits for the
 * result dialog fragment. returnTo replays pause and resume on home, as when the screen above it
 * closes.
 */
package com.telralin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telralin.R;
import com.telralin.play.PlayScreen;
import com.telralin.play.StatsActivity;
import com.telralin.sqlite.DataBaseHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** The rows the list shows: name and percentage of each. */
	static String rows(ListView list) {
		// Each row is built fresh with no recycled view, so rows off screen are read too. The
		// result looks like "Animals 0%;Fruits 0%;".
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.append(((TextView) row.findViewById(R.id.tv_category_name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.tv_category_percentage)).getText()).append(';');
		}
		return shown.toString();
	}

	/** Opens the category list of a freshly launched home once the rows take taps. */
	static ListView categories(HomeScreen home) {
		ListView list = (ListView) home.findViewById(R.id.lv_categories_menu);
		// Three is the number of top-level categories the tests run on: Animals, Fruits and
		// Transport.
		AndroidHost.waitFor(() -> list.getChildCount() == 3, "the category rows");
		return list;
	}

	/** Taps a category row; the list drops taps less than a second after the last one. */
	static void tapRow(View row) {
		// Without letting a full second pass, a tap soon after the previous one would be dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AndroidHost.tap(row);
	}

	/** Taps a leaf category row and returns the play screen once its options show. */
	static PlayScreen play(HomeScreen home, View row) {
		tapRow(row);
		PlayScreen play = AndroidHost.start(PlayScreen.class, AndroidHost.next(home));
		AndroidHost.waitFor(() -> play.findViewById(R.id.layout_playview_inner).getVisibility() == View.VISIBLE, "the options");
		return play;
	}

	/** Picks the right (a stand-in picture's answer) or a wrong option and returns the result dialog. */
	static Dialog answer(PlayScreen play, boolean right) {
		// Taps the first option whose presence in ANSWERS equals right; with right false, that is
		// the first option not in the list.
		for (int id : new int[] { R.id.option1, R.id.option2, R.id.option3, R.id.option4 }) {
			RadioButton option = (RadioButton) play.findViewById(id);
			if (ANSWERS.contains(option.getText().toString()) == right) {
				AndroidHost.tap(option);
				break;
			}
		}
		// The one-element array lets the lambda hand out the fragment it found.
		DialogFragment[] shown = new DialogFragment[1];
		AndroidHost.waitFor(() -> (shown[0] = resultDialog(play)) != null, "the result dialog");
		return shown[0].getDialog();
	}

	static DialogFragment resultDialog(PlayScreen play) {
		// Returns the first dialog fragment whose dialog is showing, or null while none is.
		// Result, completion and no-lives dialogs are all found this way.
		for (Fragment f : play.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
					&& ((DialogFragment) f).getDialog().isShowing()) {
				return (DialogFragment) f;
			}
		}
		return null;
	}

	/**
	 * The answer helper relies on no wrong option's text appearing in this list.
	 */
	static final List<String> ANSWERS = Arrays.asList("Cat", "Horse", "Owl", "Apple", "Banana", "Cherry");

	/** The home screen comes back after the screen on top of it closed. */
	static void returnTo(HomeScreen home) {
		// Pause then resume runs home's resume work again, and idle lets whatever that work posts
		// finish.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		AndroidHost.idle();
	}

	@Test
	public void offlineStartShowsRetryDialogAndRetryLoadsOnceOnline() {
		// With the network off at launch, the category load fails at start, showing a toast and
		// the failure dialog.
		AndroidHost.network(false);
		HomeScreen home = AndroidHost.launch();
		assertEquals(home.getString(R.string.internet_connection_lost), ShadowToast.getTextOfLatestToast());
		Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("CatFailureDialog")).getDialog();
		assertTrue(dialog.isShowing());

		// Retrying while still offline only toasts, and the dialog stays.
		AndroidHost.tap(dialog.findViewById(R.id.btn_Retry));
		assertEquals(home.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		AndroidHost.network(true);
		// Once online, a retry closes the dialog and loads the three categories, all at 0%.
		AndroidHost.tap(dialog.findViewById(R.id.btn_Retry));
		assertFalse(dialog.isShowing());
		AndroidHost.waitFor(() -> home.findViewById(R.id.lv_categories_menu) != null, "the categories");
		assertEquals("Animals 0%;Fruits 0%;Transport 0%;", rows((ListView) home.findViewById(R.id.lv_categories_menu)));
	}

	@Test
	public void aCategoryWithChildrenOpensItsSubCategoriesAndTheArrowReturns() {
		HomeScreen home = AndroidHost.launch();
		ListView list = categories(home);
		// Row 2, Transport, has children, so the tap puts SubCategoryFragment in place of the list
		// and shows the arrow.
		tapRow(list.getChildAt(2));
		SubCategoryFragment sub = (SubCategoryFragment) home.getSupportFragmentManager()
				.findFragmentByTag(SubCategoryFragment.class.getName());
		assertEquals("Transport", ((TextView) sub.getView().findViewById(R.id.tv_category_name)).getText().toString());
		assertEquals("Land 0%;Sea 0%;", rows((ListView) sub.getView().findViewById(R.id.lv_subcategories_menu)));
		assertEquals(View.VISIBLE, home.arrowBtn.getVisibility());
		assertFalse(list.isShown());

		AndroidHost.tap(home.arrowBtn);
		assertEquals(null, home.getSupportFragmentManager().findFragmentByTag(SubCategoryFragment.class.getName()));
		assertEquals(View.GONE, home.arrowBtn.getVisibility());
		assertTrue(list.isShown());
	}

	@Test
	public void aCompletedCategoryOffersResetAndStats() {
		HomeScreen home = AndroidHost.launch();
		ListView list = categories(home);
		PlayScreen play = play(home, list.getChildAt(0));
		// Three right answers complete Animals. The next picture is awaited only after the first
		// two, because the third leaves the completion dialog up.
		for (int i = 0; i < 3; i++) {
			AndroidHost.tap(answer(play, true).findViewById(R.id.img_play_next_level));
			if (i < 2) {
				AndroidHost.waitFor(() -> play.findViewById(R.id.layout_playview_inner).getVisibility() == View.VISIBLE, "the next picture");
			}
		}
		Dialog completed = resultDialog(play).getDialog();
		// Home from the completion dialog finishes play, and returnTo then lets the list show
		// 100%.
		AndroidHost.tap(completed.findViewById(R.id.img_home));
		assertTrue(play.isFinishing());
		returnTo(home);
		AndroidHost.waitFor(() -> rows(list).startsWith("Animals 100%;"), "Animals completed");

		// A completed category shows its dialog instead of starting play.
		tapRow(list.getChildAt(0));
		DialogFragment[] dialog = new DialogFragment[1];
		AndroidHost.waitFor(() -> (dialog[0] = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("CatCompletedDialog")) != null, "the completed dialog");
		AndroidHost.tap(dialog[0].getDialog().findViewById(R.id.img_show_stats));
		Intent stats = shadowOf(home).getNextStartedActivity();
		assertEquals(StatsActivity.class.getName(), stats.getComponent().getClassName());
		// The stats screen receives the Category as a serializable extra; Animals has id 1.
		assertEquals("1", ((Category) stats.getSerializableExtra("categoryobj")).getCategoryId());

		// tapped again, the answer comes with the home screen in the background; back, it is rebuilt (rotated)
		ActivityController<HomeScreen> again = Robolectric.buildActivity(HomeScreen.class).setup();
		tapRow(categories(again.get()).getChildAt(0));
		// State is saved and home stopped before the dialog is looked for. This shows the dialog
		// fragment is added while home is stopped, and recreate then checks that it survives the
		// rebuild.
		again.pause().saveInstanceState(new Bundle()).stop();
		AndroidHost.waitFor(() -> again.get().getSupportFragmentManager().findFragmentByTag("CatCompletedDialog") != null, "the completed dialog");
		again.restart().resume().recreate();
		HomeScreen rebuilt = again.get();
		AndroidHost.waitFor(() -> (dialog[0] = (DialogFragment) rebuilt.getSupportFragmentManager().findFragmentByTag("CatCompletedDialog")) != null
				&& dialog[0].getDialog().isShowing(), "the completed dialog again");
		ListView shown = categories(rebuilt);
		AndroidHost.network(false);
		// An offline reset only toasts and keeps the dialog open.
		AndroidHost.tap(dialog[0].getDialog().findViewById(R.id.img_reset));
		assertEquals(home.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog[0].getDialog().isShowing());
		AndroidHost.network(true);
		AndroidHost.tap(dialog[0].getDialog().findViewById(R.id.img_reset));
		// An online reset shows Animals at 0% again and marks all three of its pictures unplayed.
		AndroidHost.waitFor(() -> rows(shown).startsWith("Animals 0%;"), "Animals reset");
		assertEquals(3, DataBaseHelper.getInstance(home).getAllUnplayedPicsForCategory("1").size());
	}

	@Test
	public void offlineOnlyStoredPicturesPlayAndTheRestTellsTheUser() {
		HomeScreen home = AndroidHost.launch();
		ListView list = categories(home);
		// One Animals picture is played online, answered wrong and replayed, before the network
		// goes off.
		AndroidHost.tap(answer(play(home, list.getChildAt(0)), false).findViewById(R.id.img_replay));
		AndroidHost.network(false);
		String noInternet = home.getString(R.string.no_internet);

		// Fruits was never played, so offline it toasts and starts nothing.
		tapRow(list.getChildAt(1));
		assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		ShadowToast.reset();
		tapRow(list.getChildAt(2));
		ListView sub = (ListView) home.findViewById(R.id.lv_subcategories_menu);
		AndroidHost.waitFor(() -> sub.getChildCount() == 2, "the sub-category rows");
		// The same refusal holds for a Transport sub-category.
		AndroidHost.tapItem(sub, 0);
		assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		AndroidHost.tap(home.arrowBtn);

		// Animals still plays offline. play's wait for the options is the assertion, and end
		// closes the screen.
		AndroidHost.end(play(home, list.getChildAt(0)));
	}
}
