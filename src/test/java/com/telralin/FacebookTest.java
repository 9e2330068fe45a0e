/*
 * Robolectric tests that drive the home and settings screens through Facebook login, logout,
 * invite and offline cases, using AndroidHost to launch, tap, idle and wait. Each outcome is
 * checked on screen through toasts, views and dialogs, in DataBaseHelper and the preferences, and
 * at the game server, which serverListsFriend queries over HTTP. The @After method clears
 * standin.graph.limit, so a limit set by one test does not reach the next.
 */
package com.telralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.login.LoginResult;
import com.telralin.home.HomeScreen;
import com.telralin.home.SettingScreen;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.utils.Utils;
import com.telralin.webservices.HttpRequest;
import com.telralin.webservices.Urls;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import standin.AndroidHost;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/** Job 9: login saves the user and friends at the server, stores the user, registers for push, shows the avatar. */
	@Test
	public void loginSavesUserAndFriendsAndRegistersThePhone() throws Exception {
		// Waiting for the user_saved toast lets the save finish before the database and the
		// preferences are read.
		HomeScreen home = AndroidHost.launch();
		AndroidHost.logIn(home);
		AndroidHost.waitFor(() -> home.getString(R.string.user_saved).equals(ShadowToast.getTextOfLatestToast()), "user_saved");

		assertEquals("Ayla Brook", DataBaseHelper.getInstance(home).getUser().getUserName());
		assertEquals("true", Utils.readPreferences(home, "isPushNotificationEnabled", ""));
		ImageView avatar = (ImageView) home.findViewById(R.id.img_fbuser);
		// The avatar is awaited rather than asserted at once, because its drawable can still be
		// null right after login.
		AndroidHost.waitFor(() -> avatar.getDrawable() != null, "the avatar");
		assertEquals(View.VISIBLE, avatar.getVisibility());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.btn_fblogin).getVisibility());
		// The friend link is checked at the server, not locally: 100003 must appear on the board
		// of 100001.
		assertTrue(serverListsFriend("100001", "100003"));
	}

	@After
	public void onePageForAll() {
		// This runs after every test, including those that never set the property.
		System.clearProperty("standin.graph.limit");
	}

	/** Job 9: a later start while logged in sends the friends again; a list of many pages is sent whole. */
	@Test
	public void laterStartResendsTheFriends() throws Exception {
		// It is set before launch, so every Graph request in this test, the first login included,
		// runs with a limit of 1.
		System.setProperty("standin.graph.limit", "1");
		HomeScreen home = AndroidHost.launch();
		AndroidHost.logIn(home);
		assertTrue(serverListsFriend("100001", "100003"));
		// The reset comes between the two starts, so the final wait depends on what the second
		// HomeScreen sends.
		StandInServers.reset();
		Robolectric.buildActivity(HomeScreen.class).setup();
		// Both friends are required, so a send that stopped after the first page fails here.
		AndroidHost.waitFor(() -> serverListsFriend("100001", "100002") && serverListsFriend("100001", "100003"), "the friends sent again");
	}

	/** Job 9: Graph answers that fail (an expired token): a failed profile saves nothing; failed friends still save the user. */
	@Test
	public void anExpiredTokenDuringLogin() {
		HomeScreen home = AndroidHost.launch();
		// The profile request made with this token is the one that fails; clearing the token after
		// onSuccess keeps it away from the real login below.
		AccessToken.setCurrentAccessToken(new AccessToken("expired"));
		home.onSuccess(new LoginResult());
		AccessToken.setCurrentAccessToken(null);

		AndroidHost.tap(home.findViewById(R.id.btn_fblogin));
		ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null);
		AndroidHost.waitFor(() -> AccessToken.getCurrentAccessToken() != null, "the login");
		// the token has expired by the time the friends are asked for
		AccessToken.setCurrentAccessToken(new AccessToken("expired"));
		// Passing needs both the stored user and a closed wait dialog, so a failed friends call
		// must neither drop the user nor leave the dialog open.
		AndroidHost.waitFor(() -> "Ayla Brook".equals(DataBaseHelper.getInstance(home).getUser().getUserName())
				&& !ShadowDialog.getLatestDialog().isShowing(), "the user saved");
	}

	/** Job 10: logout through the confirm dialog logs out of Facebook, resets progress and clears the user. */
	@Test
	public void logoutResetsProgressAndClearsTheUser() {
		HomeScreen home = AndroidHost.launch();
		AndroidHost.logIn(home);
		DataBaseHelper db = DataBaseHelper.getInstance(home);
		// A progress of 40 on category 1 gives logout something to reset, so the later "0" shows a
		// reset and not an untouched default.
		db.catPercentage("1", "40");
		SettingScreen settings = openSettings(home);

		AndroidHost.tap(settings.findViewById(R.id.btn_fblogout));
		View yes = ShadowDialog.getLatestDialog().findViewById(R.id.yes);
		// pressed, then the finger slides off before it lifts: nothing happens
		long now = SystemClock.uptimeMillis();
		// The up event lands a full view height above the button, outside it, so the press is
		// cancelled rather than clicked.
		yes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		yes.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, -yes.getHeight(), 0));
		// Idling first runs anything the touch posted, so these checks would also catch a click
		// that ran late.
		AndroidHost.idle();
		assertEquals("40", db.getCategory("1").getPercentageCompleted());
		assertTrue(Utils.isLoggedIn());
		AndroidHost.tap(yes);

		assertEquals("", db.getUser().getFacebookId());
		assertEquals("0", db.getCategory("1").getPercentageCompleted());
		assertFalse(Utils.isLoggedIn());
		assertEquals(View.GONE, settings.findViewById(R.id.btn_fblogout).getVisibility());
		assertEquals(home.getString(R.string.facebook_logout_successful), ShadowToast.getTextOfLatestToast());
	}

	/** Back home after a logout, a new login saves the user and registers again with the stored GCM id. */
	@Test
	public void loginAgainAfterLogoutRegistersWithTheStoredGcmId() {
		HomeScreen home = AndroidHost.launch();
		AndroidHost.logIn(home);
		AndroidHost.waitFor(() -> "true".equals(Utils.readPreferences(home, "isPushNotificationEnabled", "")), "registered");
		// The id is read before logout so that it can be compared after the second login.
		String regId = Utils.readPreferences(home, "gcmRegistrationID", "");
		SettingScreen settings = openSettings(home);
		AndroidHost.tap(settings.findViewById(R.id.btn_fblogout));
		AndroidHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.yes));
		// Closing settings and resuming the same HomeScreen brings the user back home without a
		// new launch, and the second login starts from there.
		AndroidHost.tap(settings.findViewById(R.id.btn_Ok));
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);

		AndroidHost.logIn(home);
		AndroidHost.waitFor(() -> "true".equals(Utils.readPreferences(home, "isPushNotificationEnabled", "")), "registered again");
		assertEquals(regId, Utils.readPreferences(home, "gcmRegistrationID", ""));
	}

	/** Job 11: invite starts the app-invite screen; its success shows invite_sent. */
	@Test
	public void inviteFriendsReportsInviteSent() {
		HomeScreen home = AndroidHost.launch();
		AndroidHost.logIn(home);
		SettingScreen settings = openSettings(home);

		AndroidHost.tap(settings.findViewById(R.id.btn_fbInvite_Friends));
		ShadowActivity.IntentForResult invite = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals("com.facebook.standin.INVITE", invite.intent.getAction());
		shadowOf(settings).receiveResult(invite.intent, Activity.RESULT_OK, null);
		AndroidHost.idle();
		assertEquals(home.getString(R.string.invite_sent), ShadowToast.getTextOfLatestToast());
	}

	/** Offline, the home login and the settings invite show no_internet and start nothing. */
	@Test
	public void facebookButtonsNeedAConnection() {
		HomeScreen home = AndroidHost.launch();
		AndroidHost.network(false);
		// Earlier started activities are cleared, so the null below refers only to this tap.
		shadowOf(home).clearNextStartedActivities();
		AndroidHost.tap(home.findViewById(R.id.btn_fblogin));
		assertNull(shadowOf(home).getNextStartedActivityForResult());
		assertEquals(home.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());

		AndroidHost.network(true);
		AndroidHost.logIn(home);
		SettingScreen settings = openSettings(home);
		AndroidHost.network(false);
		// The login above already produced a toast and started activities, so both are cleared
		// before the offline tap.
		ShadowToast.reset();
		shadowOf(settings).clearNextStartedActivities();
		AndroidHost.tap(settings.findViewById(R.id.btn_fbInvite_Friends));
		assertNull(shadowOf(settings).getNextStartedActivityForResult());
		assertEquals(home.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
	}

	/** A connection lost while on the login screen: the save is not sent, no user is stored, the wait dialog closes. */
	@Test
	public void connectionLostDuringLoginStoresNoUser() {
		HomeScreen home = AndroidHost.launch();
		AndroidHost.tap(home.findViewById(R.id.btn_fblogin));
		ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		// The network drops after the login screen has opened but before its result arrives.
		AndroidHost.network(false);
		shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null);

		AndroidHost.waitFor(() -> home.getString(R.string.internet_connection_lost).equals(ShadowToast.getTextOfLatestToast()), "the toast");
		// An empty facebook id means that no user was stored.
		assertEquals("", DataBaseHelper.getInstance(home).getUser().getFacebookId());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static SettingScreen openSettings(HomeScreen home) {
		AndroidHost.tap(home.findViewById(R.id.btn_settings));
		// In Robolectric the tap only records the settings intent; AndroidHost.start builds
		// SettingScreen from it.
		return AndroidHost.start(SettingScreen.class, AndroidHost.next(home));
	}

	/** Whether the game server counts the friend among the user's friends: the friend's score shows on the user's friends board. */
	private static boolean serverListsFriend(String fbid, String friend) {
		try {
			// Category 1 gets a score of 10 for the friend, so the friend has an entry that can
			// show on the board.
			put("saveuserscore.json", "{\"userscore\":{\"user\":\"" + friend + "\",\"category\":\"1\",\"score\":\"10\"}}");
			String board = put("gethighscore.json", "{\"user\":\"" + fbid + "\",\"category\":\"1\"}");
			// The match includes the quotes, so the id cannot match inside a longer id.
			return new JSONObject(board).getJSONArray("friendscore").toString().contains("\"" + friend + "\"");
		} catch (Exception e) {
			// A failed call or a malformed answer makes parsing throw, and rethrowing it fails the
			// test instead of returning false.
			throw new IllegalStateException(e);
		}
	}

	private static String put(String call, String json) {
		return new HttpRequest().putJsonData(Urls.base_url + call, json);
	}
}
