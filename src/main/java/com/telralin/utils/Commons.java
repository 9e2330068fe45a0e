package com.telralin.utils;

import com.telralin.sqlite.User;

/**
 * Session state and keys shared by the whole app. The static fields hold plain values only, so
 * the class can be read outside Android.
 */
public class Commons {

	/** The session copy of the single stored user; null until a screen loads it. */
	public static User USER_SESSION_DEFAULT = null;

	/** Milliseconds until the next free life, kept up to date by AutomaticLivesLoaderService. */
	public static long TIME_LEFT_AUTOMATIC_LIVES = 0;

	/** Placeholder: no Flurry project key is known. */
	public static final String FLURRY_API_KEY_DEV = "FLURRY_API_KEY_PLACEHOLDER";

	/** Placeholder: no Google project number is known. */
	public static final String GCM_SENDER_ID = "000000000000";

	/** Placeholder: no Play billing public key is known, and none unlocks billing. */
	public static final String PUBLIC_KEY_IN_APP_BILLING = "BILLING_PUBLIC_KEY_PLACEHOLDER";

	/** AES key (16 ASCII characters) of the category pictures the game server sends. */
	public static final String PICTURE_KEY = "TelraLinPictures";
}
