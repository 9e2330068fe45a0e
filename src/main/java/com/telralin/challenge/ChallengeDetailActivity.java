/*
 * Shows one challenge's image, its correct answer and the list of users who received it, with the
 * list fetched from the server. onCreate finds the Challenge in the intent or in the local
 * database, wires the views, then starts a PUT request. The request's callback fills
 * challengeUserList, which is the same list object the adapter renders, and then calls
 * notifyDataSetChanged. A server "error" reply with unrecognised details opens
 * DeletedChallengeDialogFragment; its OK callback deletes the local challenge and closes the
 * screen. The spinner is hidden when there is no connection, or as the first step of the request
 * callback.
 */
package com.telralin.challenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenjuly.mylibrary.SpinnerLoader;
import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.utils.AppLicenseManager;
import com.telralin.utils.Commons;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.Utils;
import com.telralin.webservices.AsyncInvokeURLTask;
import com.telralin.webservices.Method;
import com.telralin.webservices.Urls;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeDetailActivity extends FragmentActivity implements View.OnTouchListener,
		DeletedChallengeDialogFragment.OnDeletedChallengeOk {

	ListView challengeDetailsLv;
	ImageView challengeImg;
	TextView correctAnswerTv;
	Button backBtn;
	SpinnerLoader challengeUserProgress;
	ArrayList<ChallengeUser> challengeUserList;
	Challenge challenge;
	ChallengeDetailAdapter challengeDetailAdapter;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Check user session
		Commons.USER_SESSION_DEFAULT = DataBaseHelper.getInstance(this).getUser();
		if(Commons.USER_SESSION_DEFAULT.getFacebookId().isEmpty()){
			finish();
		}		
		setContentView(R.layout.activity_created_challenge_detail);
		// Installs a process-wide handler for uncaught exceptions, built from this activity and
		// SplashActivity.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, SplashActivity.class));
		// Must run before any use of context below, because uInit is what assigns it. The database
		// lookup, the toast and the adapter all take that field.
		uInit();
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.no_preview).showImageOnLoading(R.drawable.no_preview)
				.showImageOnFail(R.drawable.no_preview).cacheInMemory(true).cacheOnDisc(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// The intent carries either the whole serialized Challenge under "challengeobj" or only
		// its id under "challengeId". A bare id is looked up in the local database. With neither,
		// a toast and the return stop setup before any view is filled.
		challenge = (Challenge) getIntent().getSerializableExtra("challengeobj");
		if (challenge == null) {
			String challengeId = (String) getIntent().getSerializableExtra("challengeId");
			if (challengeId != null && !challengeId.isEmpty()) {
				challenge = DataBaseHelper.getInstance(context).getChallenge(challengeId);
			} else {
				Utils.showToast_msg(context, getString(R.string.challenge_not_exist));
				finish();
				return;
			}
		}
		// The adapter keeps this exact list reference, so the request callback appends to it
		// rather than replacing it.
		challengeUserList = new ArrayList<ChallengeUser>();
		challengeDetailAdapter = new ChallengeDetailAdapter(context, challenge, challengeUserList);
		challengeDetailsLv.setAdapter(challengeDetailAdapter);
		challengeDetailsLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		imageLoader.displayImage(challenge.getFilePath(), challengeImg);
		correctAnswerTv.setText(Utils.capitalizeFirstLettersOfWordsInStr(challenge.getCorrectAnswer()));
		// Without a connection no request is made, the list stays empty and the progress spinner
		// is hidden here; otherwise the request callback hides it.
		if (Utils.hasConnection(context)) {
			try {
				getChallengeUsersDetails();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		} else {
			challengeUserProgress.setVisibility(View.GONE);
		}
		//checkAppLicense
		AppLicenseManager licenseMg = new AppLicenseManager(context);
		licenseMg.setOnAppLicenseListener(new AppLicenseManager.OnAppLicenseListener() {
			
			@Override
			public void onAppLicenseCallback(boolean isLicensed) {
			}
		});
		licenseMg.checkAppLicensing();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only DOWN and UP are consumed. Returning true on DOWN is what lets the view receive the
		// later UP, where the back action runs; other actions return false.
		boolean hasAction = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Utils.playSoundButtonTap(context);
			Utils.scaleDownAnimation(context, v);
			hasAction = true;

			break;
		case MotionEvent.ACTION_UP:
			Utils.scaleUpAnimation(context, v);
			hasAction = true;
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;

			default:
				break;
			}

			break;

		}
		return hasAction;
	}

	@Override
	public void onDeletedChallenegOk() {
		// Reached from the deleted-challenge dialog's OK button. It removes the local copy of the
		// challenge and closes the screen, and does nothing when challenge is null.
		if (challenge != null) {
			DataBaseHelper.getInstance(context).deleteChallenge(challenge);
			ChallengeDetailActivity.this.finish();
		}

	}

	/**
	 * Webservice call to get challenge user details
	 * 
	 * @throws Exception
	 */
	private void getChallengeUsersDetails() throws Exception {
		// The request body is a single field, e.g. {"challenge_id":"42"} for a challenge whose id
		// is "42".
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("challenge_id", challenge.getChallengeId());

		} catch (JSONException e1) {

			e1.printStackTrace();
		}
		Log.e(getClass().getSimpleName() + "JSON_challengeDetails", jsonObj.toString());
		String url = Urls.base_url + "getchallengeusers.json";
		// Sends a PUT to the base URL plus "getchallengeusers.json". The listener runs with the
		// response body, or null, once the task finishes.
		AsyncInvokeURLTask backgroundTask = new AsyncInvokeURLTask(url, Method.PUT, jsonObj, new AsyncInvokeURLTask.OnPostExecuteListener() {

			@Override
			public void onPostExecute(String result) {
				// Hidden first so the spinner disappears on every outcome. A null result does
				// nothing more and leaves the list empty.
				challengeUserProgress.setVisibility(View.GONE);
				if (result != null) {
					// Inside the anonymous listener, getClass() is the listener's own class, whose
					// simple name is empty, so the log tag is just "Resp_challengeDetails".
					Log.e(getClass().getSimpleName() + "Resp_challengeDetails", result.toString());

					try {
						JSONObject jsonObj = new JSONObject(result);
						// Branches on "message", ignoring case. "success" parses users, "error"
						// reads "details", and anything else shows the message followed by a
						// generic error toast. A missing key throws JSONException into the catch
						// below.
						String message = jsonObj.getString("message");

						// challenge users fetched successfully
						if (message.equalsIgnoreCase("success")) {

							// Get Users
							JSONArray challengeUserArr = jsonObj.getJSONArray("users");
							if (challengeUserArr != null && challengeUserArr.length() > 0) {

								// Each user object needs all seven keys. getString throws on a
								// missing one, which sends control to the catch, and the catch
								// toasts an error and finishes the activity.
								for (int i = 0; i < challengeUserArr.length(); i++) {
									JSONObject challengeUserObj = challengeUserArr.getJSONObject(i);
									String userFbId = challengeUserObj.getString("fbid");
									String userName = challengeUserObj.getString("name");
									String userPic = challengeUserObj.getString("picture");
									String userScore = challengeUserObj.getString("score");
									String guessTime = challengeUserObj.getString("guesstime");
									String accepted = challengeUserObj.getString("accepted");
									String isHelpUsed = challengeUserObj.getString("isHelpUsed");
									// The challenge id is taken from the challenge on screen, not
									// from the user's JSON object.
									ChallengeUser user = new ChallengeUser(challenge.getChallengeId(), userFbId, userName, userPic, userScore, guessTime, accepted,
											isHelpUsed);
									challengeUserList.add(user);

								}

								// Notify the adapter
								challengeDetailAdapter.notifyDataSetChanged();

							}
						} else if (message.equalsIgnoreCase("error")) {
							// Get Error details
							String details = jsonObj.getString("details");
							// Only the details text "no record found." (ignoring case) counts as
							// an empty result. Any other details text opens the dialog, asking the
							// user to confirm that the challenge is gone.
							if (details.equalsIgnoreCase("no record found.")) {
								Utils.showToast_msg(context, "No record found");
							} else {
								DeletedChallengeDialogFragment deletedChallengeDialogFragment = DeletedChallengeDialogFragment.newInstance();
								if (deletedChallengeDialogFragment != null && !deletedChallengeDialogFragment.isAdded()) {
									FragmentTransaction ftDeletedChallenge = getSupportFragmentManager().beginTransaction();
									deletedChallengeDialogFragment.show(ftDeletedChallenge, "DeletedChallengeDialog");
									// Registering this activity is what routes the dialog's OK to
									// onDeletedChallenegOk.
									deletedChallengeDialogFragment.setOnDeletedChallengeOkListener(ChallengeDetailActivity.this);
								}
							}

						} else {
							Utils.showToast_msg(context, message);
							Utils.showToast_msg(context, context.getString(R.string.error_occured));
						}

					} catch (JSONException e) {

						// Malformed JSON, or a missing key anywhere in the reply, shows the
						// generic error and closes the screen.
						e.printStackTrace();
						Utils.showToast_msg(context, getString(R.string.error_occured));
						ChallengeDetailActivity.this.finish();

					}

				}
			}
		});
		backgroundTask.execute();

	}

	private void uInit() {
		// Assigned first because the setFont calls below, and onCreate afterwards, read it.
		context = this;
		challengeDetailsLv = (ListView) findViewById(R.id.list_challenge_details_user);
		challengeImg = (ImageView) findViewById(R.id.img_challenge);
		correctAnswerTv = (TextView) findViewById(R.id.tv_correct_answer);
		backBtn = (Button) findViewById(R.id.btn_back);
		challengeUserProgress = (SpinnerLoader) findViewById(R.id.progress_challenge_user_details);
		Utils.setFont(context, correctAnswerTv);
		Utils.setFont(context, backBtn);
		backBtn.setOnTouchListener(this);
		// The system click sound is off because onTouch plays its own tap sound.
		backBtn.setSoundEffectsEnabled(false);
	}

}
