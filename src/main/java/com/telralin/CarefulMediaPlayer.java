/*
 * Guards one MediaPlayer with two flags so each call reaches it only when the state fits; the
 * methods are synchronized, keeping flags and player in step across threads.
 */
package com.telralin;

import android.media.MediaPlayer;

/**
 * Wraps the music service's looping player so that start, pause and stop may come in any order:
 * a call that does not fit the player's state is ignored. stop releases the player for good.
 */
public class CarefulMediaPlayer {

	private final MediaPlayer mp;
	private boolean isPlaying = false;
	private boolean isReleased = false;

	public CarefulMediaPlayer(MediaPlayer mp, MusicService service) {
		this.mp = mp;
	}

	public synchronized void start() {
		if (!isReleased && !isPlaying) {
			mp.start();
			isPlaying = true;
		}
	}

	public synchronized void pause() {
		if (!isReleased && isPlaying) {
			mp.pause();
			isPlaying = false;
		}
	}

	public synchronized void stop() {
		if (!isReleased) {
			if (isPlaying) {
				mp.stop();
			}
			// Paused or playing, the player is released; isReleased then turns every later call
			// into a no-op.
			mp.release();
			isPlaying = false;
			isReleased = true;
		}
	}
}
