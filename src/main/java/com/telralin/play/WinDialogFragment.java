/*
 * Shows the level-won dialog with the correct answer, the level score, the total score and a
 * one-to-three star rating. newInstance keeps the result handler and play listener in fields and
 * puts the category into the arguments. onCreateDialog builds an untitled dialog that cannot be
 * cancelled and wires its views. It then calls ResultHandler in the order levelWon,
 * calculateScore, getTotalScore and saveResult; the last call's boolean decides which next-level
 * callback fires. Button actions run on ACTION_UP: open StatsActivity, share a link through the
 * Facebook ShareDialog, play the next level or go home. Share results come back through
 * onActivityResult into the CallbackManager, which calls this fragment's FacebookCallback methods.
 */
package com.telralin.play;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.telralin.R;
import com.telralin.home.Category;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class WinDialogFragment extends DialogFragment implements View.OnTouchListener,FacebookCallback<Sharer.Result>
{

	Context context;
	Dialog myDialog;
	EFStrokeTextView congratulations;
	OnPlayResultListener onPlayResultListener;
	ImageView imgStar1,imgStar2,imgStar3;
	ImageView gotoHome,playNextLevel,showStats;
	ResultHandler resultHandler;
	ImageView pictureToGuess;
	RelativeLayout fbShareBtn;
	TextView correctAnswer, scoreTv, totalScoreTv,scoreLbl, totalScoreLbl, shareTv;
	int totalScore,timeInSeconds;
	Category category;
	boolean isDifficultyLevelChanged;

	CallbackManager callbackManager;	
	ShareDialog shareDialog;
	
	/**
	 * Only the category goes into the arguments bundle; the handler and listener are assigned
	 * straight to fields of the new fragment.
	 */
	public static WinDialogFragment newInstance(ResultHandler resultHandler, OnPlayResultListener onPlayResultListener ,Category category) 
	{
		
		WinDialogFragment fragment = new WinDialogFragment();
		
		fragment.onPlayResultListener = onPlayResultListener;
		
		fragment.resultHandler = resultHandler;
		
		Bundle bundle = new Bundle();
		
		bundle.putSerializable("categoryobj", category);
		
		fragment.setArguments(bundle);
		
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		
		context = getActivity();
		
		myDialog = new Dialog(context);

		category = (Category) getArguments().getSerializable("categoryobj");
		
		// The Facebook SDK is initialised before the CallbackManager and ShareDialog below are
		// created.
		FacebookSdk.sdkInitialize(context);
		
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		myDialog.setContentView(R.layout.fragment_dialog_level_win);

		// With both calls, neither the back key nor a tap outside closes the dialog, so the user
		// has to pick one of its buttons.
		setCancelable(false);

		myDialog.setCanceledOnTouchOutside(false);
		
		callbackManager = CallbackManager.Factory.create();
		
		// Built on this fragment, so the share activity's result comes back to this fragment's
		// onActivityResult.
		shareDialog = new ShareDialog(this);		
		
		congratulations = (EFStrokeTextView) myDialog.findViewById(R.id.congratulations);
		
		imgStar1 = (ImageView) myDialog.findViewById(R.id.img_star_rate1);
		imgStar2 = (ImageView) myDialog.findViewById(R.id.img_star_rate2);
		imgStar3 = (ImageView) myDialog.findViewById(R.id.img_star_rate3);
		
		pictureToGuess = (ImageView) myDialog.findViewById(R.id.img_pic);
		
		fbShareBtn = (RelativeLayout) myDialog.findViewById(R.id.btn_fbShare);

		shareTv = (TextView) myDialog.findViewById(R.id.txt_share);		
		correctAnswer = (TextView) myDialog.findViewById(R.id.lbl_correct_answer);
		scoreLbl = (TextView) myDialog.findViewById(R.id.lbl_score);		
		scoreTv = (TextView) myDialog.findViewById(R.id.tv_score);		
		totalScoreLbl = (TextView) myDialog.findViewById(R.id.lbl_total_score);
		totalScoreTv = (TextView) myDialog.findViewById(R.id.tv_total_score);		
		
		gotoHome = (ImageView) myDialog.findViewById(R.id.img_goto_home);
		playNextLevel = (ImageView) myDialog.findViewById(R.id.img_play_next_level);
		showStats = (ImageView) myDialog.findViewById(R.id.img_show_stats);
		
		congratulations.setStrokeWidth(2);
		congratulations.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));
		
		Utils.setForteFont(context, congratulations);
		Utils.setFont(context, correctAnswer);
		Utils.setFont(context, scoreLbl);
		Utils.setFont(context, totalScoreLbl);
		Utils.setFont(context, scoreTv);
		Utils.setFont(context, totalScoreTv);
		Utils.setFont(context, shareTv);
		
		gotoHome.setOnTouchListener(this);
		playNextLevel.setOnTouchListener(this);
		fbShareBtn.setOnTouchListener(this);
		showStats.setOnTouchListener(this);
		
		gotoHome.setSoundEffectsEnabled(false);		
		playNextLevel.setSoundEffectsEnabled(false);
		fbShareBtn.setSoundEffectsEnabled(false);
		showStats.setSoundEffectsEnabled(false);
		
		Utils.playSoundWin(context);
		
		category = (Category) getArguments().getSerializable("categoryobj");
		
		timeInSeconds = resultHandler.getTimeInSeconds();
		
		correctAnswer.setText(Utils.capitalizeFirstLettersInName(resultHandler.pictureToPlay.getCorrectAnswer()));
		
		// Sets the PlayScreen flag that StatsActivity also sets, before the stats button can open
		// that screen.
		PlayScreen.isActivityResumedToStatsScreen = true;
		
		shareDialog.registerCallback(callbackManager, this);
		
		// The share button appears only when Utils reports a login; otherwise it is removed from
		// the layout.
		if(Utils.isLoggedIn()){		
			fbShareBtn.setVisibility(View.VISIBLE);
		}else{
			fbShareBtn.setVisibility(View.GONE);
		}
		
		// The calls run in this order, so the score and total shown are read before saveResult;
		// keep the sequence when changing ResultHandler use.
		resultHandler.levelWon();
		
		int score = resultHandler.calculateScore(false);
		
		scoreTv.setText(String.valueOf(score));
		
		totalScore = resultHandler.getTotalScore();
		
		totalScoreTv.setText(String.valueOf(totalScore));
		
		// Kept for playNextLevel, where true chooses onPlayNextAndChangeDifficulty and false
		// chooses onPlayNext.
		isDifficultyLevelChanged = resultHandler.saveResult();
		
		setStarRating();
		
		// The host activity must be a PlayScreen for this cast; with no drawable loaded, the
		// picture view keeps its layout background.
		Drawable drawable = ((PlayScreen) getActivity()).currentLoadedDrawable;
		
		if(drawable != null)
			Utils.setBackground(pictureToGuess, drawable);
		
		return myDialog;
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwarding to the CallbackManager is what delivers onSuccess, onCancel or onError after
	    // a share.
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		// Returns true on ACTION_DOWN so the view also receives the ACTION_UP that triggers the
		// button's action.
		boolean result = false;
		switch (motionEvent.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			result = true;
			
			Utils.playSoundButtonTap(context);
			
			Utils.scaleDownAnimation(context, view);
			
			break;
		case MotionEvent.ACTION_UP:
			Utils.scaleUpAnimation(context, view);
			result = true;
			
			switch (view.getId())
			{

			case R.id.img_show_stats:
					// Without a connection only a toast is shown; otherwise StatsActivity gets the
					// category under the "categoryobj" key it reads in onCreate.
					if (Utils.hasConnection(context))
					{																	
						Intent i = new Intent(context, StatsActivity.class);
						i.putExtra("categoryobj", category);
						context.startActivity(i);								
						 
					}
					else
					{
						Utils.showToast_msg(context, context.getString(R.string.no_internet));
					}
										
				
				break;
			case R.id.btn_fbShare:

				if (Utils.hasConnection(context))
				{
					publishScore();
				}
				else
				{
					Utils.showToast_msg(context, getString(R.string.no_internet));
				}

				break;

			case R.id.img_play_next_level:
				
				// The dialog is dismissed before the listener is called, so the next screen or
				// level starts with no dialog left over.
				myDialog.dismiss();
				
				playNextLevel();				
				
				break;
			case R.id.img_goto_home:
				
				myDialog.dismiss();
				onPlayResultListener.onEndGamePlay(false);
				
				break;

			default:
				break;
			}
			
			break;

		default:
			break;
		}
		return result;
	}
	
	private void playNextLevel(){
		
		if(isDifficultyLevelChanged){
			onPlayResultListener.onPlayNextAndChangeDifficulty();
		}else{
			onPlayResultListener.onPlayNext();
		}
	
	}
	
	private void setStarRating(){
		
		// Caps the time at 30 so the rating is computed on a 30-second scale; for example, 45
		// seconds is rated as 30.
		if(timeInSeconds >= 30){
			timeInSeconds = 30;
		}
		
		int percentage = Utils.calculateRatingPercentage(context,30,timeInSeconds);
		
		// Above 80 percent lights three stars, 51 to 80 lights two, and 50 or below lights only
		// the left star; for example, 65 gives two stars.
		if (percentage > 80)
		{
			Utils.setBackground(imgStar1, context.getResources().getDrawable(R.drawable.star_left_selected));
			Utils.setBackground(imgStar2, context.getResources().getDrawable(R.drawable.star_middle_selected));
			Utils.setBackground(imgStar3, context.getResources().getDrawable(R.drawable.star_right_selected));

		}
		else if (percentage > 50 && percentage <= 80)
		{
			Utils.setBackground(imgStar1, context.getResources().getDrawable(R.drawable.star_left_selected));
			Utils.setBackground(imgStar2, context.getResources().getDrawable(R.drawable.star_middle_selected));
		}
		else
		{
			Utils.setBackground(imgStar1, context.getResources().getDrawable(R.drawable.star_left_selected));
		}
	}
	
	private void publishScore(){
		
		publishStory();
	}
	
	private void publishStory() {		
		 // Shares only when a link-sharing dialog can be shown, and does nothing otherwise. The
		 // title carries the total score and the category title, for example a total of 120.
		 if (ShareDialog.canShow(ShareLinkContent.class)) {
			 ShareLinkContent linkContent = new ShareLinkContent.Builder()
			      .setContentTitle("I have total score "+totalScore+" in "+resultHandler.catToPlay.getCategoryTitle()+" category. Beat me")
			      .setContentDescription("TelraLin is a picture guessing fun game. You have a hidden picture and 4 choices to guess the picture. Guess pictures from you favourite categories and challenge your friends")
			      .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.example.telralin"))
			      .setImageUrl(Uri.parse("http://telralin.example/themes/AdminLTE/img/telralin_icon.png"))
			      .build();
			  
			  shareDialog.show(linkContent);
	    }		
	}

	@Override
	public void onSuccess(Sharer.Result result) {
		// Only a successful share is recorded, as one analytics event tagged as a normal score
		// share.
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("Share Type", "Normal Score");		    		    
	    FlurryAgent.logEvent("Facebook Shared", eventParams);
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onError(FacebookException e) {
	}
}
