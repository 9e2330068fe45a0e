/*
 * The helpers are static and keep no state except a cached typeface. Everything stored lives in
 * one private preferences file, which also holds the sound switch that playSound checks. The lives
 * timer keeps date-times as strings in one fixed pattern: getCurrentDateTime and increaseTime
 * write them, and the difference methods parse them back. A stored value in any other form makes
 * those methods throw ParseException. Category progress reads its picture lists through the
 * DataBaseHelper singleton.
 */
package com.telralin.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.telralin.home.Category;
import com.telralin.sqlite.DataBaseHelper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens: preferences, connectivity, toasts, fonts, press animations,
 * sounds and music, text and numbers, category progress, the lives timer's date-times and bitmaps.
 */
public class Utils {

	/**
	 * Every read and write goes to this one file; a different name would start from an empty
	 * store.
	 */
	private static final String PREFERENCES = "TelraLinPreferences";
	private static final String FONT = "fonts/TektonPro-Bold.otf";
	/**
	 * Twenty-four-hour clock to the second, with no time zone, so every value is device local
	 * time.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final float PRESSED_SCALE = 0.9f;
	private static final long PRESS_DURATION = 100;

	/**
	 * Filled on first use; it stays null when loading fails, so each later call tries again.
	 */
	private static Typeface font;

	// ------------------------- connectivity, messages, preferences -------------------------

	public static boolean hasConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// With no network at all the active info is null, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static void showToast_msg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static String readPreferences(Context context, String key, String defaultValue) {
		return preferences(context).getString(key, defaultValue);
	}

	public static void savePreferences(Context context, String key, String value) {
		// apply writes to disk in the background, but the in-memory copy changes at once, so an
		// immediate readPreferences sees the new value.
		preferences(context).edit().putString(key, value).apply();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	// ------------------------- fonts and press feedback -------------------------

	public static void setFont(Context context, TextView textView) {
		Typeface typeface = getFont(context);
		// When the asset could not be loaded, the view keeps its current typeface.
		if (typeface != null) {
			textView.setTypeface(typeface);
		}
	}

	/** The font of the outlined titles. */
	public static void setForteFont(Context context, TextView textView) {
		setFont(context, textView);
	}

	/** The font of the shop's countdown. */
	public static void setCountdownFont(Context context, TextView textView) {
		setFont(context, textView);
	}

	/**
	 * Synchronized so two threads cannot load the asset at the same time; the result may be null.
	 */
	private static synchronized Typeface getFont(Context context) {
		if (font == null) {
			try {
				// createFromAsset throws a RuntimeException when the asset is missing or
				// unreadable, which is logged here instead of ending the app.
				font = Typeface.createFromAsset(context.getAssets(), FONT);
			} catch (RuntimeException e) {
				Log.e("Utils", "Font " + FONT + " could not be loaded", e);
			}
		}
		return font;
	}

	/** Shrinks a pressed view a little. */
	public static void scaleDownAnimation(Context context, View view) {
		// A new animation on the same properties replaces the running one, so a quick release
		// mid-shrink grows back from the current size.
		view.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(PRESS_DURATION);
	}

	/** Brings a released view back to its size. */
	public static void scaleUpAnimation(Context context, View view) {
		view.animate().scaleX(1f).scaleY(1f).setDuration(PRESS_DURATION);
	}

	/** Sets or, with null, clears a view's background. */
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
		// setBackground exists from API 16 on; older devices use the deprecated call with the same
		// effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	// ------------------------- sounds and music -------------------------

	public static void playSoundButtonTap(Context context) {
		playSound(context, "music/button_tap.mp3");
	}

	public static void playSoundWin(Context context) {
		playSound(context, "music/win.mp3");
	}

	public static void playSoundLose(Context context) {
		playSound(context, "music/lose.mp3");
	}

	public static void playSoundCategoryCompleted(Context context) {
		playSound(context, "music/category_completed.mp3");
	}

	/** Plays a sound from the assets once, when the sound setting is on. */
	private static void playSound(Context context, String asset) {
		// Sound plays only when the stored value is "yes" in any case; a missing key gives "" and
		// so means off.
		if (!readPreferences(context, "preferenceSound", "").equalsIgnoreCase("yes")) {
			return;
		}
		// Each sound gets its own player, released when playback completes or setup fails, so
		// players do not pile up.
		MediaPlayer mp = new MediaPlayer();
		try {
			AssetFileDescriptor afd = context.getAssets().openFd(asset);
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The player takes its own hold on the descriptor in setDataSource, so the asset
			// descriptor may be closed right away.
			afd.close();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			// prepare is synchronous and blocks the calling thread until the asset is ready to
			// start.
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			Log.e("Utils", "Sound " + asset + " could not be played", e);
			mp.release();
		}
	}

	/** Asks MusicService to play the background music; the service checks the music setting. */
	public static void playBackgroundMusic(Context context) {
		sendMusicAction(context, "start");
	}

	public static void pauseBackgroundMusic(Context context) {
		sendMusicAction(context, "pause");
	}

	private static void sendMusicAction(Context context, String action) {
		// Sent through LocalBroadcastManager, so it reaches only receivers registered in this
		// process for the action "MusicService", with the request in the mediaplayer_action extra.
		Intent intent = new Intent("MusicService");
		intent.putExtra("mediaplayer_action", action);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	// ------------------------- text and numbers -------------------------

	/** Each word of a name with a capital first letter: "tom cat" gives "Tom Cat". */
	public static String capitalizeFirstLettersInName(String name) {
		return capitalizeFirstLettersOfWordsInStr(name);
	}

	/** Each word with a capital first letter, the other letters as they are. */
	public static String capitalizeFirstLettersOfWordsInStr(String str) {
		// A word starts at index 0 and after any whitespace character: "ann  o'neil" gives "Ann
		// O'neil". The letter after an apostrophe is left as it is, and an empty string gives an
		// empty string.
		StringBuilder result = new StringBuilder(str.length());
		boolean wordStart = true;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			result.append(wordStart ? Character.toUpperCase(c) : c);
			wordStart = Character.isWhitespace(c);
		}
		return result.toString();
	}

	/** value / divisor rounded up: roundUp(30000, 360) is 84. */
	public static int roundUp(float value, int divisor) {
		// The division is done in float before rounding up, so an exact multiple is not bumped:
		// roundUp(720, 360) is 2.
		return (int) Math.ceil(value / divisor);
	}

	public static int convertDpToPixel(int dp, Context context) {
		// Truncates toward zero: 3 dp at density 1.5 is 4.5, which gives 4 pixels.
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	/** The time left as a percentage of the whole time. */
	public static int calculateRatingPercentage(Context context, int totalSeconds, int secondsLeft) {
		if (totalSeconds <= 0) {
			return 0;
		}
		// Multiplying before dividing keeps the integer result accurate to the percent: 10 of 45
		// seconds gives 1000 / 45 = 22.
		return secondsLeft * 100 / totalSeconds;
	}

	// ------------------------- categories -------------------------

	/** True when the category has pictures and all of them are played. */
	public static boolean isCategoryCompleted(Context context, String categoryId) {
		DataBaseHelper db = DataBaseHelper.getInstance(context);
		// The non-empty check comes first, so a category with no pictures is never reported as
		// completed.
		return !db.getAllPicsForCategory(categoryId).isEmpty()
				&& db.getAllUnplayedPicsForCategory(categoryId).isEmpty();
	}

	/** The sub-categories of a category; empty for a category that is played itself. */
	public static ArrayList<Category> loadSubCatsForCategory(Context context, String categoryId) {
		return DataBaseHelper.getInstance(context).getAllSubCatsForCat(categoryId);
	}

	/**
	 * The category's wins as a percentage (0 to 100) of its pictures. The wins are taken from the
	 * object, so a win set on it counts before it is saved.
	 */
	public static int calculateCategoryPercentage(Context context, Category category) {
		int pictures = DataBaseHelper.getInstance(context).getAllPicsForCategory(category.getCategoryId()).size();
		if (pictures == 0) {
			return 0;
		}
		// Wins must be a decimal integer string. The cap at 100 covers more wins than pictures: 7
		// wins of 9 pictures gives 700 / 9 = 77, while 12 of 9 gives 100.
		return Math.min(100, Integer.parseInt(category.getNoOfWins()) * 100 / pictures);
	}

	// ------------------------- facebook -------------------------

	public static boolean isLoggedIn() {
		// Only checks that the SDK holds a current token; the token's expiry is not looked at
		// here.
		return AccessToken.getCurrentAccessToken() != null;
	}

	// ------------------------- date-times of the lives timer -------------------------

	public static String getCurrentDateTime() {
		// A new formatter per call keeps threads from sharing one; Locale.US keeps the digits
		// ASCII whatever the device language.
		return dateTimeFormat().format(new Date());
	}

	/** Milliseconds from the given date-time until now. */
	public static long getDateTimeDiffrenceInMilliSecs(String dateTime) throws ParseException {
		// Positive for a date-time in the past and negative for one in the future.
		return new Date().getTime() - dateTimeFormat().parse(dateTime).getTime();
	}

	/** Whole minutes from the given date-time until now. */
	public static int getDateTimeDiffrenceInMins(String dateTime) throws ParseException {
		// Integer division truncates toward zero: 119999 ms gives 1 minute, and -30000 ms gives 0.
		return (int) (getDateTimeDiffrenceInMilliSecs(dateTime) / 60000);
	}

	/** The date-time some minutes later: 08:50:01 plus 10 gives 09:00:01. */
	public static String increaseTime(String dateTime, int minutes) throws ParseException {
		// Adding milliseconds carries over days as well: "2020-01-01 23:55:00" plus 10 gives
		// "2020-01-02 00:05:00".
		long time = dateTimeFormat().parse(dateTime).getTime() + convertMinsToMilliSecs(minutes);
		return dateTimeFormat().format(new Date(time));
	}

	public static long convertMinsToMilliSecs(int minutes) {
		// The long literal keeps the product from overflowing int: 50000 minutes is 3,000,000,000
		// ms.
		return minutes * 60000L;
	}

	private static SimpleDateFormat dateTimeFormat() {
		// SimpleDateFormat keeps parsing state inside the instance, so each call gets a fresh one.
		return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
	}

	// ------------------------- bitmaps and camera -------------------------

	/** Downloads and decodes an image; null when that fails. Blocks, so not for the UI thread. */
	public static Bitmap getBitmapFromURL(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Each limit is 15 seconds, one for connecting and one for every read, so a stalled
			// server ends in null rather than blocking without end.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			try {
				// decodeStream returns null for data that is not an image, so null covers that
				// case as well as a failed download.
				return BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed and the connection dropped even when decoding throws.
				in.close();
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e("Utils", "Image " + url + " could not be loaded", e);
			return null;
		}
	}

	public static Drawable convertBitmapToDrawable(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public static boolean isDeviceSupportCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/** The rotation in degrees that the media store records for an image; 0 when unknown. */
	public static int getRotationFor(Context context, Uri uri) {
		try {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			if (cursor != null) {
				try {
					// An empty result leaves moveToFirst false, and a null cursor skips the query
					// result, so both cases give 0.
					if (cursor.moveToFirst()) {
						return cursor.getInt(0);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			Log.e("Utils", "Rotation of " + uri + " could not be read", e);
		}
		return 0;
	}

	/** Scales down so that the longer side is at most maxDim, keeping the shape, then rotates. */
	public static Bitmap scaleAndRotate(Bitmap bitmap, int maxDim, int rotationDegrees) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Example: 4000 x 3000 with maxDim 1000 gives scale 0.25, so the result is 1000 x 750. The
		// min with 1 keeps smaller images from being enlarged.
		float scale = Math.min(1f, maxDim / (float) Math.max(width, height));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// The rotation is applied after the scale, so 90 degrees turns the 1000 x 750 result into
		// 750 x 1000.
		matrix.postRotate(rotationDegrees);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/** Decodes an image file sampled down by powers of two while it stays at least width x height. */
	public static Bitmap scaleBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		if (width > 0 && height > 0) {
			// Example: a 4000 x 3000 file with target 1000 x 700 goes to sample 2 (2000 x 1500),
			// then 4 (1000 x 750), and stops because 500 < 1000. A zero or negative target keeps
			// sample 1, the full size.
			while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		// A missing or unreadable file makes this decode return null.
		return BitmapFactory.decodeFile(path, options);
	}

	/** The rotation in degrees that an image file's EXIF orientation asks for. */
	public static int getImageOrientation(File file) {
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			// A missing tag counts as normal; flipped and transposed orientations also give 0.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			Log.e("Utils", "Orientation of " + file + " could not be read", e);
			return 0;
		}
	}

	// ------------------------- debug -------------------------

	public static void printDeviceScreenCredentials(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Log.i("Utils", "Screen " + metrics.widthPixels + "x" + metrics.heightPixels + " px, density "
				+ metrics.density + ", " + metrics.densityDpi + " dpi");
	}
}
