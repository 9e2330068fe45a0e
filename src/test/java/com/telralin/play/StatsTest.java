/*
 * Wins a picture while logged in and follows the win dialog to sharing and to the leaderboards,
 * then checks both again offline. win() returns the dialog and passes the round back through a
 * one-element array. rows() renders each adapter row itself and joins name, score and rank into
 * one string, so a whole leaderboard is compared at once.
 */
package com.telralin.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.home.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	/** Logs in, wins the first picture of Animals and returns the win dialog. */
	static Dialog win(PlayScreen[] play) {
		HomeScreen home = AndroidHost.launch();
		AndroidHost.logIn(home);
		play[0] = RoundTest.play(home, 0);
		RoundTest.answer(play[0], true);
		return RoundTest.dialog(play[0], WinDialogFragment.class);
	}

	static String rows(View tab) {
		ListView list = (ListView) tab.findViewById(R.id.lv_stats);
		ListAdapter adapter = list.getAdapter();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built with a null convertView, so the list need not be laid out for its
			// rows to be read.
			View row = adapter.getView(i, null, list);
			for (int id : new int[] { R.id.tv_username, R.id.tv_score, R.id.tv_rank }) {
				// Fields are joined with ", ", and each row ends with ";".
				shown.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.tv_rank ? ";" : ", ");
			}
		}
		return shown.toString();
	}

	@Test
	public void theWinDialogSharesTheScore() {
		PlayScreen[] play = new PlayScreen[1];
		Dialog win = win(play);
		String total = RoundTest.text(win, R.id.tv_total_score);
		AndroidHost.tap(win.findViewById(R.id.btn_fbShare));
		ShadowActivity.IntentForResult share = shadowOf(play[0]).getNextStartedActivityForResult();
		assertEquals("com.facebook.standin.SHARE", share.intent.getAction());
		// The share request's content must carry the total score and the category name.
		assertTrue(share.intent.getStringExtra("content"),
				share.intent.getStringExtra("content").contains("I have total score " + total + " in Animals category. Beat me"));
		// Returning RESULT_OK to the round is what makes the app log the shared event, and idling
		// runs that handling.
		shadowOf(play[0]).receiveResult(share.intent, Activity.RESULT_OK, null);
		AndroidHost.idle();
		boolean shared = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			// At least one log message starting with the shared event must appear.
			shared |= item.msg.startsWith("event Facebook Shared");
		}
		assertTrue(shared);
	}

	@Test
	public void leaderboardsListAllPlayersAndFriendsWithScoreAndRank() throws Exception {
		PlayScreen[] play = new PlayScreen[1];
		Dialog win = win(play);
		String score = RoundTest.text(win, R.id.tv_total_score);
		// Two more players' scores for category 1 are saved, 9000 above and 1000 below the
		// logged-in player's, so the ranks are 1, 2 and 3 with that player in the middle.
		RoundTest.server("saveuserscore.json", "{\"userscore\":{\"user\":\"100002\",\"category\":\"1\",\"score\":\"9000\"}}");
		RoundTest.server("saveuserscore.json", "{\"userscore\":{\"user\":\"100003\",\"category\":\"1\",\"score\":\"1000\"}}");

		AndroidHost.tap(win.findViewById(R.id.img_show_stats));
		StatsActivity stats = AndroidHost.start(StatsActivity.class, AndroidHost.next(play[0]));
		// The list is fetched in the background, so the test waits for the fragment and its view.
		AndroidHost.waitFor(() -> stats.allStatsFragment != null && stats.allStatsFragment.getView() != null, "the scores");
		String expected = "Ben Carter, Score: 9000, Rank: 1;Ayla Brook, Score: " + score + ", Rank: 2;Cara Diaz, Score: 1000, Rank: 3;";
		assertEquals(expected, rows(stats.allStatsFragment.getView()));

		// The friends tab shows the same three rows and becomes visible while the all-players tab
		// is hidden.
		AndroidHost.tap(stats.findViewById(R.id.btn_friends_stats));
		assertEquals(expected, rows(stats.friendsStatsFragment.getView()));
		assertTrue(stats.friendsStatsFragment.isVisible());
		assertTrue(stats.allStatsFragment.isHidden());
	}

	@Test
	public void offlineTheResultDialogsAndTheLeaderboardSayNoInternet() {
		PlayScreen[] play = new PlayScreen[1];
		Dialog win = win(play);
		AndroidHost.network(false);
		String noInternet = play[0].getString(R.string.no_internet);
		// Empties the queue, so the null check below sees only what these taps start.
		while (shadowOf(play[0]).getNextStartedActivityForResult() != null) {
			// the screens started so far
		}

		AndroidHost.tap(win.findViewById(R.id.btn_fbShare));
		assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		AndroidHost.tap(win.findViewById(R.id.img_show_stats));
		assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(play[0]).getNextStartedActivityForResult());

		ShadowToast.reset();
		// Opening the stats screen directly with the round's category also shows the toast and
		// never creates the all-players fragment.
		StatsActivity stats = AndroidHost.start(StatsActivity.class,
				new Intent(play[0], StatsActivity.class).putExtra("categoryobj", play[0].catToPlay));
		assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
		assertNull(stats.allStatsFragment);
	}
}
