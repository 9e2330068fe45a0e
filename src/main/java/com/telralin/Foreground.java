/*
 * Builds app visibility from activity callbacks: a resume sets foreground at once and notifies
 * listeners on a change, while a pause only schedules a check on the main looper. A resume before
 * the check runs cancels it, so moving from one activity to the next never reports background.
 * listeners is a copy-on-write list, so adding one during a notification does not disturb the
 * loop.
 */
package com.telralin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the whole app comes to the foreground and when it goes to the
 * background. Resumed and paused activities are followed; the app counts as gone to the background
 * only when no activity is resumed shortly after a pause, so moving between screens changes
 * nothing.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

	public interface Listener {
		void onBecameForeground();

		void onBecameBackground();
	}

	/**
	 * Milliseconds from a pause to the background check.
	 */
	private static final long CHECK_DELAY = 500;

	private static Foreground instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private boolean foreground = false, paused = true;
	private Runnable check;

	/** Called once from Application.onCreate. */
	public static Foreground init(Application application) {
		instance = new Foreground();
		application.registerActivityLifecycleCallbacks(instance);
		return instance;
	}

	public static Foreground get(Context context) {
		if (instance == null) {
			init((Application) context.getApplicationContext());
		}
		return instance;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		paused = false;
		// Read before foreground is set, so only the first resume after a background state
		// notifies.
		boolean wasBackground = !foreground;
		foreground = true;
		if (check != null) {
			handler.removeCallbacks(check);
		}
		if (wasBackground) {
			for (Listener listener : listeners) {
				listener.onBecameForeground();
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		paused = true;
		if (check != null) {
			handler.removeCallbacks(check);
		}
		// The check reads foreground and paused when it runs, not when posted: a resume in between
		// clears paused, and the check then changes nothing.
		check = new Runnable() {
			@Override
			public void run() {
				if (foreground && paused) {
					foreground = false;
					for (Listener listener : listeners) {
						listener.onBecameBackground();
					}
				}
			}
		};
		handler.postDelayed(check, CHECK_DELAY);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
