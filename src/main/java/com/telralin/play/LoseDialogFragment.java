/*
 * Shows the level-lost dialog with the level score and total score, and records the loss. It must
 * be created through newInstance, which sets the result handler and play listener as fields and
 * puts the category and timeout flag into the arguments. onCreateDialog reads the arguments,
 * builds the view, tells the handler the level was lost, computes and saves the result, and keeps
 * whether the difficulty changed. Touches on the three image buttons then end play, open stats or
 * start the next level through the listener.
 */
package com.telralin.play;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.home.Category;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;

public class LoseDialogFragment extends DialogFragment implements View.OnTouchListener{

	Dialog myDialog;
	
	Context context;
	
	TextView totalScoreTv,scoreTv,failedGuessLbl,totalScoreLbl,scoreLbl;
	EFStrokeTextView loseLbl;
	ImageView quit,showStats,playNext;

	OnPlayResultListener onPlayResultListener;
	
	ResultHandler resultHandler;
	
	Category category;
	
	/**
	 * isDifficultyLevelChanged holds the value returned by saveResult and picks which next-level
	 * callback playNextLevel calls.
	 */
	boolean isFailedByTimeOut,isDifficultyLevelChanged;
	
	public static LoseDialogFragment newInstance(ResultHandler resultHandler,OnPlayResultListener onPlayResultListener,Category category,boolean isFailedByTimeOut)
	{
		LoseDialogFragment fragment = new LoseDialogFragment();
		fragment.onPlayResultListener = onPlayResultListener;
		fragment.resultHandler = resultHandler;
        Bundle bundle = new Bundle();
        bundle.putSerializable("categoryobj", category);
        // The Boolean is boxed and stored as a Serializable, then read back with a cast in
        // onCreateDialog.
        bundle.putSerializable("isTimeOutFail", isFailedByTimeOut);
        fragment.setArguments(bundle);
		return fragment;
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity();
		myDialog = new Dialog(context);
		category = (Category) getArguments().getSerializable("categoryobj");
		isFailedByTimeOut = (Boolean) getArguments().getSerializable("isTimeOutFail");
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	  	myDialog.setContentView(R.layout.fragment_dialog_level_lose);
	  	// With back and outside touches disabled, the dialog closes only through the replay or
	  	// next-level buttons.
	  	setCancelable(false);
	    myDialog.setCanceledOnTouchOutside(false);
		
		loseLbl = (EFStrokeTextView) myDialog.findViewById(R.id.lbl_lose);
		failedGuessLbl = (TextView) myDialog.findViewById(R.id.lbl_failed);
		scoreLbl = (TextView) myDialog.findViewById(R.id.lbl_score);
		totalScoreLbl = (TextView) myDialog.findViewById(R.id.lbl_total_score);
		scoreTv = (TextView) myDialog.findViewById(R.id.tv_score);
		totalScoreTv = (TextView) myDialog.findViewById(R.id.tv_total_score);
		
		// The quit view is bound to img_replay; tapping it dismisses the dialog and ends play
		// through onEndGamePlay(false).
		quit = (ImageView) myDialog.findViewById(R.id.img_replay);
		showStats = (ImageView) myDialog.findViewById(R.id.img_show_stats);
		playNext = (ImageView) myDialog.findViewById(R.id.img_play_next_level);
		
		loseLbl.setStrokeWidth(2);
		loseLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));
		
		
		//Setting the type face
		
		Utils.setForteFont(context, loseLbl);
		
		Utils.setFont(context, failedGuessLbl);
		Utils.setFont(context, scoreLbl);
		Utils.setFont(context, totalScoreLbl);
		Utils.setFont(context, scoreTv);
		Utils.setFont(context, totalScoreTv);
		
		quit.setOnTouchListener(this);
		showStats.setOnTouchListener(this);
		playNext.setOnTouchListener(this);
		
		quit.setSoundEffectsEnabled(false);
		showStats.setSoundEffectsEnabled(false);
		playNext.setSoundEffectsEnabled(false);
		
		Utils.playSoundLose(context);
		
		if(isFailedByTimeOut)
			loseLbl.setText(context.getString(R.string.timer_out));
		else
			loseLbl.setText(context.getString(R.string.level_failed));
		
		// These handler calls run each time the dialog is created, in this order; the score is
		// computed with false for a lost level, and saveResult reports whether the difficulty
		// changed.
		resultHandler.levelLose();
		int score = resultHandler.calculateScore(false);
		scoreTv.setText(String.valueOf(score));
		totalScoreTv.setText(String.valueOf(resultHandler.getTotalScore()));
		isDifficultyLevelChanged = resultHandler.saveResult();
		return myDialog;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN plays the tap sound and shrinks the button, ACTION_UP restores it and acts
		// on it; any other action returns false.
		boolean eventConsumed = true;
		switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
        	 Utils.playSoundButtonTap(context);
        	 Utils.scaleDownAnimation(context, v);
             break;
         case MotionEvent.ACTION_UP:
        	 Utils.scaleUpAnimation(context, v);
             switch (v.getId()) 
				{	
				case R.id.img_show_stats:
					// Stats open only with a connection; either way this dialog stays open.
					if(Utils.hasConnection(context))
					{
						Intent i=new Intent(context,StatsActivity.class);
						i.putExtra("categoryobj", category);
						context.startActivity(i);
					}
					else
						Utils.showToast_msg(context, context.getString(R.string.no_internet));
					break;
				case R.id.img_replay:
					myDialog.dismiss();
					onPlayResultListener.onEndGamePlay(false);
					break;
				case R.id.img_play_next_level:
					myDialog.dismiss();
					playNextLevel();
					break;
				}
             break;
         default:
        	 eventConsumed = false;
             break;
		}
		return eventConsumed;
	}
	private void playNextLevel()
	{
		if(isDifficultyLevelChanged)
			onPlayResultListener.onPlayNextAndChangeDifficulty();
		else
			onPlayResultListener.onPlayNext();
	}
}
