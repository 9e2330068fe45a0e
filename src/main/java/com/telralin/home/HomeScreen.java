/*
 * Runs the home screen: it shows the stored categories in a fragment, the player's lives, Facebook
 * login and buttons for the shop, settings and challenges. onCreate must call uIint after
 * setContentView, because that method assigns context and every view field the rest of the class
 * reads. Categories come from the local database. When the database has none, a spinner and a
 * failure dialog appear, and the dialog's retry runs onRetryLoadCategories, then
 * LoadCategoriesInfo, then onCategoriesDownloaded, and then the database is read again. A login
 * result comes back through onActivityResult to onSuccess, which fetches the profile and saves the
 * user at the server. The isSaveUserProcessInProgress flag keeps that save to one per login.
 */
package com.telralin.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenjuly.mylibrary.SpinnerLoader;
import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.challenge.ChallengeActivity;
import com.telralin.play.CategoriesFailureDialogFragment;
import com.telralin.play.OnRetryLoadCategoriesListener;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.utils.AppLicenseManager;
import com.telralin.utils.Commons;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unused", "deprecation" })
public class HomeScreen extends FragmentActivity implements
		View.OnTouchListener, View.OnClickListener,OnRetryLoadCategoriesListener,ILoadCategoriesDetail,
		FacebookCallback<LoginResult> {

	// Action the lives receiver listens for; a sender puts the count in the int extra "lives".
	public static final String RECEIVE_LIVES_UPDATE = "com.telralin.home.RECEIVE_LIVES_UPDATE";
	Context context;
	DisplayImageOptions displayImageOptions;
	DataBaseHelper dbHelper;
	public ImageButton arrowBtn;
	ImageButton shopBtn, facebookBtn;
	Button settingBtn, challengeBtn;
	TextView livesTv;
	ProgressBar livesProgress;
	ImageLoader imageLoader;
	EFStrokeTextView chooseCategoryLbl;
	ImageView fbUserImg;
	PushNotificationsHelper pushNotificationsHelper;
	CategoriesFailureDialogFragment hdfCategoriesFailure;
	SpinnerLoader progressDownload;

	CallbackManager callbackManager;
	// Read permissions asked for when the login button is tapped while logged out.
	List<String> permissionNeeds = Arrays.asList("public_profile",
			"user_photos", "email", "user_friends");

	// Set by the first completed profile fetch so the user is saved only once; cleared whenever
	// the screen finds the user logged out, so that a new login saves again.
	boolean isSaveUserProcessInProgress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uncaught exceptions on any thread go to MyExceptionHandler, which is given this activity
		// and SplashActivity.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this,
				SplashActivity.class));
		// The SDK is initialised before the CallbackManager is created and before LoginManager
		// gets the callback below.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		dbHelper = DataBaseHelper.getInstance(getApplication());
		// The user read from the database is kept in Commons.USER_SESSION_DEFAULT; onResume and
		// the challenge button read it from there.
		Commons.USER_SESSION_DEFAULT = dbHelper.getUser();
		setContentView(R.layout.activity_homescreen);
		// Must run before the connectivity check below, because it assigns the context field that
		// the check uses.
		uIint();
		Log.i(getClass().getSimpleName(), "ActivityCalls: HomeScreen");
		if (!Utils.hasConnection(context)) {
			Utils.showToast_msg(context,
					context.getString(R.string.internet_connection_lost));
		}
		// Login results reach onSuccess, onCancel or onError only because onActivityResult passes
		// them on to callbackManager.
		LoginManager.getInstance().registerCallback(callbackManager, this);
		imageLoader = ImageLoader.getInstance();
		// The no_preview drawable is shown while an image loads, for an empty URL and on failure;
		// images are cached in memory and on disk, and RGB_565 uses 2 bytes per pixel.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.no_preview)
				.showImageOnLoading(R.drawable.no_preview)
				.showImageOnFail(R.drawable.no_preview).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		if (Utils.isLoggedIn()) {
			facebookBtn.setVisibility(View.INVISIBLE);
			fbUserImg.setVisibility(View.VISIBLE);
			if (dbHelper != null) {
				String userId = dbHelper.getUser().getFacebookId();
				String userName = dbHelper.getUser().getUserName();

				// Small profile picture of the Facebook id stored in the database.
				String pictureUrl = "https://graph.facebook.com/" + userId
						+ "/picture?type=small";
				imageLoader.displayImage(pictureUrl, fbUserImg);
				if (Utils.hasConnection(context)) {
					new UpdateUserFriendsAtServer(
							context, userId, userName);
				}
			}
		} else {
			// A login started from this screen can then save the user again.
			isSaveUserProcessInProgress = false;	
			facebookBtn.setVisibility(View.VISIBLE);
			fbUserImg.setVisibility(View.INVISIBLE);
		}
		// Runs after uIint because it uses progressDownload and hdfCategoriesFailure.
		loadCategoriesFromDatabase();
		// Started here and stopped in onDestroy; while it runs, its lives updates arrive as
		// RECEIVE_LIVES_UPDATE broadcasts.
		startService(new Intent(this, AutomaticLivesLoaderService.class));
		
		AppLicenseManager appLicenseManager = new AppLicenseManager(context);
		appLicenseManager.setOnAppLicenseListener(new AppLicenseManager.OnAppLicenseListener() {
			
			@Override
			public void onAppLicenseCallback(boolean isAppLicensed) {
				
			}
		});
		appLicenseManager.checkAppLicensing();
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		getFbProfileInfo();
	}

	@Override
	public void onCancel() {
		
	}

	@Override
	public void onError(FacebookException e) {
		
	}

	// Asks the Graph API for the current token's id, name and email without blocking; the callback
	// shows the picture and starts the server save.
	private void getFbProfileInfo() {
		GraphRequest request = GraphRequest.newMeRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {

					@Override
					public void onCompleted(JSONObject object,
							GraphResponse response) {
						try {
							// A failed request (no network, expired token) has no JSON; nothing is
							// saved then.
							if (response.getJSONObject() == null) {
								return;
							}
							// getString throws JSONException when id or name is missing; the catch
							// below then skips the save.
							String id=response.getJSONObject().getString("id");
							String name=response.getJSONObject().getString("name");
							// Only the first completed fetch gets past the flag; later callbacks
							// change nothing until the flag is cleared.
							if (response != null && !isSaveUserProcessInProgress) {
								isSaveUserProcessInProgress = true;
								Log.i(getClass().getSimpleName(),
										"LoggedInUsername:"
												+ name);
								//Update Profile Pic
								facebookBtn.setVisibility(View.INVISIBLE);
								fbUserImg.setVisibility(View.VISIBLE);
								String pictureUrl = "https://graph.facebook.com/" + id
										+ "/picture?type=small";
								imageLoader.displayImage(pictureUrl, fbUserImg);
								//Save user at server
								pushNotificationsHelper = new PushNotificationsHelper(context);		
								// The helper is kept in a field so that onResume can call
								// checkPlayServices on it.
								new SaveUserAtServer(
										context, response, pushNotificationsHelper);								
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id, name, email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	@Override
	protected void onStart() {
		super.onStart();
		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(RECEIVE_LIVES_UPDATE);
		// Updates arrive only between onStart and onStop.
		bManager.registerReceiver(livesUpdateReceiver, intentFilter);
	}
	
	private BroadcastReceiver livesUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(RECEIVE_LIVES_UPDATE)){
				// A missing extra counts as 0 lives.
				int lives = intent.getIntExtra("lives", 0);
				livesTv.setText(String.valueOf(lives));
				// Five lives fill the bar. For example, 3 lives gives 3 * 100 / 5 = 60; integer
				// division keeps every value a multiple of 20.
				if (lives >= 5) {
					livesProgress.setProgress(100);
				} else {
					int perc = lives * 100 / 5;
					livesProgress.setProgress(perc);
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		
		if (Commons.USER_SESSION_DEFAULT != null) {
			// The session stores lives as a String; parseInt throws NumberFormatException if it is
			// not a number.
			livesTv.setText(Commons.USER_SESSION_DEFAULT.getLives());
			int currentLives = Integer.parseInt(Commons.USER_SESSION_DEFAULT
					.getLives());
			if (currentLives >= 5) {
				livesProgress.setProgress(100);
			} else {
				int perc = currentLives * 100 / 5;
				livesProgress.setProgress(perc);
			}
		}	
		// The login UI is set again on every resume, and a logged-out state also clears the save
		// flag.
		if (Utils.isLoggedIn()) {
			facebookBtn.setVisibility(View.INVISIBLE);
			fbUserImg.setVisibility(View.VISIBLE);
		} else {
			facebookBtn.setVisibility(View.VISIBLE);
			fbUserImg.setVisibility(View.INVISIBLE);			
			isSaveUserProcessInProgress = false;
		}
		
		// Non-null only after a profile save has started in this activity.
		if(pushNotificationsHelper!= null){
			pushNotificationsHelper.checkPlayServices();
		}
	}
	


	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The lives service runs until the activity is destroyed, not merely paused.
		stopService(new Intent(this, AutomaticLivesLoaderService.class));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Registered again in onStart; onResume shows the lives the service stored meanwhile.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(livesUpdateReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the login result never reaches onSuccess.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fblogin:
			if (!Utils.hasConnection(context)) {
				Utils.showToast_msg(context,
						context.getString(R.string.no_internet));
			} else {
				// A login result comes back through onActivityResult; when already logged in, the
				// stored picture is shown.
				if (!Utils.isLoggedIn()) {
					LoginManager.getInstance().logInWithReadPermissions(this,
							permissionNeeds);
				} else {
					facebookBtn.setVisibility(View.INVISIBLE);
					fbUserImg.setVisibility(View.VISIBLE);
					if (dbHelper != null) {
						String userId = dbHelper.getUser().getFacebookId();
						String pictureUrl = "https://graph.facebook.com/"
								+ userId + "/picture?type=small";
						imageLoader.displayImage(pictureUrl, fbUserImg);
					}
				}
			}
			break;		
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean retVal = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The tap sound is played here, which is why uIint turns off the system click sounds.
			Utils.playSoundButtonTap(context);
			Utils.scaleDownAnimation(context, v);
			retVal = true;
			break;
		case MotionEvent.ACTION_UP:
			Utils.scaleUpAnimation(context, v);

			switch (v.getId()) {
			
			case R.id.btn_shop:
				Intent shop = new Intent(this, ShopScreen.class);
				startActivity(shop);
				break;
			case R.id.btn_settings:
				Intent setting = new Intent(this, SettingScreen.class);
				startActivity(setting);
				break;
			case R.id.btn_challenge:
				if (!Utils.hasConnection(context)) {
					Utils.showToast_msg(context,
							context.getString(R.string.no_internet));
				}else if(Commons.USER_SESSION_DEFAULT.getFacebookId().isEmpty()){
					Utils.showToast_msg(context,getString(R.string.user_not_loggedin));
				}else {
					Intent challengeActivity = new Intent(this,ChallengeActivity.class);
					startActivity(challengeActivity);
				}
				
				break;

			case R.id.btn_fblogin:
				if (!Utils.hasConnection(context)) {
					Utils.showToast_msg(context,
							context.getString(R.string.no_internet));
				}
				break;
			default:
				break;
			}
			retVal = true;
			break;
		}
		return retVal;
	}
	
	@Override
	public void onRetryLoadCategories() {
		// Connectivity is checked first because the LoadCategoriesInfo constructor starts the
		// request itself. A missing connection it finds reaches its listener from the main thread's
		// queue, after the listener is set on the next line. The server reply comes later, through
		// the async task.
		if (Utils.hasConnection(context)) {
			LoadCategoriesInfo setupGameState = new LoadCategoriesInfo(context);
			setupGameState.setOnCategoriesDownloadListener(this);
		} else {
			// Without a connection the database is read again at once, which shows the spinner and
			// dialog again if it is still empty.
			onCategoriesDownloaded(false);
		}
	}
	
	@Override
	public void onCategoriesDownloaded(boolean isSuccess) {
		// isSuccess is not checked; the database is read either way, so whatever was stored is
		// shown.
		loadCategoriesFromDatabase();
	}
	// Hides the spinner, then reads every category. A non-empty list adds one CategoryFragment. An
	// empty or null list shows the spinner and the failure dialog.
	private void loadCategoriesFromDatabase() {
		if(progressDownload.isShown()){
			progressDownload.setVisibility(View.GONE);
		}
		ArrayList<Category> categoriesList = dbHelper.getAllCategories();
		if (categoriesList != null && categoriesList.size() > 0) {
			CategoryFragment categoryFragment = CategoryFragment
					.newInstance(categoriesList);

			if (categoryFragment != null) {
				FragmentManager fsm = getSupportFragmentManager();
				// A screen rebuilt from saved state has its category list back already.
				if (fsm.findFragmentById(R.id.fragment_container_categories) != null) {
					return;
				}
				@SuppressWarnings("deprecation")
				FragmentTransaction transaction = fsm.beginTransaction().setCustomAnimations(
						R.anim.fragment_slide_in_right,
						R.anim.fragment_slide_out_left);
				transaction.add(R.id.fragment_container_categories,
						categoryFragment);
				transaction.commit();
			} else {
				Log.e(getClass().getSimpleName(), "Error in creating fragment");
			}
		} else {
			progressDownload.setVisibility(View.VISIBLE);
			// The isAdded check keeps a second reload from showing the same dialog twice while it
			// is up.
			if (hdfCategoriesFailure != null
					&& !hdfCategoriesFailure.isAdded()) {
				// Display the dialog fragment
				FragmentTransaction ftCatFailure = getSupportFragmentManager()
						.beginTransaction();
				hdfCategoriesFailure.show(ftCatFailure, "CatFailureDialog");
			}
		}
	}

	private void uIint() {
		// Assigned first; the code below and the rest of the class use context.
		context = this;

		shopBtn = (ImageButton) findViewById(R.id.btn_shop);
		settingBtn = (Button) findViewById(R.id.btn_settings);
		challengeBtn = (Button) findViewById(R.id.btn_challenge);
		arrowBtn = (ImageButton) findViewById(R.id.btn_back_arrow);
		livesTv = (TextView) findViewById(R.id.tv_lives);
		livesProgress = (ProgressBar) findViewById(R.id.progress_lives);
		chooseCategoryLbl = (EFStrokeTextView) findViewById(R.id.lbl_choose_categories);
		facebookBtn = (ImageButton) findViewById(R.id.btn_fblogin);
		fbUserImg = (ImageView) findViewById(R.id.img_fbuser);
		progressDownload = (SpinnerLoader) findViewById(R.id.progress_categories_download);
		 // A single dialog instance serves every failure during the activity's lifetime.
		 hdfCategoriesFailure = CategoriesFailureDialogFragment.newInstance();

		 chooseCategoryLbl.setStrokeWidth(2);
		 chooseCategoryLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));

		// Setting font
		Utils.setFont(context, settingBtn);
		Utils.setFont(context, challengeBtn);
		Utils.setFont(context, livesTv);
		Utils.setForteFont(context, chooseCategoryLbl);

		// The dialog's retry calls onRetryLoadCategories on this activity.
		hdfCategoriesFailure.setOnRetryLoadCategories(this);
		facebookBtn.setOnClickListener(this);
		// These buttons react through onTouch, which plays its own tap sound, so system sound
		// effects are disabled for them.
		shopBtn.setOnTouchListener(this);
		settingBtn.setOnTouchListener(this);
		challengeBtn.setOnTouchListener(this);
		shopBtn.setSoundEffectsEnabled(false);
		settingBtn.setSoundEffectsEnabled(false);
		facebookBtn.setSoundEffectsEnabled(false);
		challengeBtn.setSoundEffectsEnabled(false);
		arrowBtn.setSoundEffectsEnabled(false);

	}

	
}
