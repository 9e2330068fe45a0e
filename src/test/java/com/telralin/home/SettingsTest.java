/*
 * Drives the home, settings and play screens and the music service under Robolectric, and checks
 * what the media players do. A create listener collects every MediaPlayer the app makes into one
 * shared list, which musicPlayer and sounds both read. musicPlayer picks the background-music
 * player by its raw resource. sounds names asset sounds by comparing data sources and then empties
 * the list, so each call reports only players made since the previous one. The tests check saved
 * check-box preferences, music pausing and resuming with the check box and the activity lifecycle,
 * and which sounds a round plays.
 */
package com.telralin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telralin.MusicService;
import com.telralin.R;
import com.telralin.play.PlayScreen;
import com.telralin.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Filled by the create listener in creation order; after sounds() clears it, musicPlayer can
	 * only find players made later.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Assigned only by the tests that start the service, so stopTheMusic can destroy it; the
	 * sounds test leaves it null.
	 */
	private ServiceController<MusicService> music;

	@Before
	public void listenToTheSpeaker() {
		// Registered before each test, so players made while the app launches are collected too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// an asset's sound is told by where it starts in the app's package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void stopTheMusic() {
		if (music != null) {
			music.destroy();
		}
	}

	/** The background music player of the running music service. */
	private MediaPlayer musicPlayer() {
		MediaPlayer found = null;
		for (MediaPlayer player : players) {
			// When several players use the background track, the loop keeps the last one, which
			// after a service restart belongs to the new service.
			if (shadowOf(player).getSourceResId() == R.raw.background_music) {
				found = player;
			}
		}
		return found;
	}

	/** The app's sounds (asset names) that players were made for since the last call. */
	private List<String> sounds() throws Exception {
		List<String> names = new ArrayList<String>();
		for (MediaPlayer player : players) {
			// Each player is compared with all five assets, so names come back in player creation
			// order, and a player matching no asset adds nothing.
			for (String name : new String[] { "button_tap", "win", "lose", "category_completed", "timer" }) {
				AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("music/" + name + ".mp3");
				// Both sides go through the file descriptor transform set in setup, so an asset
				// matches when its start offset equals the one the player was given.
				if (DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength())
						.equals(shadowOf(player).getDataSource())) {
					names.add(name);
				}
				// Each openFd opens a new descriptor, which is closed after its single comparison.
				afd.close();
			}
		}
		// Clearing makes the next call report only players made after this one.
		players.clear();
		return names;
	}

	@Test
	public void checkBoxesAreSavedAndMusicPausesAndResumes() {
		HomeScreen home = AndroidHost.launch();
		music = AndroidHost.runStarted(MusicService.class);
		// The service plays as soon as it starts; if no background-track player existed,
		// musicPlayer returns null and this line throws.
		assertTrue(musicPlayer().isPlaying());
		AndroidHost.tap(home.findViewById(R.id.btn_settings));
		SettingScreen settings = AndroidHost.start(SettingScreen.class, AndroidHost.next(home));
		CheckBox sound = (CheckBox) settings.findViewById(R.id.cb_sound);
		CheckBox musicBox = (CheckBox) settings.findViewById(R.id.cb_music);
		CheckBox notifications = (CheckBox) settings.findViewById(R.id.cb_notifications);
		// All three boxes start checked on a fresh install.
		assertTrue(sound.isChecked() && musicBox.isChecked() && notifications.isChecked());

		// Unchecking music pauses the service's player at once and stores "no" under
		// preferenceMusic, and the second tap resumes playback.
		AndroidHost.tap(musicBox);
		assertFalse(musicPlayer().isPlaying());
		assertEquals("no", Utils.readPreferences(settings, "preferenceMusic", ""));
		AndroidHost.tap(musicBox);
		assertTrue(musicPlayer().isPlaying());
		// Sound and notifications are turned off and saved with OK, which finishes the settings
		// screen.
		AndroidHost.tap(sound);
		AndroidHost.tap(notifications);
		AndroidHost.tap(settings.findViewById(R.id.btn_Ok));
		assertTrue(settings.isFinishing());

		// A new settings screen reads the saved values back: sound and notifications stay off,
		// while music, tapped twice, is on again.
		AndroidHost.tap(home.findViewById(R.id.btn_settings));
		SettingScreen again = AndroidHost.start(SettingScreen.class, AndroidHost.next(home));
		assertFalse(((CheckBox) again.findViewById(R.id.cb_sound)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_music)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.cb_notifications)).isChecked());
		assertEquals("no", Utils.readPreferences(again, "preferenceSound", ""));
		assertEquals("no", Utils.readPreferences(again, "preferenceNotifications", ""));
	}

	@Test
	public void musicPlaysWhileTheAppIsInTheForeground() {
		HomeScreen home = AndroidHost.launch();
		music = AndroidHost.runStarted(MusicService.class);
		MediaPlayer first = musicPlayer();
		assertTrue(first.isPlaying());

		// Pausing the only activity makes the app stop the music service, and the stop is polled
		// for because it can come after this call returns.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		// One-element array so the lambda can hand the stopped intent back.
		Intent[] stopped = new Intent[1];
		AndroidHost.waitFor(() -> (stopped[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null, "a service stopped");
		assertEquals(MusicService.class.getName(), stopped[0].getComponent().getClassName());
		// The test destroys the service itself; the player reaching END shows that onDestroy
		// released it.
		music.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// Taken after destroy so the later garbage-collection loop can tell whether anything still
		// references the old service.
		WeakReference<MusicService> destroyed = new WeakReference<MusicService>(music.get());

		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		// After resuming, the service can start again, and its new player must differ from the
		// released one and be playing.
		music = AndroidHost.runStarted(MusicService.class);
		assertTrue(musicPlayer() != first && musicPlayer().isPlaying());
		// nothing holds on to the destroyed service
		AndroidHost.waitFor(() -> {
			// System.gc is only a request, so the check repeats until the weak reference clears.
			System.gc();
			return destroyed.get() == null;
		}, "the destroyed service let go");
	}

	@Test
	public void soundsFollowTheSoundSettingAndTheRoundTimerPlays() throws Exception {
		HomeScreen home = AndroidHost.launch();
		ListView list = HomeTest.categories(home);
		// Drains the players made while launching, so the next call sees only the round's.
		sounds();
		PlayScreen play = HomeTest.play(home, list.getChildAt(0));
		// The last player made while opening the round is taken as the round timer, and the next
		// assertion confirms it by name.
		MediaPlayer timer = players.get(players.size() - 1);
		assertEquals(Arrays.asList("button_tap", "timer"), sounds());
		assertTrue(timer.isPlaying());
		// A wrong answer plays the lose sound and stops the timer.
		Dialog lost = HomeTest.answer(play, false);
		assertEquals(Arrays.asList("button_tap", "lose"), sounds());
		assertFalse(timer.isPlaying());
		AndroidHost.tap(lost.findViewById(R.id.img_play_next_level));
		// Three right answers follow, and before each one the timer must run again once the next
		// picture's layout is visible.
		for (int i = 0; i < 3; i++) {
			AndroidHost.waitFor(() -> play.findViewById(R.id.layout_playview_inner).getVisibility() == View.VISIBLE, "the next picture");
			assertTrue(timer.isPlaying());
			AndroidHost.tap(HomeTest.answer(play, true).findViewById(R.id.img_play_next_level));
		}
		// Taps add an unknown number of button_tap sounds, so at least one is required and all are
		// removed before the order of the rest is checked.
		List<String> played = sounds();
		assertTrue(played.contains("button_tap"));
		played.removeAll(Arrays.asList("button_tap"));
		// Three wins complete the first category, so the third win is followed by
		// category_completed.
		assertEquals(Arrays.asList("win", "win", "win", "category_completed"), played);
		AndroidHost.tap(HomeTest.resultDialog(play).getDialog().findViewById(R.id.img_home));

		AndroidHost.tap(home.findViewById(R.id.btn_settings));
		SettingScreen settings = AndroidHost.start(SettingScreen.class, AndroidHost.next(home));
		// With sound unchecked and saved, a lost round on the second row plays only its timer: no
		// button tap and no lose sound.
		AndroidHost.tap(settings.findViewById(R.id.cb_sound));
		AndroidHost.tap(settings.findViewById(R.id.btn_Ok));
		sounds();
		HomeTest.answer(HomeTest.play(home, list.getChildAt(1)), false);
		assertEquals(Arrays.asList("timer"), sounds());
	}
}
