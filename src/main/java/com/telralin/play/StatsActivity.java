/*
 * Shows the high-score leaderboard for one category on two tabs: all players and the user's
 * friends. onCreate wires the views, paints the tabs, reads the category from the intent and, when
 * a connection exists, sends an asynchronous PUT request for the scores. The response callback
 * hides the spinner and turns the "topscore" array into a list. It builds the all-stats fragment
 * from that list and loads it into the container. If the user has a non-empty Facebook id, it also
 * parses "friendscore" into the friends fragment. Tab clicks swap the two fragments with slide
 * animations, and statsType records the shown tab so that setTabs can highlight it.
 */
package com.telralin.play;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenjuly.mylibrary.SpinnerLoader;
import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.home.Category;
import com.telralin.sqlite.User;
import com.telralin.utils.Commons;
import com.telralin.utils.FragmentHandler;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.Utils;
import com.telralin.webservices.AsyncInvokeURLTask;
import com.telralin.webservices.Method;
import com.telralin.webservices.Urls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsActivity extends FragmentActivity implements View.OnClickListener,View.OnTouchListener{

	/**
	 * Tells which tab is on screen; onClick compares against it to ignore taps on the tab already
	 * shown, and setTabs paints from it.
	 */
	enum StatsType{
		eAllStats,
		eFriendsStats
	};
	
	/**
	 * Starts on the all-stats tab, because the first response loads only the all-stats fragment.
	 */
	StatsType statsType = StatsType.eAllStats; 
	Context context;
	RelativeLayout allStatsBtn,friendsStatsBtn;
	TextView allStatsLbl,friendsStatsLbl;
	ColorStateList tabLblColors;
	Button backBtn;
	SpinnerLoader statsProgress;
	Category category;
	/**
	 * Both lists are recreated in the response callback; until a response arrives, these lists and
	 * both fragments are null.
	 */
	ArrayList<Score> allStatsScoreList,friendsStatsScoreList;
	AllStatsFragment allStatsFragment;
	FriendsStatsFragment friendsStatsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Raises the same static PlayScreen flag that WinDialogFragment sets just before it opens
		// this screen.
		PlayScreen.isActivityResumedToStatsScreen = true;
		setContentView(R.layout.activity_stats);
		// Replaces the default handler for uncaught exceptions, for every thread that has no
		// handler of its own, with one built from this activity and SplashActivity.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this,
					SplashActivity.class));
		// uIint must run before setTabs, because setTabs colors the labels and restores
		// tabLblColors, and uIint assigns both.
		uIint();
		setTabs();
		// The launching intent must carry a Category under "categoryobj", as WinDialogFragment's
		// stats button does; getExtras() returns null when there are no extras.
		category = (Category) getIntent().getExtras().getSerializable("categoryobj");
		try {
			if(Utils.hasConnection(context)){				
					getHighScores();
				}else{
					Utils.showToast_msg(context, context.getString(R.string.no_internet));
				}
		} catch (Exception e) {e.printStackTrace();}
	}

	
	@Override
	public void onClick(View v) {
		
		Utils.playSoundButtonTap(context);
		
		switch (v.getId()) {		
		case R.id.btn_all_stats:
			
			// A tap on the tab already shown does nothing, so no transaction is committed twice
			// for the same state.
			if(statsType != StatsType.eAllStats){

				// Slides in from the left and out to the right, the mirror of the friends branch's
				// animations.
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right);

				FragmentHandler fragmentHandler = new FragmentHandler(fragmentTransaction, R.id.fragment_container_stats);
				fragmentHandler.showFragment(friendsStatsFragment,allStatsFragment);

				statsType = StatsType.eAllStats;
				setTabs();
			}
			
		break;
		
		case R.id.btn_friends_stats:
			
			// The friends tab opens only when the session user has a non-empty Facebook id;
			// otherwise it shows the not-logged-in toast and the tab stays as it is.
			if(!Commons.USER_SESSION_DEFAULT.getFacebookId().equals("")){			
				
				if(statsType != StatsType.eFriendsStats){

					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_left);

					FragmentHandler fragmentHandler = new FragmentHandler(fragmentTransaction, R.id.fragment_container_stats);
					fragmentHandler.addFragment(allStatsFragment,friendsStatsFragment,false);

					statsType = StatsType.eFriendsStats;
					setTabs();
				}

			}else{
				Utils.showToast_msg(context, context.getString(R.string.user_not_loggedin));
			}
			
		break;
		
		default:
			break;
		}
		
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true for ACTION_DOWN so the view keeps receiving the gesture; without it the
		// ACTION_UP that closes the screen would never arrive.
		boolean result = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			result = true;
			
			Utils.playSoundButtonTap(context);
			
			Utils.scaleDownAnimation(context, v);
			
			break;
		case MotionEvent.ACTION_UP:
			Utils.scaleUpAnimation(context, v);
			result = true;
			switch (v.getId()) {
			// The back button acts on release, after the scale-up animation has started, and
			// finishes this activity.
			case R.id.btn_back:
				finish();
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
	
	
	/**
	 * Sends {"user": Facebook id, "category": category id}, and the id may be an empty string.
	 * JSONObject.put can throw, which is why onCreate wraps the call in a try.
	 */
	private void getHighScores() throws Exception{		
				
		User user = Commons.USER_SESSION_DEFAULT;
		String userFbId = user.getFacebookId();
		String categoryId = category.getCategoryId();		
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("user", userFbId);
		jsonObject.put("category", categoryId);
		
		String url = Urls.base_url+"gethighscore.json";
		
		AsyncInvokeURLTask asyncInvokeURLTaskGetScores = new AsyncInvokeURLTask(url,Method.PUT,jsonObject,new AsyncInvokeURLTask.OnPostExecuteListener() {
			
			@Override
			public void onPostExecute(String response) {
				// Hidden first, so the spinner goes away whether the response is null, parses or
				// fails.
				statsProgress.setVisibility(View.GONE);
				Log.e(getClass().getSimpleName()+"Response_GetHighScores", String.valueOf(response));
				
				// A null response skips all parsing, leaving both fragments as they were.
				if(response != null){
					
					try {

						String id,fbid,name,picture,score;

						allStatsScoreList = new ArrayList<Score>();
						friendsStatsScoreList = new ArrayList<Score>();
						
						Score scoreObj;
						JSONObject jsobObj;
						
						JSONObject rootObj = new JSONObject(response);
						
						// optJSONArray yields null when the key is missing or holds no array, so a
						// missing block is skipped instead of raising JSONException.
						JSONArray topScoreArray = rootObj.optJSONArray("topscore");

						if (topScoreArray != null) {
							for (int i = 0; i < topScoreArray.length(); i++) {
													
								jsobObj = topScoreArray.getJSONObject(i);
								
								// optString returns "" for a missing key, so an entry with absent
								// fields still becomes a Score; scores stay strings.
								id = jsobObj.optString("id");
								fbid = jsobObj.optString("fbid");
								name = jsobObj.optString("name");						
								picture = jsobObj.optString("picture");						
								score = jsobObj.optString("score");

								scoreObj = new Score(id, fbid, name, picture, score);

								allStatsScoreList.add(scoreObj);	
								
								
							}
							
							// For example, a "topscore" array with two objects gives a fragment
							// listing two Scores; an empty array still loads a fragment with an
							// empty list.
							allStatsFragment = AllStatsFragment.newInstance(allStatsScoreList);

							if(allStatsFragment != null){

								FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

								FragmentHandler fragmentHandler = new FragmentHandler(fragmentTransaction, R.id.fragment_container_stats);
								fragmentHandler.loadFragment(allStatsFragment, false);

								// Repaints the tab labels so they match statsType once the loaded
								// fragment is shown.
								setTabs();
								
							}else{
								Log.e(getClass().getSimpleName(), "Error in creating fragment");
							}
														
						}
						
						// Uses the same empty-id check as the friends tab, so friendsStatsFragment
						// is only built for users who can open that tab.
						if(!Commons.USER_SESSION_DEFAULT.getFacebookId().equals("")){	
							
							JSONArray friendsScoreArray = rootObj.optJSONArray("friendscore");

							if (friendsScoreArray != null) {
								for (int i = 0; i < friendsScoreArray.length(); i++) {
														
									jsobObj = friendsScoreArray.getJSONObject(i);
									
									id = jsobObj.optString("id");
									fbid = jsobObj.optString("fbid");
									name = jsobObj.optString("name");						
									picture = jsobObj.optString("picture");						
									score = jsobObj.optString("score");

									scoreObj = new Score(id, fbid, name, picture, score);

									friendsStatsScoreList.add(scoreObj);										
								}							
							}
							
							// Built even when "friendscore" is absent, from the empty list; it is
							// not shown until the friends tab is tapped.
							friendsStatsFragment = FriendsStatsFragment.newInstance(friendsStatsScoreList);
							
						}
						
					} catch (JSONException e) {
						e.printStackTrace();						
					}
				}
			}
		});
		asyncInvokeURLTaskGetScores.execute();		
	}
	
	/**
	 * Marks the tab that matches statsType as selected and colors its label red; the other label
	 * takes back its laid-out color.
	 */
	private void setTabs(){
		
		if(statsType == StatsType.eAllStats){
			
			allStatsLbl.setTextColor(getResources().getColor(R.color.txt_red));
			friendsStatsLbl.setTextColor(tabLblColors);
			
			allStatsBtn.setSelected(true);
			friendsStatsBtn.setSelected(false);
			
		}else if(statsType == StatsType.eFriendsStats){
			
			friendsStatsLbl.setTextColor(getResources().getColor(R.color.txt_red));
			allStatsLbl.setTextColor(tabLblColors);
			
			allStatsBtn.setSelected(false);
			friendsStatsBtn.setSelected(true);			
		}
		
	}

	
	private void uIint() {
		
		context = this;
		allStatsBtn = (RelativeLayout) findViewById(R.id.btn_all_stats);
		friendsStatsBtn = (RelativeLayout) findViewById(R.id.btn_friends_stats);
		backBtn = (Button) findViewById(R.id.btn_back);
		statsProgress = (SpinnerLoader) findViewById(R.id.progress_stats);
		
		allStatsLbl = (TextView) findViewById(R.id.txt_all_stats);
		friendsStatsLbl = (TextView) findViewById(R.id.txt_friends_stats);
		// Captured before any setTabs call turns a label red, so a label that loses selection gets
		// back its laid-out colors.
		tabLblColors = allStatsLbl.getTextColors();
		
		Utils.setFont(context, allStatsLbl);
		Utils.setFont(context, friendsStatsLbl);
		Utils.setFont(context, backBtn);
		
		// The tabs use click listeners, while the back button uses the touch listener for its
		// press-and-release scale animation.
		allStatsBtn.setOnClickListener(this);
		friendsStatsBtn.setOnClickListener(this);
		backBtn.setOnTouchListener(this);
		
		// System click sounds are turned off because both listeners play Utils.playSoundButtonTap
		// themselves.
		allStatsBtn.setSoundEffectsEnabled(false);
		friendsStatsBtn.setSoundEffectsEnabled(false);
		backBtn.setSoundEffectsEnabled(false);
	}
}
