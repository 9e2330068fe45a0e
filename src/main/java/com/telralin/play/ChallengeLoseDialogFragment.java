/*
 * End-of-challenge dialog for a lost round: it records the loss, shows the score and the correct
 * answer, saves the result and offers only a quit control. The ResultHandler travels as a
 * serializable argument and is read back in onCreateDialog, while newInstance sets the
 * OnPlayResultListener directly on the instance. Building the dialog calls ResultHandler in a
 * fixed order: levelLose, then calculateScore(true), then saveChallengeResult. The quit image
 * scales down on press and, on release, ends play and dismisses the dialog. The hosting activity
 * must be a PlayScreen, since its currentLoadedDrawable is read.
 */
package com.telralin.play;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;

public class ChallengeLoseDialogFragment extends DialogFragment implements
		View.OnTouchListener {

	Context context;
	Dialog myDialog;
	TextView failedGuessLbl, scoreLbl, scoreTv,
			correctAnswerLbl;
	EFStrokeTextView challengeFailed;

	ImageView quit, pictureToGuess;

	OnPlayResultListener onPlayResultListener;

	ResultHandler resultHandler;

	public static ChallengeLoseDialogFragment newInstance(
			ResultHandler resultHandler,
			OnPlayResultListener onPlayResultListener) {

		ChallengeLoseDialogFragment fragment = new ChallengeLoseDialogFragment();
		// The listener is a plain field rather than a Bundle entry, so only the instance returned
		// here holds it.
		fragment.onPlayResultListener = onPlayResultListener;

		Bundle bundle = new Bundle();
		bundle.putSerializable("resulthandlerobj", resultHandler);
		fragment.setArguments(bundle);
		return fragment;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity();

		myDialog = new Dialog(context);

		resultHandler = (ResultHandler) getArguments().getSerializable(
				"resulthandlerobj");

		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		myDialog.setContentView(R.layout.fragment_dialog_challenge_lose);
		setCancelable(false);
		myDialog.setCanceledOnTouchOutside(false);

		challengeFailed = (EFStrokeTextView) myDialog
				.findViewById(R.id.lbl_challenge_failed);
		scoreLbl = (TextView) myDialog.findViewById(R.id.lbl_score);
		scoreTv = (TextView) myDialog.findViewById(R.id.tv_score);
		failedGuessLbl = (TextView) myDialog.findViewById(R.id.lbl_failed);
		correctAnswerLbl = (TextView) myDialog
				.findViewById(R.id.lbl_correct_answer);
		quit = (ImageView) myDialog.findViewById(R.id.img_quit);
		pictureToGuess = (ImageView) myDialog.findViewById(R.id.img_pic);
		
		challengeFailed.setStrokeWidth(2);
		challengeFailed.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));
		
		Utils.setForteFont(context, challengeFailed);
		Utils.setFont(context, failedGuessLbl);
		Utils.setFont(context, scoreLbl);
		Utils.setFont(context, scoreTv);
		Utils.setFont(context, correctAnswerLbl);
		Utils.playSoundLose(context);
		
		// The loss is recorded before the score is calculated and the result saved, and the three
		// calls keep that order.
		resultHandler.levelLose();

		int score = resultHandler.calculateScore(true);
		scoreTv.setText(String.valueOf(score));

		quit.setOnTouchListener(this);

		// The platform click sound is turned off; the tap sound comes from onTouch on ACTION_DOWN
		// instead.
		quit.setSoundEffectsEnabled(false);

		resultHandler.saveChallengeResult();

		correctAnswerLbl
				.setText(Utils.capitalizeFirstLettersInName(resultHandler
						.getChallengeToPlay().getCorrectAnswer()));

		// Reuses the picture already loaded by PlayScreen; when that is null, the image view keeps
		// its layout background.
		Drawable previousDrawable = ((PlayScreen) getActivity()).currentLoadedDrawable;

		if (previousDrawable != null) {
			Utils.setBackground(pictureToGuess, previousDrawable);
		}

		return myDialog;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {

		// Only ACTION_DOWN and ACTION_UP return true and act; any other action, such as a move,
		// returns false and does nothing.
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
				// The listener is told play ended before the dialog is dismissed.
				onPlayResultListener.onEndGamePlay(false);
				break;
			default:
				break;
			}

			myDialog.dismiss();

			break;
		}

		return result;
	}
}
