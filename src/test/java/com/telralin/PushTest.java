/*
 * Robolectric tests of challenge push messages. AndroidHost.push delivers key and value pairs to
 * the app, and the notifications it posts are read back through the shadow of the notification
 * manager. Each notification is checked by its title and large icon, and then by sending its
 * content intent and inspecting the activity that intent starts.
 */
package com.telralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telralin.challenge.ChallengeDetailActivity;
import com.telralin.home.HomeScreen;
import com.telralin.home.SettingScreen;
import com.telralin.play.PlayScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** Job 19: a received challenge opens PlayScreen, a played one ChallengeDetailActivity, each with its challengeId. */
	@Test
	public void challengePushesPostNotificationsThatOpenTheChallenge() throws Exception {
		HomeScreen home = AndroidHost.launch();
		AndroidHost.logIn(home);
		// The first push carries challenger keys and the second carries played-user keys; those
		// keys decide which screen each notification opens.
		AndroidHost.push(home, "id", "1", "challengeid", "7", "message", "m", "challenger_fbid", "100002", "challenger_name", "Ben Carter");
		AndroidHost.push(home, "id", "2", "challengeid", "8", "message", "m", "played_user_fbid", "100003", "played_user_name", "Cara Diaz");

		ShadowNotificationManager notifications = notifications(home);
		// Notifications are looked up by the challenge ids 7 and 8, not by the push id field.
		assertEquals(2, notifications.size());
		assertOpens(home, notifications.getNotification(7), "Ben Carter", PlayScreen.class, "7");
		assertOpens(home, notifications.getNotification(8), "Cara Diaz", ChallengeDetailActivity.class, "8");
	}

	/** No notification while logged out, nor when the notifications setting is off. */
	@Test
	public void noNotificationLoggedOutOrSwitchedOff() throws Exception {
		HomeScreen home = AndroidHost.launch();
		AndroidHost.push(home, "id", "1", "challengeid", "7", "challenger_fbid", "100002", "challenger_name", "Ben Carter");
		assertEquals(0, notifications(home).size());

		AndroidHost.logIn(home);
		AndroidHost.tap(home.findViewById(R.id.btn_settings));
		SettingScreen settings = AndroidHost.start(SettingScreen.class, AndroidHost.next(home));
		// One tap switches the setting off, so the second push, identical to the first, must also
		// post nothing.
		AndroidHost.tap(settings.findViewById(R.id.cb_notifications));
		AndroidHost.push(home, "id", "1", "challengeid", "7", "challenger_fbid", "100002", "challenger_name", "Ben Carter");
		assertEquals(0, notifications(home).size());
	}

	private static ShadowNotificationManager notifications(Context context) {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static void assertOpens(Context context, Notification notification, String title, Class<?> screen, String challengeId) throws Exception {
		assertEquals(title, shadowOf(notification).getContentTitle());
		assertNotNull(notification.getLargeIcon());
		// The content intent starts its activity through the application, so the started intent is
		// read from the application's shadow rather than from an activity's.
		notification.contentIntent.send();
		Intent opened = shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		// The challenge id arrives as a string extra named challengeId.
		assertEquals(challengeId, opened.getStringExtra("challengeId"));
	}
}
