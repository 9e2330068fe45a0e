/*
 * Handles push messages delivered through Google Cloud Messaging and turns two kinds of them into
 * system notifications. onHandleIntent runs on the IntentService worker thread and drops empty,
 * send-error, deleted and non-data messages. It goes on only when the stored user has a non-empty
 * Facebook id and the notifications preference reads "yes". The "id" extra then picks the handler:
 * "1" posts a challenge-received notification that opens PlayScreen, and "2" posts a
 * challenge-played one that opens ChallengeDetailActivity. Both fetch the other player's profile
 * picture, build a back stack for the target activity and post under the challenge id.
 */
package com.telralin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telralin.challenge.ChallengeDetailActivity;
import com.telralin.play.PlayScreen;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.sqlite.User;
import com.telralin.utils.Utils;

public class GcmIntentService extends IntentService {

	NotificationCompat.Builder builder;
	/**
	 * Reassigned by each show method before use, so no value carries over between messages.
	 */
	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Empty bundles, send errors and server-side deletions are dropped here, and the check
		// below still requires the remaining type to be a plain data message.
		if (!extras.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
				&& !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				User user = DataBaseHelper.getInstance(getApplication()).getUser();
				if (!user.getFacebookId().isEmpty())
				{
					// TelraLin writes "yes" when this preference is unset, so the default is to
					// show notifications, and any stored value other than "yes" silences every
					// push.
					String isShowNotificationEnabled = Utils.readPreferences(getApplicationContext(), "preferenceNotifications", "");

					if (isShowNotificationEnabled.equalsIgnoreCase("yes")) {
						// Post notification of received message.
						String id = extras.getString("id");

						// The id extra selects the message kind and is compared
						// case-insensitively; kinds other than "1" and "2" are ignored without a
						// notification.
						if ("1".equalsIgnoreCase(id)) {
							// challenge received
							String challengeId = extras.getString("challengeid");
							String message = extras.getString("message");
							String challengerFbid = extras.getString("challenger_fbid");
							String challengerName = extras.getString("challenger_name");
							String challengerPicture = extras.getString("challenger_picture");

							// A notification is shown only with a non-empty challenge id, which is
							// later parsed as an int, and a name to use as the title; message and
							// picture may be null.
							if (challengeId != null && !challengeId.isEmpty() && challengerName != null) {
								showChallengeReceivedNotification(challengeId, message, challengerFbid, challengerName,
										challengerPicture);
							}
						} else if ("2".equalsIgnoreCase(id)) {
							// challenge played
							String challengeId = extras.getString("challengeid");
							String message = extras.getString("message");
							String playedUserFbid = extras.getString("played_user_fbid");
							String playedUserName = extras.getString("played_user_name");
							String playedUserPicture = extras.getString("played_user_picture");

							if (challengeId != null && !challengeId.isEmpty() && playedUserName != null) {
								showChallengePlayedNotification(challengeId, message, playedUserFbid, playedUserName,
										playedUserPicture);
							}
						}
					}
				}
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * challengeId must hold a decimal int, since Integer.parseInt turns it into both the
	 * PendingIntent request code and the notification id. A second push for challenge "42"
	 * therefore replaces the first notification and refreshes its intent extras instead of adding
	 * another.
	 */
	private void showChallengeReceivedNotification(String challengeId, String message, String challengerFbid,
			String challengerName, String challengerPicture) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(getApplicationContext(), PlayScreen.class);
		notificationIntent.putExtra("challengeId", challengeId);
		// If a PlayScreen is already in the task, the activities above it are removed and that
		// instance gets the intent through onNewIntent instead of a new copy being created.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(PlayScreen.class);

		// The target intent is added last so Back from it walks through the parent stack added
		// just before.
		stackBuilder.addNextIntent(notificationIntent);

		String url = "https://graph.facebook.com/" + challengerFbid + "/picture?type=large";
		// This blocks on the network, which is permitted because onHandleIntent runs on the
		// IntentService worker thread.
		Bitmap bitmap = Utils.getBitmapFromURL(url);

		// FLAG_UPDATE_CURRENT keeps one PendingIntent per challenge id and replaces its extras
		// when it already exists.
		PendingIntent contentIntent = stackBuilder.getPendingIntent(Integer.parseInt(challengeId),
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setLargeIcon(bitmap)
				.setContentTitle(challengerName)
				.setContentText(getResources().getString(R.string.telralin_challenge_received));

		mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

		// Auto-cancel removes the notification once the user taps it.
		mBuilder.setContentIntent(contentIntent).setAutoCancel(true);
		mNotificationManager.notify(Integer.parseInt(challengeId), mBuilder.build());
	}

	/**
	 * Follows the same steps as showChallengeReceivedNotification, but targets
	 * ChallengeDetailActivity with the played text. Because both use the challenge id as the
	 * notification id, a played notice for a challenge replaces a received one still showing.
	 */
	private void showChallengePlayedNotification(String challengeId, String message, String playedUserFbid,
			String playedUserName, String playedUserPicture) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(getApplicationContext(), ChallengeDetailActivity.class);
		notificationIntent.putExtra("challengeId", challengeId);

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(ChallengeDetailActivity.class);

		stackBuilder.addNextIntent(notificationIntent);

		// Uses the picture of the player who just played the challenge.
		String url = "https://graph.facebook.com/" + playedUserFbid + "/picture?type=large";
		Bitmap bitmap = Utils.getBitmapFromURL(url);

		PendingIntent contentIntent = stackBuilder.getPendingIntent(Integer.parseInt(challengeId),
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setLargeIcon(bitmap)
				.setContentTitle(playedUserName)
				.setContentText(getResources().getString(R.string.telralin_challenge_played));

		mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

		mBuilder.setContentIntent(contentIntent).setAutoCancel(true);
		mNotificationManager.notify(Integer.parseInt(challengeId), mBuilder.build());
	}
}
