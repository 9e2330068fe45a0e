package com.telralin.play;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telralin.challenge.Challenge;
import com.telralin.home.Category;
import com.telralin.utils.ProgressWheel;
import com.telralin.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives one round of play. It builds the grid through pgh, runs the countdown and the wheel,
 * plays the looping timer sound and shows the result dialog. It serves either a challenge or a
 * picture from a category, as isPlayingChallenge says.
 */
public class GamePlayController {
	FragmentActivity context;
	ProgressWheel timerProgress;
	Drawable pictureDrawable;
	Category catToPlay;
	Picture pictureToPlay;
	Challenge challengeToPlay;
	MediaPlayer mp;
	boolean isPaused, isResultPopShown, isFailedByTimeOut = false,
			isPlayingChallenge;
	String levelTime = null, numbRowsCol = null;
	int timeInSeconds = 0, completionTime = 0, progress = 0;
	String selectedAnswer = "";
	Timer timer = null;
	// rounding up the time lapse for progress to fill 360 degree in level time
	// duration.
	int timeLapse, timeTrack = 0;

	boolean isHintUsedInChallenge = false;
	PictureGridHanlder pgh;
	OnPlayResultListener playResult;
	RelativeLayout progressChallengeImg;
	OnChallengePictureDownloadListener onChallengePictureDownload;
	RelativeLayout playViewInnerLayout;
	ImageButton hints;
	RelativeLayout timerLayout;
	ImageView timeBarDotsImg;

	TextView timeTv;

	public GamePlayController(Activity activity, PictureGridHanlder pgh,
			ProgressWheel timerProgress, TextView timeTv) {
		this.context = (FragmentActivity) activity;
		this.pgh = pgh;
		this.timeTv = timeTv;
		this.timerProgress = timerProgress;
		// The sound is prepared once here. Each play after that only starts, pauses or stops the
		// same player.
		initializeSound();
	}

	/**
	 * Plays the challenge selected
	 * 
	 * @param challenge
	 *            Challenge to play
	 * @param playViewInnerLayout
	 *            - layout of game play
	 * @param hints
	 *            - playing hint button
	 * @param timerLayout
	 *            - layout of timer and block layout
	 * @param timeBarDotsImg
	 *            - second bar image
	 * @param progressChallengeImg
	 *            - progress wheel to show challenge download progress
	 */
	public void playChallenge(Challenge challenge,
			RelativeLayout playViewInnerLayout, ImageButton hints,
			RelativeLayout timerLayout, ImageView timeBarDotsImg,
			RelativeLayout progressChallengeImg) {
		isPlayingChallenge = true;
		this.isHintUsedInChallenge = false;
		this.challengeToPlay = challenge;
		this.progressChallengeImg = progressChallengeImg;
		this.playViewInnerLayout = playViewInnerLayout;
		this.hints = hints;
		this.timerLayout = timerLayout;
		this.timeBarDotsImg = timeBarDotsImg;
		startChallengePlay();
	}

	/**
	 * Start timer of the game.
	 */
	private void runTimer() {
		timeInSeconds = Integer.parseInt(levelTime);
		completionTime = 0;
		timeTv.setText(String.valueOf(timeInSeconds));
		int timeInMilliSeconds = timeInSeconds * 1000;
		// The timer fires every timeLapse ms and moves the wheel one of 360 steps, so a full turn
		// lasts about the level time, a little longer after rounding.
		timeLapse = Utils.roundUp(timeInMilliSeconds, 360);
		scheduleTimer();
	}

	/**
	 * Starts a new timer that ticks every timeLapse ms.
	 */
	private void scheduleTimer() {
		// Each call makes a new Timer. Its task runs on the timer thread and posts the text update
		// and result handling to the UI thread.
		timer = new Timer();

		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				if (!isPaused) {
					timerProgress.incrementProgress();
					progress++;
					timeTrack += timeLapse;
					// timeTrack adds up tick lengths, and at 1000 ms one second comes off the
					// clock. If timeLapse is 84, 12 ticks give 1008 ms and the reset drops the
					// spare 8 ms. Once progress reaches 360, every tick takes this branch.
					if (timeTrack >= 1000 || progress >= 360) {
						timeTrack = 0;
						// Keeps the clock from going below zero while the last ticks finish the
						// wheel.
						if (timeInSeconds > 0) {
							timeInSeconds--;
							completionTime++;
						}
						context.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								timeTv.setText(String.valueOf(timeInSeconds));
								Log.i("com.example.telralin",
										String.valueOf(progress));

								// Time runs out only when the clock shows zero and the wheel is
								// full. checkAnswer then pauses play, so later ticks stop
								// counting.
								if (timeInSeconds == 0 && progress >= 360) {
									isFailedByTimeOut = true;
									progress = 0;
									timerProgress.resetCount();
									checkAnswer();
								}
								
							}
						});
					}
				}
			}
		}, 0, timeLapse);
	}

	/**
	 * starts the challenge game after initial steps of grid preparation.
	 */
	public void startChallengePlay() {

		completionTime = 0;
		levelTime = challengeToPlay.getChallengeTime();
		// A missing, empty or "0" time falls back to 30 seconds, and the block size falls back to
		// 5, so parseInt gets a usable number.
		if (levelTime == null || levelTime.isEmpty()
				|| levelTime.equalsIgnoreCase("0"))
			levelTime = "30";
		String difficulty = challengeToPlay.getBlockSize();
		if (difficulty == null || difficulty.isEmpty()
				|| difficulty.equalsIgnoreCase("0"))
			difficulty = "5";
		numbRowsCol = difficulty;

		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// The picture loads asynchronously. If loading fails or is cancelled, the activity closes,
		// since the challenge cannot be played without it.
		imageLoader.loadImage(challengeToPlay.getFilePath(),
				displayImageOptions, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						progressChallengeImg.setVisibility(View.GONE);
						context.finish();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap bitmap) {
						playViewInnerLayout.setVisibility(View.VISIBLE);
						hints.setVisibility(View.VISIBLE);
						timerLayout.setVisibility(View.VISIBLE);
						timeBarDotsImg.setVisibility(View.VISIBLE);

						int gridSize = Integer.parseInt(numbRowsCol);
						
						Drawable drawable = Utils.convertBitmapToDrawable(
								context, bitmap);
						// Grid, timer and sound start only once a usable drawable exists. Without
						// one the activity closes.
						if (drawable == null) {
							context.finish();
						} else {
							// Background music is paused first so it does not play over the timer
							// sound.
							Utils.pauseBackgroundMusic(context);
							pgh.generatePictureGrid(drawable, gridSize);
							runTimer();

							mp.start();
							if (onChallengePictureDownload != null)
								onChallengePictureDownload
										.onChallengePictureDownloaded(drawable);
						}

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						progressChallengeImg.setVisibility(View.GONE);
						context.finish();
					}
				});
	}

	/**
	 * Plays the picture grid.
	 * 
	 * @param catToPlay
	 *            selected category
	 * @param pictureToPlay
	 *            selected picture to play
	 * @param drawable
	 *            picture drawable
	 */
	public void playPicture(Category catToPlay, Picture pictureToPlay,
			Drawable drawable) {
		this.catToPlay = catToPlay;
		isPlayingChallenge = false;
		this.pictureToPlay = pictureToPlay;
		pictureDrawable = drawable;
		completionTime = 0;
		// Category play always has a 30 second level.
		levelTime = "30";
		int difficulty = Integer.parseInt(catToPlay.getDifficultyLevel());
		// Rows and columns are the difficulty level plus 3, so level 2 gives a 5 by 5 grid.
		difficulty += 3;
		numbRowsCol = String.valueOf(difficulty);
		int gridSize = Integer.parseInt(numbRowsCol);
		pgh.generatePictureGrid(drawable, gridSize);
		runTimer();
		mp.start();
	}

	/**
	 * Plays the next picture from the same category. It prepares the grid as
	 * per current difficulty level.
	 * 
	 * @param drawable
	 *            picture drawable
	 */
	public void playNext(Drawable drawable) {
		pictureDrawable = drawable;
		mp.start();
		int difficulty = Integer.parseInt(catToPlay.getDifficultyLevel());
		difficulty += 3;
		numbRowsCol = String.valueOf(difficulty);
		int gridSize = Integer.parseInt(numbRowsCol);
		// The shown block count is set to the same value as the grid size. rePlay resets the
		// counters and schedules the timer anew.
		pgh.setPicture(drawable);
		pgh.setRowsColNumb(gridSize);
		pgh.setNoOfShownBlocks(difficulty);
		rePlay();
	}

	/**
	 * Plays the next picture and changes the difficulty level of the grid as
	 * per the category's difficulty level.
	 * 
	 * @param drawable
	 *            picture drawable
	 */
	public void playNextAndChangeDifficulty(Drawable drawable) {
		pictureDrawable = drawable;
		mp.start();
		int difficulty = Integer.parseInt(catToPlay.getDifficultyLevel());
		numbRowsCol = String.valueOf(difficulty + 3);
		int gridSize = Integer.parseInt(numbRowsCol);
		pgh.changeDifficultyOfGrid(drawable, gridSize);
		rePlay();
	}

	/**
	 * Restarts the play game with new pictures
	 */
	public void rePlay() {
		// Nothing is reset until a level time has been set by an earlier play.
		if (levelTime != null) {
			completionTime = 0;
			timeTrack = 0;
			timeInSeconds = Integer.parseInt(levelTime);
			timeTv.setText(String.valueOf(timeInSeconds));
			int timeInMilliSeconds = timeInSeconds * 1000;
			timeLapse = Utils.roundUp(timeInMilliSeconds, 360);
			progress = 0;
			timerProgress.resetCount();
			isPaused = false;
			isResultPopShown = false;
			// Added time may have restarted the timer at a longer tick, so it starts again at
			// this round's tick length.
			timer.cancel();
			scheduleTimer();
		}

	}

	/**
	 * Ends the current game, stops timer, sound and blinking animation of grid.
	 */
	public void endPlay() {
		if (timer != null)
			timer.cancel();
		mp.stop();
		pgh.stopBlockBlinking();
	}

	/**
	 * Pause the current game.
	 */
	public void pausePlay() {
		if (mp != null) {
			mp.pause();
		}
		isPaused = true;
	}

	/**
	 * Resume the current game.
	 */
	public void resumePlay() {
		if (mp != null) {
			// The sound restarts only if play was actually paused.
			if (isPaused)
				mp.start();
		}
		isPaused = false;
	}

	/**
	 * Increase time of timer clock.
	 */
	public void incrementTime(int timeInc) {
		timeInSeconds += timeInc;
		timeTv.setText(String.valueOf(timeInSeconds));
		if (timeInSeconds >= Integer.parseInt(levelTime)) {
			// The added time reached or passed the level time, so the wheel restarts and spreads
			// its 360 steps over the whole new time: the timer starts again, ticking at the new
			// length.
			timeLapse = Utils.roundUp(timeInSeconds * 1000, 360);
			progress = 0;
			timerProgress.resetCount();
			timer.cancel();
			scheduleTimer();
		} else {
			int timeIncInMilliSeconds = timeInc * 1000;
			// Otherwise the wheel steps back by as many ticks as the added seconds cover. For
			// example, 10 s with 84 ms ticks is 120 steps. The tick length stays unchanged, and
			// progress never goes below 0.
			int progressInc = Utils.roundUp(timeIncInMilliSeconds, timeLapse);
			if(progress <= progressInc)
				progress = 0;
			else 
				progress = progress - progressInc;
			
			timerProgress.setProgress(progress);
		}

	}

	/**
	 * Check if the selected answer is correct or not. According to result a pop
	 * up fragment is shown.
	 */
	void checkAnswer() {
		// Pausing first stops the timer from counting while the result dialog is shown.
		pausePlay();
		String selectedAnswer = getSelectedAnswer();
		isResultPopShown = true;

		if (isPlayingChallenge) {
			String correctAnswer = challengeToPlay.getCorrectAnswer();
			ResultHandler result = new ResultHandler(context, challengeToPlay,
					timeInSeconds, completionTime, isHintUsedInChallenge);

			// Commit errors are only logged. completionTime is reset either way.
			try {
				// Answers are compared ignoring case.
				if (selectedAnswer.equalsIgnoreCase(correctAnswer)) {
					FragmentTransaction ftResult = context
							.getSupportFragmentManager().beginTransaction();
					ChallengeWinDialogFragment winDialog = ChallengeWinDialogFragment
							.newInstance(result, playResult);
					ftResult.add(winDialog, null);
					ftResult.commit();
				} else {
					FragmentTransaction ftResult = context
							.getSupportFragmentManager().beginTransaction();
					ChallengeLoseDialogFragment loseDialog = ChallengeLoseDialogFragment
							.newInstance(result, playResult);
					ftResult.add(loseDialog, null);
					ftResult.commit();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			finally {

				completionTime = 0;
			}

		} else {
			// With no picture set, no dialog is shown and play stays paused.
			if (pictureToPlay != null) {
				String correctAnswer = pictureToPlay.getCorrectAnswer();
				if (selectedAnswer.equalsIgnoreCase(correctAnswer)) {
					ResultHandler result = new ResultHandler(context, catToPlay,
							pictureToPlay, timeInSeconds, completionTime);
					FragmentTransaction ftResult = context
							.getSupportFragmentManager().beginTransaction();
					WinDialogFragment winDialog = WinDialogFragment.newInstance(result,
							playResult, catToPlay);
					ftResult.add(winDialog, null);
					// commitAllowingStateLoss adds the dialog even after the activity has saved
					// its state. The dialog may then be missing after a restore.
					ftResult.commitAllowingStateLoss();
				} else {
					ResultHandler result = new ResultHandler(context, catToPlay,
							pictureToPlay, timeInSeconds, completionTime);
					FragmentTransaction ftResult = context
							.getSupportFragmentManager().beginTransaction();
					LoseDialogFragment loseDialog = LoseDialogFragment
							.newInstance(result, playResult, catToPlay,
									isFailedByTimeOut);
					ftResult.add(loseDialog, null);
					ftResult.commitAllowingStateLoss();
				}
				completionTime = 0;
				// The timeout flag is cleared once it has been passed to the lose dialog, so the
				// next round starts without it.
				isFailedByTimeOut = false;
			}
		}
	}

	private void initializeSound() {
		try {
			mp = new MediaPlayer();
			AssetFileDescriptor afd = context.getAssets().openFd(
					"music/timer.mp3");
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
			// Looping keeps the tick sound going for the whole countdown. Setup errors are only
			// logged, and the player is then left unprepared.
			mp.setLooping(true);
			mp.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getSelectedAnswer() {
		return selectedAnswer;
	}

	public void setSelectedAnswer(String selectedAnswer) {
		this.selectedAnswer = selectedAnswer;
	}

	public Picture getPictureToPlay() {
		return pictureToPlay;
	}

	public void setPictureToPlay(Picture pictureToPlay) {
		this.pictureToPlay = pictureToPlay;
	}

	public void setOnPlayResultListener(OnPlayResultListener onPlayResult) {
		this.playResult = onPlayResult;
	}

	/**
	 * Set challenge picture download listener
	 * 
	 * @param onChallengePictureDownload
	 *            listener notified when the challenge picture is downloaded
	 */
	public void setOnChallengePictureDownloadListener(
			OnChallengePictureDownloadListener onChallengePictureDownload) {
		this.onChallengePictureDownload = onChallengePictureDownload;
	}

	public Category getCatToPlay() {
		return catToPlay;
	}

	public void setCatToPlay(Category catToPlay) {
		this.catToPlay = catToPlay;
	}

	public boolean isHintUsedInChallenge() {
		return isHintUsedInChallenge;
	}

	public void setIsHintUsedInChallenge(boolean isHintUsedInChallenge) {
		this.isHintUsedInChallenge = isHintUsedInChallenge;
	}

}
