/*
 * Settings screen where the player toggles sound, music and notifications, invites Facebook
 * friends, and logs out of Facebook. All view setup waits for the license-check callback, which
 * binds the views, shows the Facebook rows to match the login state, and loads the saved toggles.
 * Each toggle is stored as a "yes" or "no" string under its own preference key, and the music
 * toggle also starts or pauses background music at once. Logging out first goes through a
 * confirmation dialog fragment, which calls back here to clear the Facebook login, the game
 * progress and the session user.
 */
package com.telralin.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.flurry.android.FlurryAgent;
import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.sqlite.User;
import com.telralin.utils.AppLicenseManager;
import com.telralin.utils.Commons;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.Utils;

public class SettingScreen extends FragmentActivity implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener, OnResetGameAndLogoutListener {
	Context context;
	TextView fbInviteFriendsLbl, fbLogoutLbl, soundLbl, musicLbl,
			notificationsLbl;
	private CallbackManager callbackManager;
	RelativeLayout fbInviteFriendsBtn, fbLogoutBtn;
	Button okBtn;
	EFStrokeTextView settingsLbl;
	LinearLayout settingsPreference;
	CheckBox soundCb, musicCb, notificationsCb;
	/**
	 * Stays false while setInitialPreferences checks the boxes from storage, so those programmatic
	 * changes play no tap sound. They still reach the setters and save their values.
	 */
	boolean isInitialPreferencesSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Initialises the Facebook SDK before the layout is inflated and before any login or
		// invite call is made.
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.activity_settingscreen);

		AppLicenseManager appLicenseManager = new AppLicenseManager(context);
		// Every view field stays null until this callback runs, so the view setup, the Facebook
		// row visibility and the preference loading all happen inside it, in that order.
		appLicenseManager
				.setOnAppLicenseListener(new AppLicenseManager.OnAppLicenseListener() {
					@Override
					public void onAppLicenseCallback(boolean isAppLicensed) {
						// Uncaught exceptions from here on go to MyExceptionHandler, which is
						// given SplashActivity as its target class.
						Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(
								context, SplashActivity.class));
						uIint();
						updateFbUI();
						setInitialPreferences();
						isInitialPreferencesSet = true;
					}
				});
		appLicenseManager.checkAppLicensing();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN and ACTION_UP are consumed. Any other action, such as a move, returns
		// false.
		boolean consumed = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			consumed = true;
			// A release undoes the press-time scale-down and then runs the action for whichever
			// view was touched.
			Utils.scaleUpAnimation(context, v);
			switch (v.getId()) {
			case R.id.btn_Ok:
				finish();
				break;
			case R.id.btn_fblogout:
				// Logout is not done here. The dialog calls onRestGameAndLogout through the
				// listener set on the next line, and that call runs logoutFb.
				ResetGameProgressDialogFragment resetGameProgressDialogFragment = ResetGameProgressDialogFragment
						.newInstance();
				resetGameProgressDialogFragment
						.setOnResetGameAndLogoutListener(this);
				if (resetGameProgressDialogFragment != null
						&& !resetGameProgressDialogFragment.isAdded()) {
					FragmentTransaction ftResetGameProgress = getSupportFragmentManager()
							.beginTransaction();
					resetGameProgressDialogFragment.show(ftResetGameProgress,
							"ResetGameProgressAndLogoutDialog");
				}
				break;
			case R.id.btn_fbInvite_Friends:

				// The invite dialog is opened only when a connection is reported. Otherwise the
				// user sees a no-internet toast.
				if (Utils.hasConnection(context)) {
					openDialogInvite();
				} else {

					Utils.showToast_msg(context,
							getString(R.string.no_internet));

				}
				break;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			// A press plays the game's own tap sound. The click sounds of these views are switched
			// off in uIint so the sound is not doubled.
			Utils.playSoundButtonTap(context);
			consumed = true;
			Utils.scaleDownAnimation(context, v);
			break;
		}
		return consumed;
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
		// Sounds only for changes made by the user. The setter below runs in every case, including
		// during initial loading.
		if (isInitialPreferencesSet)
			Utils.playSoundButtonTap(context);
		switch (cb.getId()) {
		case R.id.cb_sound:
			setSound(isChecked);
			break;
		case R.id.cb_music:
			setMusic(isChecked);
			break;
		case R.id.cb_notifications:
			setNotifications(isChecked);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results to the Facebook callback manager, which openDialogInvite
		// creates, so the invite dialog's result reaches its registered callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRestGameAndLogout() {
		logoutFb();
	}

	private void logoutFb() {
		// The Facebook session is ended first, then local game progress is wiped through the
		// database helper.
		LoginManager.getInstance().logOut();

		DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context);
		dataBaseHelper.resetGameProgress();

		// set default settings
		Utils.savePreferences(context,
				"is save user at server request already called", "no");
		Utils.savePreferences(context, "isPushNotificationEnabled", "false");

		// The shared default session user is changed in place: it is marked offline and its
		// Facebook id and name are blanked. It is then saved with updateUser and stored back into
		// Commons.
		User user = Commons.USER_SESSION_DEFAULT;
		user.setIsUserOnline("false");
		user.setFacebookId("");
		user.setUserName("");
		dataBaseHelper.updateUser(user);
		Commons.USER_SESSION_DEFAULT = user;
		// Logging out should hide the logout and invite rows when Utils.isLoggedIn now returns
		// false.
		updateFbUI();

		// show toast
		Utils.showToast_msg(context,
				getString(R.string.facebook_logout_successful));
	}

	public void openDialogInvite() {
		String AppURl = "https://invite.example/app";
		String previewImageUrl = "http://game.example/img/app_icon.png";
		// A new callback manager is made on every invite, replacing the previous one that
		// onActivityResult forwards to.
		callbackManager = CallbackManager.Factory.create();
		// When the platform cannot show the invite dialog, the method returns without any message
		// to the user.
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl(AppURl)
					.setPreviewImageUrl(previewImageUrl).build();

			AppInviteDialog appInviteDialog = new AppInviteDialog(this);

			appInviteDialog.registerCallback(callbackManager,
					new FacebookCallback<AppInviteDialog.Result>() {
						@Override
						public void onSuccess(AppInviteDialog.Result result) {
							// Only a successful invite is logged to Flurry and shown as a toast. A
							// cancel does nothing, and an error is only written to the debug log.
							FlurryAgent.logEvent("Friends Invited");
							Log.d("Invitation", "Invitation Sent Successfully");
							Utils.showToast_msg(context,
									getString(R.string.invite_sent));
						}

						@Override
						public void onCancel() {
							// Do Nothing
						}

						@Override
						public void onError(FacebookException exception) {
							Log.d("Invitation", "Error Occured");

						}
					});

			appInviteDialog.show(content);
		}

	}

	/**
	 * Both Facebook rows are shown or hidden together, depending only on Utils.isLoggedIn.
	 */
	public void updateFbUI() {
		if (Utils.isLoggedIn()) {
			fbLogoutBtn.setVisibility(View.VISIBLE);
			fbInviteFriendsBtn.setVisibility(View.VISIBLE);
		} else {
			fbLogoutBtn.setVisibility(View.GONE);
			fbInviteFriendsBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Any stored value other than "no" (case-insensitive) counts as on. A key that was never saved
	 * reads as "", so it also ticks the box. When this changes a box's state, onCheckedChanged
	 * fires and writes "yes" back.
	 */
	private void setInitialPreferences() {
		String sound = Utils.readPreferences(context, "preferenceSound", "");
		String music = Utils.readPreferences(context, "preferenceMusic", "");
		String notifications = Utils.readPreferences(context,
				"preferenceNotifications", "");
		if (sound.equalsIgnoreCase("no")) {
			soundCb.setChecked(false);
		} else {
			soundCb.setChecked(true);
		}
		if (music.equalsIgnoreCase("no")) {
			musicCb.setChecked(false);
		} else {
			musicCb.setChecked(true);
		}
		if (notifications.equalsIgnoreCase("no")) {
			notificationsCb.setChecked(false);
		} else {
			notificationsCb.setChecked(true);
		}
	}

	private void setSound(boolean isChecked) {
		if (isChecked) {
			Utils.savePreferences(context, "preferenceSound", "yes");
		} else {
			Utils.savePreferences(context, "preferenceSound", "no");
		}

	}

	/**
	 * Besides saving the choice, this starts or pauses background music immediately, including
	 * when called from initial loading.
	 */
	private void setMusic(boolean isChecked) {
		if (isChecked) {
			Utils.savePreferences(context, "preferenceMusic", "yes");
			Utils.playBackgroundMusic(context);
		} else {
			Utils.savePreferences(context, "preferenceMusic", "no");
			Utils.pauseBackgroundMusic(context);
		}

	}

	private void setNotifications(boolean isChecked) {
		if (isChecked) {
			Utils.savePreferences(context, "preferenceNotifications", "yes");
		} else {
			Utils.savePreferences(context, "preferenceNotifications", "no");
		}

	}

	private void uIint() {
		soundLbl = (TextView) findViewById(R.id.lbl_sound);
		musicLbl = (TextView) findViewById(R.id.lbl_music);
		notificationsLbl = (TextView) findViewById(R.id.lbl_notifications);
		fbInviteFriendsLbl = (TextView) findViewById(R.id.txt_fbInvite_Friends);
		fbLogoutLbl = (TextView) findViewById(R.id.txt_fblogout);
		settingsLbl = (EFStrokeTextView) findViewById(R.id.lbl_settings);

		okBtn = (Button) findViewById(R.id.btn_Ok);
		settingsPreference = (LinearLayout) findViewById(R.id.layout_settings_preferences);
		fbInviteFriendsBtn = (RelativeLayout) findViewById(R.id.btn_fbInvite_Friends);
		fbLogoutBtn = (RelativeLayout) findViewById(R.id.btn_fblogout);

		soundCb = (CheckBox)findViewById(R.id.cb_sound);
		musicCb = (CheckBox)findViewById(R.id.cb_music);
		notificationsCb = (CheckBox)findViewById(R.id.cb_notifications);

		// Forces the preferences container visible, whatever its state in the layout.
		settingsPreference.setVisibility(View.VISIBLE);
		settingsLbl.setStrokeWidth(2);
		settingsLbl.setStrokeColor(context.getResources().getColor(
				R.color.txt_stroke_menu_title));

		Utils.setFont(context, fbInviteFriendsLbl);
		Utils.setFont(context, fbLogoutLbl);
		Utils.setFont(context, soundLbl);
		Utils.setFont(context, musicLbl);
		Utils.setFont(context, notificationsLbl);
		Utils.setFont(context, okBtn);
		Utils.setForteFont(context, settingsLbl);

		// The buttons use touch listeners rather than click listeners, so onTouch drives both the
		// press animation and the action.
		okBtn.setOnTouchListener(this);
		fbLogoutBtn.setOnTouchListener(this);
		fbInviteFriendsBtn.setOnTouchListener(this);

		// These listeners are attached before setInitialPreferences runs, which is why the
		// isInitialPreferencesSet flag exists.
		soundCb.setOnCheckedChangeListener(this);
		musicCb.setOnCheckedChangeListener(this);
		notificationsCb.setOnCheckedChangeListener(this);

		// System click sounds are turned off because onTouch and onCheckedChanged play their own
		// tap sound.
		okBtn.setSoundEffectsEnabled(false);
		fbLogoutBtn.setSoundEffectsEnabled(false);
		fbInviteFriendsBtn.setSoundEffectsEnabled(false);

		soundCb.setSoundEffectsEnabled(false);
		musicCb.setSoundEffectsEnabled(false);
		notificationsCb.setSoundEffectsEnabled(false);

	}
}
