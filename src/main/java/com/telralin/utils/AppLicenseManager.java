/*
 * Turns one asynchronous licence check into a boolean on the UI thread. checkAppLicensing hands a
 * callback to a new LicenseChecker, which maps allow and dontAllow to true and false, and answer
 * posts that value to the main looper. The listener field is read only when the posted runnable
 * runs, so setOnAppLicenseListener must be called before the answer arrives.
 */
package com.telralin.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Asks the licence checker whether this install is licensed and gives the answer to the
 * OnAppLicenseListener exactly once per check, on the main thread (the listeners touch views).
 */
public class AppLicenseManager {

	public interface OnAppLicenseListener {
		void onAppLicenseCallback(boolean isAppLicensed);
	}

	private final Context context;
	/**
	 * Tied to the main looper when the manager is built, so runnables posted from whatever thread
	 * the checker calls back on run on the UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnAppLicenseListener onAppLicenseListener;

	public AppLicenseManager(Context context) {
		this.context = context;
	}

	public void setOnAppLicenseListener(OnAppLicenseListener onAppLicenseListener) {
		this.onAppLicenseListener = onAppLicenseListener;
	}

	public void checkAppLicensing() {
		new LicenseChecker(context).checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow() {
				answer(true);
			}

			@Override
			public void dontAllow() {
				answer(false);
			}
		});
	}

	private void answer(final boolean isAppLicensed) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onAppLicenseListener.onAppLicenseCallback(isAppLicensed);
			}
		});
	}
}
