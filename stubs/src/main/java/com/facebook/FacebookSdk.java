// Stand-in for the Facebook SDK's FacebookSdk: keeps the application context and reloads the saved access token.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static Context applicationContext;

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
		AccessToken.load(applicationContext);
	}

	/**
	 * Null before sdkInitialize; the SDK throws instead.
	 */
	static Context getApplicationContext() {
		return applicationContext;
	}
}
