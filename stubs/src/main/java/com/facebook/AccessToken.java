// Stand-in for the Facebook SDK's AccessToken: the token the login stand-in handed out, kept in preferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {

	private static final String PREFERENCES = "com.facebook.AccessToken";
	private static final String KEY_TOKEN = "token";

	private static AccessToken currentAccessToken;

	private final String token;

	/**
	 * Holds only the token string: unlike the SDK's AccessToken, it has no user id, application
	 * id, permissions or expiry.
	 */
	public AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public static AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	/** Sets the current token (null logs out) and saves it, so a later start is still logged in. */
	public static void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
		Context context = FacebookSdk.getApplicationContext();
		if (context != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
			if (accessToken == null) {
				editor.remove(KEY_TOKEN);
			} else {
				editor.putString(KEY_TOKEN, accessToken.token);
			}
			editor.apply();
		}
	}

	static void load(Context context) {
		String token = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
		currentAccessToken = token == null ? null : new AccessToken(token);
	}
}
