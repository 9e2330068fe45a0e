/*
 * End-of-challenge dialog for a won round. It records the win and shows the score, the correct
 * answer, a one-to-three star rating and the guessed picture. The player can quit or share the
 * score through the Facebook share dialog. newInstance sets the ResultHandler and the
 * OnPlayResultListener directly on the instance. onCreateDialog initialises the SDK and creates
 * the CallbackManager and ShareDialog, then calls levelWon, calculateScore(true) and
 * saveChallengeResult in that order. The share outcome returns through onActivityResult into the
 * CallbackManager, which calls onSuccess, onCancel or onError here. The share button is shown only
 * when Utils.isLoggedIn() is true.
 */
package com.telralin.play;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.telralin.R;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class ChallengeWinDialogFragment extends DialogFragment implements
		View.OnTouchListener, FacebookCallback<com.facebook.share.Sharer.Result> {

	Context context;
	Dialog myDialog;
	TextView scoreLbl, scoreTv, correctAnswer, fbShareLbl;
	EFStrokeTextView challengeCompletedLbl;

	ImageView quit, imgStar1, imgStar2, imgStar3, pictureToGuess;
	RelativeLayout fbShareBtn;
	OnPlayResultListener onPlayResultListener;

	ResultHandler resultHandler;
	CallbackManager callbackManager;
	ShareDialog shareDialog;

	int timeInSeconds;
	/**
	 * Kept in a field so that publishStory can put it into the share title.
	 */
	int score;

	public static ChallengeWinDialogFragment newInstance(
			ResultHandler resultHandler,
			OnPlayResultListener onPlayResultListener) {

		ChallengeWinDialogFragment fragment = new ChallengeWinDialogFragment();
		fragment.resultHandler = resultHandler;
		fragment.onPlayResultListener = onPlayResultListener;

		return fragment;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity();

		myDialog = new Dialog(context);

		// The SDK is initialised before the CallbackManager and ShareDialog are created on the
		// next lines.
		FacebookSdk.sdkInitialize(context);
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);

		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		myDialog.setContentView(R.layout.fragment_dialog_challenge_won);
		setCancelable(false);
		myDialog.setCanceledOnTouchOutside(false);

		challengeCompletedLbl = (EFStrokeTextView) myDialog
				.findViewById(R.id.congratulations);
		imgStar1 = (ImageView) myDialog.findViewById(R.id.img_star_rate1);
		imgStar2 = (ImageView) myDialog.findViewById(R.id.img_star_rate2);
		imgStar3 = (ImageView) myDialog.findViewById(R.id.img_star_rate3);
		pictureToGuess = (ImageView) myDialog.findViewById(R.id.img_pic);
		fbShareBtn = (RelativeLayout) myDialog.findViewById(R.id.btn_fbShare);
		fbShareLbl = (TextView) myDialog.findViewById(R.id.txt_share);
		correctAnswer = (TextView) myDialog.findViewById(R.id.lbl_correct_answer);
		scoreLbl = (TextView) myDialog.findViewById(R.id.lbl_score);
		scoreTv = (TextView) myDialog.findViewById(R.id.tv_score);
		quit = (ImageView) myDialog.findViewById(R.id.img_quit);
		fbShareBtn = (RelativeLayout) myDialog.findViewById(R.id.btn_fbShare);
		
		challengeCompletedLbl.setStrokeWidth(2);
		challengeCompletedLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));
		Utils.setForteFont(context, challengeCompletedLbl);
		Utils.setFont(context, correctAnswer);
		Utils.setFont(context, scoreLbl);
		Utils.setFont(context, scoreTv);
		Utils.setFont(context, fbShareLbl);
		quit.setOnTouchListener(this);
		fbShareBtn.setOnTouchListener(this);
		quit.setSoundEffectsEnabled(false);
		fbShareBtn.setSoundEffectsEnabled(false);
		Utils.playSoundWin(context);

		// Registering routes share outcomes to this fragment's onSuccess, onCancel and onError.
		shareDialog.registerCallback(callbackManager, this);

		if (Utils.isLoggedIn()) {
			fbShareBtn.setVisibility(View.VISIBLE);
		} else {
			fbShareBtn.setVisibility(View.GONE);
		}

		// The elapsed time is read before levelWon is called; setStarRating later caps it at the
		// challenge limit.
		timeInSeconds = resultHandler.getTimeInSeconds();

		resultHandler.levelWon();

		score = resultHandler.calculateScore(true);
		scoreTv.setText(String.valueOf(score));

		correctAnswer.setText(Utils.capitalizeFirstLettersInName(resultHandler
				.getChallengeToPlay().getCorrectAnswer()));

		resultHandler.saveChallengeResult();

		setStarRating();

		Drawable previousDrawable = ((PlayScreen) getActivity()).currentLoadedDrawable;

		if (previousDrawable != null) {
			Utils.setBackground(pictureToGuess, previousDrawable);
		}

		return myDialog;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {

		boolean result = false;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Utils.playSoundButtonTap(context);
			Utils.scaleDownAnimation(context, v);
			result = true;
			break;

		case MotionEvent.ACTION_UP:
			Utils.scaleUpAnimation(context, v);
			result = true;

			switch (v.getId()) {
			case R.id.img_quit:
				// Here the dialog is dismissed before the listener is notified, whereas the share
				// button leaves the dialog open.
				myDialog.dismiss();
				onPlayResultListener.onEndGamePlay(false);
				break;

			case R.id.btn_fbShare:
				// Without a connection, only a no-internet toast is shown and nothing is shared.
				if (Utils.hasConnection(context)) {
					publishScore();
				} else {
					Utils.showToast_msg(context,
							getString(R.string.no_internet));
				}
				break;
			default:
				break;
			}

			break;
		}

		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passing the result to the CallbackManager is what lets the share dialog report back
		// through the FacebookCallback methods.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Parses the challenge's time limit string as an int and caps the elapsed time at it, then
	 * gets a percentage from Utils.calculateRatingPercentage. A percentage above 80 lights all
	 * three stars, 51 to 80 lights two, and anything lower lights one; for example 80 lights two
	 * stars and 81 lights three. A non-numeric limit makes parseInt throw NumberFormatException.
	 */
	private void setStarRating() {
		int challengeTime = Integer.parseInt(resultHandler
				.getChallengeToPlay().getChallengeTime());
		// For example, with a limit of 60 and 75 seconds elapsed, 60 is passed on.
		if (timeInSeconds >= challengeTime)
			timeInSeconds = challengeTime;

		int percent = Utils.calculateRatingPercentage(context,
				challengeTime, timeInSeconds);

		if (percent > 80) {
			Utils.setBackground(imgStar1,
					context.getResources()		
							.getDrawable(R.drawable.star_left_selected));
			Utils.setBackground(imgStar2,
					context.getResources()
							.getDrawable(R.drawable.star_middle_selected));
			Utils.setBackground(imgStar3,
					context.getResources()
							.getDrawable(R.drawable.star_right_selected));
		} else if (percent > 50 && percent <= 80) {
			Utils.setBackground(imgStar1,
					context.getResources()
							.getDrawable(R.drawable.star_left_selected));
			Utils.setBackground(imgStar2,
					context.getResources()
							.getDrawable(R.drawable.star_middle_selected));
		} else {
			Utils.setBackground(imgStar1,
					context.getResources()
							.getDrawable(R.drawable.star_left_selected));
		}
	}

	/**
	 * Only delegates to publishStory.
	 */
	private void publishScore() {
		publishStory();
	}

	private void publishStory() {

		// When link content cannot be shown, nothing happens and the user gets no message.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			// The title embeds the score field; a score of 120 gives "...with score 120. Beat me".
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle(
							"Hurray! " + "I have completed this challenge with "
									+ "score " + score + ". " + "Beat me")
					.setContentDescription(
							"TelraLin is a picture guessing fun game. You have a hidden picture and 4 choices to guess the picture. Guess pictures from you favourite categories and challenge your friends")
					.setContentUrl(
							Uri.parse("https://play.google.com/store/apps/details?id=com.example.telralin"))
					.setImageUrl(
							Uri.parse("http://telralin.example/themes/AdminLTE/img/telralin_icon.png"))
					.build();

			shareDialog.show(linkContent);
		}
	}

	/**
	 * A cancelled share is ignored.
	 */
	@Override
	public void onCancel() {

	}

	@Override
	public void onError(FacebookException error) {
		// Share errors are only printed as a stack trace; the user sees nothing.
		error.printStackTrace();
	}

	@Override
	public void onSuccess(com.facebook.share.Sharer.Result result) {

		// A successful share logs one analytics event with a single parameter naming the share
		// type.
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("Share Type", "Challenge Score");

		FlurryAgent.logEvent("Facebook Shared", eventParams);
	}
}
