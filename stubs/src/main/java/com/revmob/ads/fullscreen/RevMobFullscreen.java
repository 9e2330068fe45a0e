// Stand-in for RevMob's full-screen ad: the ad is received at once; show() reports it displayed, then dismissed.
package com.revmob.ads.fullscreen;

import android.os.Handler;
import android.os.Looper;

import com.revmob.RevMobAdsListener;

public class RevMobFullscreen {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final RevMobAdsListener listener;

	public RevMobFullscreen(final RevMobAdsListener listener) {
		this.listener = listener;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRevMobAdReceived();
			}
		});
	}

	public void show() {
		// Reports the ad as displayed and then dismissed at once, and no ad is ever shown.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRevMobAdDisplayed();
				listener.onRevMobAdDismiss();
			}
		});
	}
}
