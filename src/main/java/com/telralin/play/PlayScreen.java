/*
 * Runs one round of a picture-guessing game, where the player picks one of four radio-button
 * answers for a picture shown through a grid of blocks. The picture comes either from a category
 * stored in the local database or from a challenge that is passed in the intent or fetched from
 * the server by id. onCreate picks the mode from the intent extras, then builds a
 * PictureGridHanlder and a GamePlayController and has LoadImagesForCategory fetch an image. The
 * image comes back through onCategoryPictureLoaded, which fills the options and starts play. The
 * controller then reports through callbacks such as onPlayNext, onReplay and onEndGamePlay, while
 * hint callbacks spend coins from the shared Commons.USER_SESSION_DEFAULT user. A full-screen ad
 * may be shown between answers, and the answer check then waits until the ad is dismissed or the
 * screen resumes.
 */
package com.telralin.play;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.challenge.Challenge;
import com.telralin.challenge.ChallengeDetailActivity;
import com.telralin.home.Category;
import com.telralin.home.ShopScreen;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.sqlite.User;
import com.telralin.utils.AppLicenseManager;
import com.telralin.utils.Commons;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.FileUtils;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.ProgressWheel;
import com.telralin.utils.Utils;
import com.telralin.webservices.HttpRequest;
import com.telralin.webservices.Urls;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.fullscreen.RevMobFullscreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listeners for the controller, hints dialog, image loader, category-completed
 * dialog and ad SDK, so every one of those flows calls back into this activity.
 */
public class PlayScreen extends FragmentActivity implements
		Animation.AnimationListener, View.OnTouchListener,
		RadioGroup.OnCheckedChangeListener, OnPlayResultListener,
		OnHintListener, OnChallengePictureDownloadListener,
		OnCategoryPictureLoadListener, OnCategoryCompleteListener,
		RevMobAdsListener {

	LinearLayout wrapperLayout;
	RelativeLayout pictureContainerLayout;
	RelativeLayout playViewInnerLayout;
	RelativeLayout timerLayout;
	RelativeLayout progressCategoryImg;
	RelativeLayout progressChallengeImg;
	RelativeLayout bugAnimationLayout;

	ImageView pictureToGuessImg;
	ImageView timeBarDotsImg;
	GridLayout gridLayout;

	Button coinsBtn;
	TextView livesTv;
	TextView timeTv;
	TextView loadingNextPicLbl;
	TextView loadingChallengePicLbl;
	EFStrokeTextView guessPicLbl;
	ProgressWheel timerProgress;
	ProgressBar livesProgress;

	SeekBar remainingProgressSeekBar;
	RadioGroup radioGroup;
	RadioButton option1;
	RadioButton option2;
	RadioButton option3;
	RadioButton option4;

	ImageButton hints;
	ImageButton back;

	/**
	 * Current category picture. Its option list gets the correct answer appended and is shuffled
	 * before play, so list index i matches radio button i+1.
	 */
	Picture pictureToPlay;
	/**
	 * Non-null means category mode and null means challenge mode. Several methods (onBlockHint,
	 * hideTwoOptions, onCheckedChanged's counter) branch on this.
	 */
	Category catToPlay;
	Challenge challenge;
	GamePlayController plController;

	HintsDialogFragment hdfHints;
	/**
	 * The four shuffled challenge answers, built in setGamePlayState. Index i matches radio button
	 * i+1, as pictureToPlay's options do in category mode.
	 */
	ArrayList<String> challengeOptions;

	/**
	 * Cleared by loadFullScreenAd and set by onRevMobAdReceived. onCheckedChanged shows the ad
	 * only while this is true.
	 */
	boolean isFullScreenAdLoaded;
	/**
	 * Set when the ad is clicked, so the next onResume checks the pending answer instead of
	 * resuming the timer.
	 */
	boolean isFullScreenAdClicked;

	/**
	 * The remove-options hint may be bought once per picture. hideTwoOptions sets this flag and
	 * reset clears it.
	 */
	boolean isRemoveOptionsHintUsed = false;
	/**
	 * Set by onBlockHint once the block limit is reached. It is mirrored into the hints dialog and
	 * cleared when the next picture or a replay starts.
	 */
	boolean isBlockHintLimitReached = false;

	Drawable currentLoadedDrawable;

	DataBaseHelper dbHelper;
	Context context;
	PictureGridHanlder pgh;
	LoadImagesForCategory loadImagesForCategory;

	/**
	 * Tells onCheckedChanged and setGamePlayState whether to read challengeOptions or
	 * pictureToPlay's options.
	 */
	boolean isPlayingChallenge;
	/**
	 * Becomes true only when the challenge had to be fetched from the server by id before play.
	 */
	boolean isPlayingChallengeViaPush;

	/**
	 * Working copy of the "gameplaycounter" preference, which counts answered category rounds
	 * since the last ad was shown.
	 */
	int gamePlayCounter;

	/**
	 * Set before an image load starts. onCategoryPictureLoaded reads it to choose between
	 * playPicture, playNext and playNextAndChangeDifficulty.
	 */
	PlayType currentPlay = PlayType.onPlay;

	/**
	 * Static, so the value is shared by every instance of this screen. When it is true, the next
	 * onResume skips resuming the timer and then clears it. onRevMobAdDismiss sets it after
	 * checking a deferred answer.
	 */
	public static boolean isActivityResumedToStatsScreen;
	
	RevMob revmob;
	RevMobFullscreen fullscreenAd;

	
	/**
	 * The three ways a newly loaded category image can be started, matching the controller calls
	 * that onCategoryPictureLoaded dispatches to.
	 */
	enum PlayType {
		onPlay, onPlayNext, onPlayNextAndChangeDifficulty
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playscreen);

		// Uncaught exceptions on any thread are sent to MyExceptionHandler, which is given this
		// activity and SplashActivity.class.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(
				PlayScreen.this, SplashActivity.class));

		context = PlayScreen.this;
		dbHelper = DataBaseHelper.getInstance(context);

		// User Interface elements
		wrapperLayout = (LinearLayout) findViewById(R.id.layout_wrapper);
		pictureContainerLayout = (RelativeLayout) findViewById(R.id.layout_picture_container);
		playViewInnerLayout = (RelativeLayout) findViewById(R.id.layout_playview_inner);
		timerLayout = (RelativeLayout) findViewById(R.id.layout_timer);
		bugAnimationLayout = (RelativeLayout) findViewById(R.id.layout_bug_animation);

		pictureToGuessImg = (ImageView) findViewById(R.id.img_picture_to_guess);
		timeBarDotsImg = (ImageView) findViewById(R.id.img_timebardots);

		gridLayout = (GridLayout) findViewById(R.id.gridView_blocks);

		coinsBtn = (Button) findViewById(R.id.btn_coins);
		livesTv = (TextView) findViewById(R.id.tv_lives);
		timeTv = (TextView) findViewById(R.id.tv_timer);
		loadingNextPicLbl = (TextView) findViewById(R.id.loadingNextPicLbl);
		loadingChallengePicLbl = (TextView) findViewById(R.id.loadingChallengePicLbl);
		guessPicLbl = (EFStrokeTextView) findViewById(R.id.lbl_guess_pic);

		timerProgress = (ProgressWheel) findViewById(R.id.progressBar);
		progressCategoryImg = (RelativeLayout) findViewById(R.id.progress_picture_loading);
		progressChallengeImg = (RelativeLayout) findViewById(R.id.progress_play_screen);
		livesProgress = (ProgressBar) findViewById(R.id.progress_lives);

		remainingProgressSeekBar = (SeekBar) findViewById(R.id.seekBar);

		radioGroup = (RadioGroup) findViewById(R.id.radiogroup_options);

		option1 = (RadioButton) findViewById(R.id.option1);
		option2 = (RadioButton) findViewById(R.id.option2);
		option3 = (RadioButton) findViewById(R.id.option3);
		option4 = (RadioButton) findViewById(R.id.option4);

		hints = (ImageButton) findViewById(R.id.imagebtn_hint);
		back = (ImageButton) findViewById(R.id.imagebtn_back);

		hdfHints = HintsDialogFragment.newInstance();

		guessPicLbl.setStrokeWidth(2);

		// SeekBar only displays progress
		remainingProgressSeekBar.setEnabled(false);

		Utils.setFont(context, option1);
		Utils.setFont(context, option2);
		Utils.setFont(context, option3);
		Utils.setFont(context, option4);
		Utils.setFont(context, timeTv);
		Utils.setFont(context, coinsBtn);
		Utils.setFont(context, livesTv);
		Utils.setFont(context, loadingNextPicLbl);
		Utils.setFont(context, loadingChallengePicLbl);
		Utils.setForteFont(context, guessPicLbl);

		// Coins and lives are kept as strings and parsed with Integer.parseInt throughout, so a
		// non-numeric value would throw NumberFormatException here and in the hint handlers.
		User user = dbHelper.getUser();

		// Save User of this session
		Commons.USER_SESSION_DEFAULT = user;

		setLives(livesTv, user.getLives());
		coinsBtn.setText(user.getCoins());

		// A "categoryobj" extra selects category mode. Without it, the screen plays a challenge.
		catToPlay = (Category) getIntent().getSerializableExtra("categoryobj");

		if (catToPlay != null) {
			showCategoryImageLoadProgress();

			// Downloading starts first. The picture-specific listener registered below is what
			// later delivers the image to onCategoryPictureLoaded.
			loadImagesForCategory = new LoadImagesForCategory(context,
					catToPlay);
			loadImagesForCategory.startDownloadingImagesForCategory();

			pgh = new PictureGridHanlder(context, pictureToGuessImg, gridLayout);
			plController = new GamePlayController(this, pgh, timerProgress,timeTv);

			// Also stores the result in pictureToPlay, which is null when the category has no
			// unplayed picture left.
			pictureToPlay = getRandomPictureToPlay(catToPlay.getCategoryId());

			// Check if picture is present then download image from Internet
			if (pictureToPlay != null) {
				loadImagesForCategory.setOnCategoryPictureLoadListener(this,
						pictureToPlay);
			} else {
				// Pictures are not available So show the Stats screen if
				// Category is
				// completed
				if (Utils.isCategoryCompleted(context, catToPlay.getCategoryId())) {
					Intent i = new Intent(context, StatsActivity.class);
					i.putExtra("categoryobj", catToPlay);
					context.startActivity(i);
					finish();
				}
			}

			guessPicLbl.setText("Guess " + catToPlay.getCategoryTitle());

			// The stored completion percentage is a string, parsed here to drive the display-only
			// seek bar.
			remainingProgressSeekBar.setProgress(Integer.parseInt(catToPlay
					.getPercentageCompleted()));
		} else {
			if (Commons.USER_SESSION_DEFAULT.getFacebookId().isEmpty())
				finish();

			// With zero or fewer lives, challenge mode opens the shop instead of playing.
			if (Integer.parseInt(Commons.USER_SESSION_DEFAULT.getLives()) <= 0) {
				// Prompt user to buy game
				Intent i = new Intent(context, ShopScreen.class);
				context.startActivity(i);
				finish();
			} else {
				// Only the challenge loading view is visible. The controller is handed these
				// hidden views in playChallenge and shows them once the challenge picture is
				// ready.
				progressChallengeImg.setVisibility(View.VISIBLE);

				guessPicLbl.setText("Play Challenge");
				back.setVisibility(View.VISIBLE);
				progressCategoryImg.setVisibility(View.GONE);
				bugAnimationLayout.setVisibility(View.GONE);
				playViewInnerLayout.setVisibility(View.INVISIBLE);
				hints.setVisibility(View.INVISIBLE);
				timerLayout.setVisibility(View.INVISIBLE);
				timeBarDotsImg.setVisibility(View.INVISIBLE);

				isPlayingChallengeViaPush = false;

				challenge = (Challenge) getIntent().getSerializableExtra(
						"challengeobj");

				if (challenge != null) {
					playChallenge();
				} else {
					// Play Challenge.
					final String tempChallengeId = (String) getIntent()
							.getSerializableExtra("challengeId");

					if (tempChallengeId == null || tempChallengeId.isEmpty()) {
						Utils.showToast_msg(context,
								getString(R.string.challenge_not_exist));
						finish();
					}

					if (Utils.hasConnection(context) != true) {
						Utils.showToast_msg(context,
								getString(R.string.no_internet));
						finish();
					} else {
						// Get Challenge data
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								challenge = getChallengeData(tempChallengeId);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (challenge == null) {
											Utils.showToast_msg(
													context,
													getString(R.string.challenge_not_exist));
											finish();
										} else {
											isPlayingChallengeViaPush = true;
											playChallenge();
										}
									}
								});

							}
						});
						thread.start();
					}
				}
			}
		}
		// Runs in both modes, so an ad can be ready before the first answer.
		loadFullScreenAd();
		// Listeners
		hints.setOnTouchListener(this);
		back.setOnTouchListener(this);

		radioGroup.setOnCheckedChangeListener(this);

		// In the fetch-by-id path, plController is still null here. playChallenge creates it later
		// and registers these same listeners itself.
		if (plController != null) {
			plController.setOnPlayResultListener(this);
			plController.setOnChallengePictureDownloadListener(this);
		}

		hdfHints.setOnHintSelectedListener(this);

		// Both hint restrictions start cleared for the first picture or challenge.
		hdfHints.setRemoveOptionsHintUsed(false);
		hdfHints.setBlockHintLimitReached(false);

		// Click Sound Effects disabled
		hints.setSoundEffectsEnabled(false);
		back.setSoundEffectsEnabled(false);

		option1.setSoundEffectsEnabled(false);
		option2.setSoundEffectsEnabled(false);
		option3.setSoundEffectsEnabled(false);
		option4.setSoundEffectsEnabled(false);

		isRemoveOptionsHintUsed = false;

		// Call Licence for this application
		AppLicenseManager appLicenseManager = new AppLicenseManager(context);
		// The licensing callback is empty, so its result does not change anything on this screen.
		appLicenseManager
				.setOnAppLicenseListener(new AppLicenseManager.OnAppLicenseListener() {

					@Override
					public void onAppLicenseCallback(boolean isAppLicensed) {
					}

				});

		appLicenseManager.checkAppLicensing();

	}

	/**
	 * Starts a challenge. If the locally stored copy already has accepted "1", the detail screen
	 * opens instead. Otherwise a fresh grid handler and controller are built, the four options are
	 * filled, and the controller gets the views it should reveal when the picture is ready.
	 */
	private void playChallenge() {
		if (challenge != null) {
			// getChallengeData stores fetched challenges with addChallenges before this lookup, so
			// a fetched challenge can be found here.
			Challenge storedChallenge = dbHelper.getChallenge(challenge
					.getChallengeId());
			// If already accepted then handle accordingly
			if (storedChallenge.getAccepted().equalsIgnoreCase("1")) {
				Intent i = new Intent(context, ChallengeDetailActivity.class);
				i.putExtra("challengeobj", challenge);
				context.startActivity(i);
				finish();
			} else {
				isPlayingChallenge = true;
				pgh = new PictureGridHanlder(context, pictureToGuessImg,
						gridLayout);
				plController = new GamePlayController(this, pgh, timerProgress,
						timeTv);

				// Set Listeners again. - Because, " plController = new
				// GamePlayController()" creates new instance
				if (plController != null) {
					plController.setOnPlayResultListener(this);
					plController.setOnChallengePictureDownloadListener(this);
				}

				// isPlayingChallenge must already be true, so that setGamePlayState builds
				// challengeOptions rather than reading pictureToPlay.
				setGamePlayState();
				playViewInnerLayout.setVisibility(View.INVISIBLE);
				hints.setVisibility(View.INVISIBLE);
				timerLayout.setVisibility(View.INVISIBLE);
				timeBarDotsImg.setVisibility(View.INVISIBLE);
				plController
						.playChallenge(challenge, playViewInnerLayout, hints,
								timerLayout, timeBarDotsImg,
								progressChallengeImg);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onPause() {
		// Stops the round timer while the screen is hidden, for example while the ad or another
		// activity is in front.
		super.onPause();
		if (plController != null)
			plController.pausePlay();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Game music is paused while this screen is in front. onDestroy starts it again.
		Utils.pauseBackgroundMusic(context);
		Log.e(getClass().getSimpleName(), "OnResume");
		
		// start timer only if it's not supposed to be for the first time
		// OR if user quitted app from Stats Screen
		if (isFullScreenAdClicked){
			isFullScreenAdClicked = false;
			if (!plController.getSelectedAnswer().isEmpty()) {
				plController.checkAnswer();
				plController.setSelectedAnswer("");
			}
		}
		else
		{
			// The timer resumes only when no result popup is showing and the screen is not
			// returning from stats or from a dismissed ad. An open hints dialog is closed, because
			// its callbacks would resume play a second time.
			if (!isActivityResumedToStatsScreen
					&& plController != null && !plController.isResultPopShown) {
				plController.resumePlay();
				if (hdfHints != null) {
					Dialog dialog = hdfHints.getDialog();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
			// The flag is consumed by this one resume.
			isActivityResumedToStatsScreen = false;
			
		}
		

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the controller and cancels any pending image download before the screen goes away.
		if (plController != null) {
			plController.endPlay();
			plController = null;
		}

		if (loadImagesForCategory != null) {
			loadImagesForCategory.cancelImageDownloadTask();
		}

		Utils.playBackgroundMusic(context);
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}

	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * ACTION_DOWN plays the tap sound and shrinks the view, and returns true so the matching
	 * ACTION_UP arrives. ACTION_UP restores the size and runs the button's action. All other
	 * actions return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Utils.playSoundButtonTap(context);
			Utils.scaleDownAnimation(context, v);
			return true;
		case MotionEvent.ACTION_UP:
			Utils.scaleUpAnimation(context, v);

			switch (v.getId()) {
			case R.id.imagebtn_hint:
				// Any positive coin balance opens the dialog. Each hint then checks its own price
				// (1, 2 or more than 3 coins).
				int currentCoins = Integer
						.parseInt(Commons.USER_SESSION_DEFAULT.getCoins());

				if (currentCoins > 0) {
					if (hdfHints != null && !hdfHints.isAdded()) {

						// The timer stays paused while the dialog is open. Every hint callback,
						// and onCancelHint, resumes it.
						plController.pausePlay();
						FragmentTransaction ftHints = getSupportFragmentManager()
								.beginTransaction();
						hdfHints.show(ftHints, "HintsDialog");
					}
				} else {
					Utils.showToast_msg(context,
							getString(R.string.not_enough_coins_for_hint));
				}
				return true;

			case R.id.imagebtn_back:
				finish();
				return true;
			}
			return true;
		}

		return false;
	}

	/**
	 * Maps the checked button to the option string at the same index. For example, with options
	 * [owl, cat, fox, dog], checking option3 selects "fox". radioGroup.clearCheck() in reset also
	 * lands here with no button checked, and then no branch sets an answer.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// Select option radio button click sound
		Utils.playSoundButtonTap(context);

		if (option1.isChecked()) {
			if (isPlayingChallenge) {
				plController.setSelectedAnswer(challengeOptions.get(0));
			} else {
				plController.setSelectedAnswer(pictureToPlay
						.getPictureOptions().get(0));
			}
		} else if (option2.isChecked()) {
			if (isPlayingChallenge) {
				plController.setSelectedAnswer(challengeOptions.get(1));
			} else {
				plController.setSelectedAnswer(pictureToPlay
						.getPictureOptions().get(1));
			}
		} else if (option3.isChecked()) {
			if (isPlayingChallenge) {
				plController.setSelectedAnswer(challengeOptions.get(2));
			} else {
				plController.setSelectedAnswer(pictureToPlay
						.getPictureOptions().get(2));
			}
		} else if (option4.isChecked()) {
			if (isPlayingChallenge) {
				plController.setSelectedAnswer(challengeOptions.get(3));
			} else {
				plController.setSelectedAnswer(pictureToPlay
						.getPictureOptions().get(3));
			}
		}

		if (plController.getSelectedAnswer() != "") {
			plController.pausePlay();
			
			// Checking this counter because answering a question in this function is a
			// single click of this user action (Answering)			
			gamePlayCounter = Integer.parseInt(Utils.readPreferences(context, "gameplaycounter","0"));
			
			// Example: the first category answer finds the counter at 0, checks the answer at once
			// and saves 1. The next answer, with an ad loaded, shows the ad, saves 0 and defers
			// the check to onRevMobAdDismiss or to onResume after a click.
			if (gamePlayCounter >= 1  && isFullScreenAdLoaded)
			{
				fullscreenAd.show();
				gamePlayCounter = 0;
				Utils.savePreferences(context, "gameplaycounter", String.valueOf(gamePlayCounter));
				loadFullScreenAd();
			}
			else
			{
				// Only category rounds add to the counter. A challenge answer can still trigger
				// the ad if earlier category rounds left the counter at 1 or more.
				if(catToPlay != null){
					
					gamePlayCounter++;
					Utils.savePreferences(context, "gameplaycounter", String.valueOf(gamePlayCounter));
					
				}
				plController.checkAnswer();
				plController.setSelectedAnswer("");
			}
		}
	}

	// HINTS LISTENERS
	@Override
	public void onBlockHint() {
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("Hint Type", "BlockHint");
		FlurryAgent.logEvent("Hint Selected", eventParams);

		int currentCoins = Integer
				.parseInt(Commons.USER_SESSION_DEFAULT.getCoins());

		if (currentCoins >= 1) {
			int noOfShownBlocks = plController.pgh.getNoOfShownBlocks();
			noOfShownBlocks++;
			plController.pgh.setNoOfShownBlocks(noOfShownBlocks);
			int coins = dbHelper.reduceUserCoins(
					Commons.USER_SESSION_DEFAULT, 1);
			// The count returned by reduceUserCoins is shown as the new balance.
			coinsBtn.setText(String.valueOf(coins));

			// Example: a category of difficulty "2" gives (2 + 3) * 2 = 10, so the limit is
			// flagged when the tenth block is shown. For a challenge of block size "4", the limit
			// is 8. The check is an equality, not >=.
			int difficulty;
			if (catToPlay != null) {
				difficulty = Integer.parseInt(catToPlay.getDifficultyLevel());

				difficulty = difficulty + 3;
			} else {
				difficulty = Integer.parseInt(challenge.getBlockSize());

				// Is Hint Used in Challenge
				plController.setIsHintUsedInChallenge(true);
			}

			// Block hints are limited to twice the difficulty value
			difficulty = difficulty * 2;

			if (noOfShownBlocks == difficulty) {
				isBlockHintLimitReached = true;
				hdfHints.setBlockHintLimitReached(isBlockHintLimitReached);
			}
		} else {
			Utils.showToast_msg(context,
					context.getString(R.string.not_enough_coins_for_hint));
		}

		// Runs in both branches, because opening the dialog in onTouch paused the timer.
		plController.resumePlay();
	}

	@Override
	public void onTimeHint() {
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("Hint Type", "TimeHint");
		FlurryAgent.logEvent("Hint Selected", eventParams);

		int currentCoins = Integer
				.parseInt(Commons.USER_SESSION_DEFAULT.getCoins());

		if (currentCoins >= 2) {
			plController.incrementTime(5);
			int coins = dbHelper.reduceUserCoins(
					Commons.USER_SESSION_DEFAULT, 2);
			coinsBtn.setText(String.valueOf(coins));

			// Is Hint Used in Challenge
			if (challenge != null) {
				plController.setIsHintUsedInChallenge(true);
			}
		} else {
			Utils.showToast_msg(context,
					context.getString(R.string.not_enough_coins_for_hint));
		}

		plController.resumePlay();
	}

	@Override
	public void onRemoveOptionsHint() {

		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("Hint Type", "RemoveOptionsHint");
		FlurryAgent.logEvent("Hint Selected", eventParams);

		// 1) This Hint is NOT "used" yet in this picture.
		// 2) User has more than 3 coins and can buy this Hint
		if (isRemoveOptionsHintUsed != true) {
			if (Integer.parseInt(Commons.USER_SESSION_DEFAULT.getCoins()) > 3) {
				// hideTwoOptions charges the 3 coins and resumes play itself.
				hideTwoOptions();

				// Is Hint Used in Challenge
				if (challenge != null) {
					plController.setIsHintUsedInChallenge(true);
				}
			} else {
				Utils.showToast_msg(context,
						context.getString(R.string.not_enough_coins_for_hint));
			}
			plController.resumePlay();
		}
	}

	@Override
	public void onCancelHint() {
		plController.resumePlay();
	}
	
	/**
	 * Clears the loaded flag and requests a new full-screen ad. The flag becomes true again only
	 * when onRevMobAdReceived fires.
	 */
	private void loadFullScreenAd() {

		isFullScreenAdLoaded = false;
		revmob = RevMob.start(this);
		fullscreenAd = revmob.createFullscreen(this, this);
	}

	@Override
	public void onPlayNext() {
		// Show Loading Image Progress
		showCategoryImageLoadProgress();

		// A fresh database row, so the completion percentage and the completed check reflect the
		// round just finished.
		catToPlay = getCategoryToPlay();
		plController.setCatToPlay(catToPlay);

		// update progress bar based on current picture
		remainingProgressSeekBar.setProgress(Integer.parseInt(catToPlay
				.getPercentageCompleted()));

		// Reset of counters for extra hints information
		isBlockHintLimitReached = false;
		hdfHints.setBlockHintLimitReached(isBlockHintLimitReached);

		// User Lives
		if (Integer.parseInt(Commons.USER_SESSION_DEFAULT.getLives()) == 0) {
			
			// No lives left.
			back.setVisibility(View.GONE);
			progressCategoryImg.setVisibility(View.GONE);
			
			final NoLivesLeftDialogFragment noLivesLeftDialogFragment = NoLivesLeftDialogFragment
					.newInstance();

			if (noLivesLeftDialogFragment != null
					&& noLivesLeftDialogFragment.isAdded() != true) {
				FragmentTransaction ftNoLivesLeft = getSupportFragmentManager()
						.beginTransaction();
				noLivesLeftDialogFragment
						.show(ftNoLivesLeft, "CatFailureDialog");
			}
		}

		// Category is completed
		else if (Utils.isCategoryCompleted(context, catToPlay.getCategoryId())) {
			handleCategoryCompletion();
		} else {
			// Set Play Type
			currentPlay = PlayType.onPlayNext;

			// The database query runs off the UI thread. Registering the load listener is posted
			// back to the UI thread.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Get next picture, preferably one already downloaded
					pictureToPlay = getRandomPictureToPlay(catToPlay
							.getCategoryId());
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							loadImagesForCategory
									.setOnCategoryPictureLoadListener(
											PlayScreen.this, pictureToPlay);
						}
					});
				}
			});
			thread.start();
		}
	}

	@Override
	public void onPlayNextAndChangeDifficulty() {
		// Show Loading Image Progress
		showCategoryImageLoadProgress();

		catToPlay = getCategoryToPlay();
		plController.setCatToPlay(catToPlay);

		// update progress bar based on current picture
		remainingProgressSeekBar.setProgress(Integer.parseInt(catToPlay
				.getPercentageCompleted()));

		// Reset of counters for extra hints information
		isBlockHintLimitReached = false;
		hdfHints.setBlockHintLimitReached(isBlockHintLimitReached);

		// User Lives
		if (Integer.parseInt(Commons.USER_SESSION_DEFAULT.getLives()) == 0) {
			// No lives left.
			back.setVisibility(View.GONE);
			progressCategoryImg.setVisibility(View.GONE);
			final NoLivesLeftDialogFragment noLivesLeftDialogFragment = NoLivesLeftDialogFragment
					.newInstance();

			if (noLivesLeftDialogFragment != null
					&& noLivesLeftDialogFragment.isAdded() != true) {
				FragmentTransaction ftNoLivesLeft = getSupportFragmentManager()
						.beginTransaction();
				noLivesLeftDialogFragment
						.show(ftNoLivesLeft, "CatFailureDialog");
			}
		}
		// Category is completed
		else if (Utils.isCategoryCompleted(context, catToPlay.getCategoryId())) {
			handleCategoryCompletion();
		} else {
			// Set Play Type
			currentPlay = PlayType.onPlayNextAndChangeDifficulty;

			// Get next picture, preferably one already downloaded
			pictureToPlay = getRandomPictureToPlay(catToPlay
					.getCategoryId());
			loadImagesForCategory.setOnCategoryPictureLoadListener(this,
					pictureToPlay);
		}
	}

	@Override
	public void onReplay() {
		// Reset of counters for extra hints information
		isBlockHintLimitReached = false;
		hdfHints.setBlockHintLimitReached(isBlockHintLimitReached);

		// User Lives
		if (Integer.parseInt(Commons.USER_SESSION_DEFAULT.getLives()) == 0) {
			Intent shopScreen = new Intent(context, ShopScreen.class);
			startActivity(shopScreen);
			finish();
		} else {
			User user = Commons.USER_SESSION_DEFAULT;
			setLives(livesTv, user.getLives());
			coinsBtn.setText(user.getCoins());

			reset();
			plController.rePlay();
		}
	}

	@Override
	public void onEndGamePlay(boolean isLevelWon) {
		User user = Commons.USER_SESSION_DEFAULT;
		setLives(livesTv, user.getLives());
		coinsBtn.setText(user.getCoins());
		finish();
	}

	/**
	 * Hides back navigation and the loading view, then shows the completion dialog, which reports
	 * back through the OnCategoryCompleteListener methods implemented here (onGotoHome,
	 * onGotoStats).
	 */
	private void handleCategoryCompletion() {

		back.setVisibility(View.GONE);
		progressCategoryImg.setVisibility(View.GONE);
		CategoryCompletedDialogFragment hdfCategoryCompleted = CategoryCompletedDialogFragment
				.newInstance();
		hdfCategoryCompleted.setOnCategoryCompleteListener(this);

		if (hdfCategoryCompleted != null && hdfCategoryCompleted.isAdded() != true) {
			FragmentTransaction ftCatCompleted = getSupportFragmentManager()
					.beginTransaction();
			hdfCategoryCompleted.show(ftCatCompleted, "CatCompleteDialog");
		}

	}

	/**
	 * Clears the chosen answer and the radio check before a new picture, so a stale selection is
	 * never checked. The remove-options hint becomes available again.
	 */
	private void reset() {
		plController.setSelectedAnswer("");
		radioGroup.clearCheck();

		isRemoveOptionsHintUsed = false;
		hdfHints.setRemoveOptionsHintUsed(isRemoveOptionsHintUsed);
	}

	private Category getCategoryToPlay() {
		return dbHelper.getCategory(catToPlay.getCategoryId());
	}

	/**
	 * Fallback used when no downloaded picture exists. It takes the first unplayed picture and
	 * appends its correct answer to the options, which are expected to hold three wrong answers so
	 * that buttons 1-4 all get text. It returns null, leaving pictureToPlay unchanged, when the
	 * list is empty.
	 */
	private Picture getPictureToPlay(String subCatId) {
		ArrayList<Picture> picturesList = dbHelper.getAllUnplayedPicsForCategory(subCatId);
		if (picturesList.isEmpty())
			return null;
		pictureToPlay = picturesList.get(0);

		pictureToPlay.getPictureOptions().add(pictureToPlay.getCorrectAnswer());
		Collections.shuffle(pictureToPlay.getPictureOptions());

		return pictureToPlay;

	}

	/**
	 * Prefers pictures whose images are already downloaded, picking one at random. If there are
	 * none, it falls back to the first unplayed picture. The correct answer is added to the
	 * picture's options and the list is shuffled, so it sits at a random button. Also stores the
	 * result in pictureToPlay, null when no unplayed picture is left.
	 */
	private Picture getRandomPictureToPlay(String subCatId) {

		ArrayList<Picture> picturesList = dbHelper.getAllDownloadedPicsForCategory(subCatId);

		// A null or empty list of downloaded pictures falls back to getPictureToPlay.
		if (picturesList != null && !picturesList.isEmpty()) {
			Collections.shuffle(picturesList);
			pictureToPlay = picturesList.get(0);

			pictureToPlay.getPictureOptions().add(
					pictureToPlay.getCorrectAnswer());

			Collections.shuffle(pictureToPlay.getPictureOptions());
		} else {
			pictureToPlay = getPictureToPlay(subCatId);
		}
		return pictureToPlay;

	}

	/**
	 * If it is normal game play then used options from picture otherwise use
	 * options from Challenge
	 */
	private void setGamePlayState() {
		// Set Game play text - Options

		option1.setVisibility(View.VISIBLE);
		option2.setVisibility(View.VISIBLE);
		option3.setVisibility(View.VISIBLE);
		option4.setVisibility(View.VISIBLE);

		if (!isPlayingChallenge) {
			option1.setText(Utils.capitalizeFirstLettersInName(pictureToPlay
					.getPictureOptions().get(0)));
			option2.setText(Utils.capitalizeFirstLettersInName(pictureToPlay
					.getPictureOptions().get(1)));
			option3.setText(Utils.capitalizeFirstLettersInName(pictureToPlay
					.getPictureOptions().get(2)));
			option4.setText(Utils.capitalizeFirstLettersInName(pictureToPlay
					.getPictureOptions().get(3)));
		} else {
			// Preparing challenge options
			challengeOptions = new ArrayList<String>();
			challengeOptions.add(challenge.getOption1());
			challengeOptions.add(challenge.getOption2());
			challengeOptions.add(challenge.getOption3());
			challengeOptions.add(challenge.getCorrectAnswer());

			Collections.shuffle(challengeOptions);

			// Preparing challenge options
			option1.setText(Utils.capitalizeFirstLettersInName(challengeOptions
					.get(0)));
			option2.setText(Utils.capitalizeFirstLettersInName(challengeOptions
					.get(1)));
			option3.setText(Utils.capitalizeFirstLettersInName(challengeOptions
					.get(2)));
			option4.setText(Utils.capitalizeFirstLettersInName(challengeOptions
					.get(3)));
		}
	}

	/**
	 * Hides two wrong options and charges 3 coins for this hint
	 */
	private void hideTwoOptions() {

		// In category mode, the picture's option list is in the same order as the buttons. The
		// first two entries that differ from the correct answer have their buttons hidden.
		// Example: with options [dog, cat, fox, owl] and correct answer fox, buttons 1 and 2 are
		// hidden and button 4 stays.
		if (catToPlay != null) {
			int counter = 0;
			String correctAnswer = pictureToPlay.getCorrectAnswer();

			for (int i = 0; i < pictureToPlay.getPictureOptions().size(); i++) {
				if (!correctAnswer.equalsIgnoreCase(pictureToPlay
						.getPictureOptions().get(i)) && counter < 2) {
					if (i == 0)
						option1.setVisibility(View.INVISIBLE);
					else if (i == 1)
						option2.setVisibility(View.INVISIBLE);
					else if (i == 2)
						option3.setVisibility(View.INVISIBLE);
					else if (i == 3)
						option4.setVisibility(View.INVISIBLE);
					counter++;
				}
			}
		} else {
			// If Challenge then reading from radio groups instead of options
			ArrayList<String> pictureOptions = new ArrayList<String>();

			pictureOptions.add(option1.getText().toString());
			pictureOptions.add(option2.getText().toString());
			pictureOptions.add(option3.getText().toString());
			pictureOptions.add(option4.getText().toString());

			int counter = 0;
			String correctAnswer = challenge.getCorrectAnswer();
			for (int i = 0; i < pictureOptions.size(); i++) {
				if (!correctAnswer.equalsIgnoreCase(pictureOptions.get(i))
						&& counter < 2) {

					if (i == 0) {
						option1.setVisibility(View.INVISIBLE);
					} else if (i == 1) {
						option2.setVisibility(View.INVISIBLE);
					} else if (i == 2) {
						option3.setVisibility(View.INVISIBLE);
					} else if (i == 3) {
						option4.setVisibility(View.INVISIBLE);
					}
					counter++;
				}
			}
		}

		// Three coins are charged only after the options have been hidden.
		int coins = dbHelper
				.reduceUserCoins(Commons.USER_SESSION_DEFAULT, 3);
		coinsBtn.setText(String.valueOf(coins));

		// Make Hint (Remove Options) as used - for this level
		isRemoveOptionsHintUsed = true;

		// Update the value for ui checks
		hdfHints.setRemoveOptionsHintUsed(isRemoveOptionsHintUsed);

		plController.resumePlay();
	}

	/**
	 * Show progress bar - until next image is downloaded near to 100% and job
	 * is done and now ready to show it to user
	 */
	private void showCategoryImageLoadProgress() {
		// Show Progress bar for image download

		progressCategoryImg.setVisibility(View.VISIBLE);
		playViewInnerLayout.setVisibility(View.INVISIBLE);

		hints.setVisibility(View.INVISIBLE);
		timerLayout.setVisibility(View.INVISIBLE);
		timeBarDotsImg.setVisibility(View.INVISIBLE);

		bugAnimationLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hide progress bar and show the play views once the image is ready
	 */
	private void hideCategoryImageLoadProgress() {
		// Hide Progress bar for image download

		progressCategoryImg.setVisibility(View.INVISIBLE);
		playViewInnerLayout.setVisibility(View.VISIBLE);

		hints.setVisibility(View.VISIBLE);
		timerLayout.setVisibility(View.VISIBLE);
		timeBarDotsImg.setVisibility(View.VISIBLE);
		bugAnimationLayout.setVisibility(View.VISIBLE);
	}

	private void setLives(TextView livesTv, String lives) {
		// The label shows the lives argument, but the bar is computed from the shared session
		// user's lives.
		livesTv.setText(lives);

		int currentLives = Integer
				.parseInt(Commons.USER_SESSION_DEFAULT.getLives());

		if (currentLives >= 5) {
			livesProgress.setProgress(100);
		} else {
			// 5 lives fill the progress bar
			int perc = (currentLives * 100) / 5;
			livesProgress.setProgress(perc);
		}
	}

	/**
	 * Fetches the challenge from the server and stores it locally.
	 */
	private Challenge getChallengeData(final String challengeId) {
		Challenge challenge = null;
		try {
			User user = DataBaseHelper.getInstance(getApplicationContext())
					.getUser();

			if (user != null) {
				// Without a Facebook id, nothing is requested and null is returned. The UI
				// callback in onCreate then shows the challenge-not-exist toast.
				if (user.getFacebookId().isEmpty()
						|| user.getFacebookId().equalsIgnoreCase("")) {
					// User must have logged in with facebook

				} else {

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("user", user.getFacebookId());
					jsonObject.put("challengeid", challengeId);

					String url = Urls.base_url + "getmychallenges.json";
					HttpRequest request = new HttpRequest();
					String response = request.putJsonData(url,
							jsonObject.toString());

					if (response != null) {
						DataBaseHelper dataBaseHelper = DataBaseHelper
								.getInstance(getApplicationContext());

						Log.e(getClass().getSimpleName(), response.toString());
						JSONObject rootObj;
						try {

							rootObj = new JSONObject(response);
							String message = rootObj.getString("message");
							// Only a "success" message is parsed. Any other message leaves
							// challenge null.
							if (message.equalsIgnoreCase("success")) {

								JSONArray challengesArray = rootObj
										.getJSONArray("challenges");

								if (challengesArray != null
										&& challengesArray.length() > 0) {

									ArrayList<Challenge> challengesList = new ArrayList<Challenge>();

									for (int i = 0; i < challengesArray
											.length(); i++) {
										JSONObject challengeObj = challengesArray
												.getJSONObject(i);

										String createdBy = challengeObj
												.getString("createdby");
										String filePath = challengeObj
												.getString("filepath");
										String dateCreated = challengeObj
												.getString("datecreated");
										String challengeStatus = challengeObj
												.getString("status");

										String challengeTime = challengeObj
												.getString("ctime");
										String blockSize = challengeObj
												.getString("blocksize");

										String fbId = challengeObj
												.getString("fbid");
										String name = challengeObj
												.getString("name");
										String picture = challengeObj
												.getString("picture");
										String accepted = challengeObj
												.getString("accepted");

										JSONObject options = challengeObj
												.getJSONObject("options");

										String option1 = options
												.getString("option_1");

										String option2 = options
												.getString("option_2");

										String option3 = options
												.getString("option_3");

										String optionCorrect = options
												.getString("option_correct");

										challenge = new Challenge(challengeId,
												filePath,
												dateCreated,
												challengeTime,
												blockSize,
												challengeStatus,
												option1,
												option2,
												option3,
												optionCorrect,
												createdBy,
												fbId,
												name,
												picture,
												Commons.USER_SESSION_DEFAULT
														.getFacebookId(),
												accepted);

										challengesList.add(challenge);
									}

									// Stored so that playChallenge's dbHelper.getChallenge lookup
									// finds the fetched challenge.
									dataBaseHelper.addChallenges(challengesList);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							finish();
						}
					} else {
						finish();
					}
				}
			} else {
				finish();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
		return challenge;
	}

	@Override
	public void onChallengePictureDownloaded(Drawable currentLoadedDrawable) {
		this.currentLoadedDrawable = currentLoadedDrawable;

		back.setVisibility(View.GONE);
	}

	@Override
	public void onGotoHome() {
		finish();
	}

	@Override
	public void onGotoStats() {
		// The current category is passed on so StatsActivity can show its results.
		Intent i = new Intent(context, StatsActivity.class);
		i.putExtra("categoryobj", catToPlay);
		context.startActivity(i);
		finish();
	}

	@Override
	public void onCategoryPictureLoaded(final Picture picture,
			final Drawable currentLoadedDrawable) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (plController != null && catToPlay != null) {
					User user = dbHelper.getUser();
					setLives(livesTv, user.getLives());
					coinsBtn.setText(user.getCoins());

					if (picture != null && currentLoadedDrawable != null) {

						// Picture is downloaded. Play Downloaded picture
						hideCategoryImageLoadProgress();

						// Category mode is forced so that setGamePlayState fills the buttons from
						// pictureToPlay's options.
						isPlayingChallenge = false;
						setGamePlayState();

						// The first picture starts with playPicture. Later pictures first clear
						// the previous selection and hint, then go to playNext or
						// playNextAndChangeDifficulty according to currentPlay.
						if (currentPlay == PlayType.onPlay) {
							plController.playPicture(catToPlay, picture,
									currentLoadedDrawable);
						} else {
							reset();
							plController.setPictureToPlay(picture);
							if (currentPlay == PlayType.onPlayNext) {
								plController.playNext(currentLoadedDrawable);
							} else if (currentPlay == PlayType.onPlayNextAndChangeDifficulty) {
								plController
										.playNextAndChangeDifficulty(currentLoadedDrawable);
							}
						}

						// Pause background sound
						Utils.pauseBackgroundMusic(context);

						PlayScreen.this.currentLoadedDrawable = currentLoadedDrawable;

					}
				}
			}
		});
	}

	@Override
	public void onCategoryPictureLoadNetworkFailure(final String error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.showToast_msg(context, error);
				finish();
			}
		});
	}

	@Override
	public void onCategoryPictureLoadFailure(Picture picture,
			final String error) {
		// If picture download is failed, try downloading with new pic.
		DataBaseHelper.getInstance(context).updatePictureLocalPath(
				picture.getPictureId(), "");

		FileUtils fileUtils = new FileUtils(context);

		File file = fileUtils.getCategoryPicture(picture.getPictureId());
		file.delete();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onPlayNext();
			}
		});
	}

	@Override
	public void onRevMobAdClicked() {
		Log.e(getClass().toString(), "onRevMobAdClicked"); 
		isFullScreenAdClicked = true;
	}

	@Override
	public void onRevMobAdDismiss() {
		PlayScreen.this.runOnUiThread(new Runnable() { 
		    
		@Override
		public void run() { 
		    
		if (!plController.getSelectedAnswer().isEmpty()) {
		    plController.checkAnswer();
		    plController.setSelectedAnswer("");
		    Log.e(getClass().toString(), "onRevMobAdDismiss");
		    isActivityResumedToStatsScreen = true;
			}
		}
		}
);	
	}

	@Override
	public void onRevMobAdDisplayed() {
		Log.e(getClass().getSimpleName(), "onRevMobAdDisplayed");		
	}

	@Override
	public void onRevMobAdNotReceived(String message) {
		Log.e(getClass().getSimpleName(), "onRevMobAdNotReceived");
	}

	@Override
	public void onRevMobAdReceived() {
		Log.e(getClass().getSimpleName(), "onRevMobAdReceived");
		isFullScreenAdLoaded = true;
		
	}

	@Override
	public void onRevMobEulaIsShown() {
		Log.e(getClass().getSimpleName(), "onRevMobEulaIsShown");	
	}

	@Override
	public void onRevMobEulaWasAcceptedAndDismissed() {
		Log.e(getClass().getSimpleName(), "onRevMobEulaWasAcceptedAndDismissed");	
	}

	@Override
	public void onRevMobEulaWasRejected() {
		Log.e(getClass().getSimpleName(), "onRevMobEulaWasRejected");		
	}

	@Override
	public void onRevMobSessionIsStarted() {
		Log.e(getClass().getSimpleName(), "onRevMobSessionIsStarted");		
	}

	@Override
	public void onRevMobSessionNotStarted(String message) {
		Log.e(getClass().getSimpleName(), "onRevMobSessionNotStarted");	
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
