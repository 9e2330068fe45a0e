/*
 * Plays looping background music from a raw resource while the service is alive. onCreate prepares
 * the player, starts it if the music preference is "yes", and registers a local receiver. Other
 * code can then start, resume, pause or stop playback by sending the "MusicService" action with a
 * "mediaplayer_action" extra. onDestroy stops playback and unregisters the receiver.
 */
package com.telralin;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.telralin.utils.Utils;

public class MusicService extends Service {

	/**
	 * Static, so it outlives a single service instance, and each onCreate replaces it with a new
	 * wrapper.
	 */
	private static CarefulMediaPlayer mPlayer = null;

	@Override
	public void onCreate() {
		MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.background_music);
		mediaPlayer.setLooping(true);
		mPlayer = new CarefulMediaPlayer(mediaPlayer, this);
		musicStart();

		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("MusicService"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		musicStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}

	public void musicStart() {
		// The preference is read on every start, so once it is not "yes", later start and resume
		// broadcasts do nothing.
		if (Utils.readPreferences(this, "preferenceMusic", "").equalsIgnoreCase("yes")) {
			mPlayer.start();
		}
	}

	public void musicStop() {
		if (mPlayer != null) {
			mPlayer.stop();
		}
	}

	public void musicPause() {
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}

	// Handling events and broadcast messages
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String mediaPlayerAction = intent.getStringExtra("mediaplayer_action");

			// Actions are matched case-insensitively, "resume" goes through the same preference
			// check as "start", and unknown actions are ignored.
			if (mediaPlayerAction.equalsIgnoreCase("start") || mediaPlayerAction.equalsIgnoreCase("resume")) {
				// start media player
				musicStart();
			} else if (mediaPlayerAction.equalsIgnoreCase("pause")) {
				// pause media player
				musicPause();
			} else if (mediaPlayerAction.equalsIgnoreCase("stop")) {
				// stop media player
				musicStop();
			}
		}
	};
}
