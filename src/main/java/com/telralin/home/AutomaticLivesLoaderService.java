package com.telralin.home;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.telralin.sqlite.DataBaseHelper;
import com.telralin.sqlite.User;
import com.telralin.utils.Commons;
import com.telralin.utils.Utils;

import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Once a second, adds one life for each full 5 minute cycle since the time tracked in prefs, up to
 * 5 lives. The new count is broadcast locally.
 */
public class AutomaticLivesLoaderService extends Service {

	private Timer mTimer = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		if (this.mTimer != null) {
			this.mTimer.cancel();
		} else {
			this.mTimer = new Timer();
		}
		// Starts at once and repeats every 1000 ms on the Timer's own thread, so the task body
		// never runs on the UI thread.
		this.mTimer.scheduleAtFixedRate(new AutomaticLivesLoaderTask(), 0, 1000);
	}

	@Override
	public void onDestroy() {
		this.mTimer.cancel();
		super.onDestroy();
	}

	/**
	 * on first load save current time in prefs and then track time to load
	 * lives automatically
	 */
	public void saveCurrentTimeInPrefs() {
		String currentDateandTime = Utils.getCurrentDateTime();
		// save time in prefs
		Utils.savePreferences(getApplicationContext(),
				"timetracktoloadautomaticlives", currentDateandTime);
	}

	/**
	 * Advance the tracked time saved in prefs by the whole 5 min cycles that
	 * have passed, so that the leftover minutes count towards the next life.
	 * 
	 * For Ex: Last time saved in prefs for lives calculation is 08:50:01 and
	 * now it is 09:02:01, i.e. +12 min from last saved time. Two 5 min cycles
	 * are over, so the saved time becomes 09:00:01 and tracking for the next
	 * life continues from there.
	 * 
	 * 
	 * @param difference
	 * @throws ParseException
	 */
	public void calculateCurrentTimeSaveInPrefs(int difference) throws ParseException {
		// Integer division drops the partial cycle. 12 minutes becomes 10, so the leftover 2
		// minutes still count toward the next life.
		difference = difference / 5;
		difference = difference * 5;
		// increased value becomes last time that we have to save
		String lastSavedDateTime = Utils.readPreferences(getApplicationContext(),
				"timetracktoloadautomaticlives", "");
		String currentDateandTime = Utils.increaseTime(lastSavedDateTime,
				difference);
		// save new value in preference so that it can be tracked for decreasing
		// in next 5 min cycle.
		Utils.savePreferences(getApplicationContext(),
				"timetracktoloadautomaticlives", currentDateandTime);
	}

	class AutomaticLivesLoaderTask extends TimerTask {
		public void run() {

			DataBaseHelper dbHelper;
			User user = DataBaseHelper.getInstance(
					AutomaticLivesLoaderService.this.getApplicationContext())
					.getUser();

			if (user != null) {
				String livesStr = user.getLives();
				if ((livesStr != null && !livesStr.isEmpty() && Integer
						.parseInt(livesStr) < 5)) {
					int lives = Integer.parseInt(user.getLives());
					String lastDateTime = Utils.readPreferences(
							getApplicationContext(),
							"timetracktoloadautomaticlives", "");
					// An empty value means no time is tracked yet, so tracking starts from now.
					if (!lastDateTime.isEmpty()) {
						try {
							// Milliseconds until the next life. For example, 3 minutes elapsed
							// gives 300000 - 180000 = 120000.
							Commons.TIME_LEFT_AUTOMATIC_LIVES = Utils
									.convertMinsToMilliSecs(5)
									- Utils.getDateTimeDiffrenceInMilliSecs(lastDateTime);
							int differenceInMins = Utils
									.getDateTimeDiffrenceInMins(lastDateTime);
							if (differenceInMins >= 5) {
								// count of lives for each 5 min cycle passed
								// since last saved time
								int noOfLivesToAssign = differenceInMins / 5;
								dbHelper = DataBaseHelper
										.getInstance(AutomaticLivesLoaderService.this.getApplicationContext());
								if (lives < 5) {
									lives = lives + noOfLivesToAssign;
									// Capped at 5, so 3 lives plus 4 cycles gives 5, not 7. All
									// elapsed cycles are still consumed by the pref update below.
									if (lives > 5) {
										lives = 5;
									}
								}
								user.setLives(String.valueOf(lives));
								dbHelper.updateUserLife(user);
								Commons.USER_SESSION_DEFAULT = user;
								// Moving the tracked time forward keeps the next tick from
								// granting the same cycles again.
								calculateCurrentTimeSaveInPrefs(differenceInMins);

								Intent intent = new Intent(
										HomeScreen.RECEIVE_LIVES_UPDATE);
								intent.putExtra("lives", lives);
								LocalBroadcastManager
										.getInstance(
												AutomaticLivesLoaderService.this.getApplicationContext())
										.sendBroadcast(intent);

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						saveCurrentTimeInPrefs();
					}
				} else {
					// At 5 lives, or with no lives value, the tracked time keeps moving to now.
					// The first lost life then waits a full 5 minute cycle.
					saveCurrentTimeInPrefs();
				}

			}
		}
	}

}
