/*
 * Shows the signed-in user's friends so that some can be picked for a challenge. It then passes
 * the picked ids, the challenge settings from the launching intent and a saved image to
 * ChallengeController. onCreate wires the views and reads the extras. When the device is online
 * and logged in, it starts getFriendsList, whose callback adds each page of friends to the list it
 * shares with ChooseFriendsListAdapter and then requests the next page. The row checkboxes and the
 * select-all checkbox both write the selection flag on those same FacebookFriend objects.
 * sendChallenge reads that flag when the challenge button is released.
 */
package com.telralin.challenge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.fenjuly.mylibrary.SpinnerLoader;
import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.FacebookFriend;
import com.telralin.utils.FileUtils;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseChallengeFriendsActivity extends Activity implements View.OnTouchListener , CompoundButton.OnCheckedChangeListener
{
	Context context;

	ListView chooseFriendsLv;
	EFStrokeTextView chooseFriendsLbl;
	
	/**
	 * Shared by reference with the adapter and only assigned in onCreate. The paging callback
	 * fills it in place, so notifyDataSetChanged is enough to refresh the list.
	 */
	ArrayList<FacebookFriend> friendsList;
	ChooseFriendsListAdapter chooseFriendsListAdapter;
	Button createChallengeBtn, backBtn;
	SpinnerLoader progressChooseFriends;
	
	TextView tvDataNotFound;
	
	TextView selectAllLbl;
	CheckBox cbSelectAll;
	RelativeLayout selectAllLayout;
	
	/**
	 * Challenge settings taken from the launching intent and passed unchanged to createChallenge.
	 * getExtras() returns null when the intent carries no extras, so the intent must carry them.
	 */
	ArrayList<String> challengeOptions;
	String time, blockSize;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_challenge_friends);
		// Sets the process-wide handler for uncaught exceptions on all threads that have no
		// handler of their own, not just for this screen.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this,SplashActivity.class));
		
		context = this;
		chooseFriendsLv = (ListView) findViewById(R.id.list_choose_friends);
		chooseFriendsLbl = (EFStrokeTextView) findViewById(R.id.tv_choose_friends);
		createChallengeBtn = (Button) findViewById(R.id.btn_challenge);
		backBtn = (Button) findViewById(R.id.btn_back);
		progressChooseFriends = (SpinnerLoader) findViewById(R.id.progress_choose_friends);
		tvDataNotFound = (TextView) findViewById(R.id.tvDataNotFound);
		
		selectAllLbl = (TextView) findViewById(R.id.selectAllLbl);
		cbSelectAll = (CheckBox) findViewById(R.id.cbSelectAll);
		selectAllLayout = (RelativeLayout) findViewById(R.id.layout_select_all);
		
		chooseFriendsLbl.setStrokeWidth(2);
		chooseFriendsLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));
		
		Utils.setFont(context, createChallengeBtn);
		Utils.setFont(context, backBtn);
		Utils.setFont(context, tvDataNotFound);
		Utils.setFont(context, selectAllLbl);

		Utils.setForteFont(context, chooseFriendsLbl);

		backBtn.setOnTouchListener(this);
		createChallengeBtn.setOnTouchListener(this);
		
		backBtn.setSoundEffectsEnabled(false);
		createChallengeBtn.setSoundEffectsEnabled(false);
		
		cbSelectAll.setOnCheckedChangeListener(this);
		
		// The adapter is attached before any request is made, so the callback's
		// notifyDataSetChanged calls reach the list view.
		friendsList = new ArrayList<FacebookFriend>();
		chooseFriendsListAdapter = new ChooseFriendsListAdapter(ChooseChallengeFriendsActivity.this, friendsList);
		chooseFriendsLv.setAdapter(chooseFriendsListAdapter);
		
		challengeOptions = getIntent().getExtras().getStringArrayList("ChallengeOptions");
		time = getIntent().getExtras().getString("challengeTime");
		blockSize = getIntent().getExtras().getString("challengeBlockSize");
		
		
		// With a connection but no login, no request is made and the spinner is hidden.
		if(!Utils.hasConnection(context))
		{
    		// Offline, no request is made, so the spinner and the select-all row are hidden at
    		// once.
    		Utils.showToast_msg(context, context.getString(R.string.no_internet));
    		progressChooseFriends.setVisibility(View.GONE);
    		selectAllLayout.setVisibility(View.GONE);
		}
		else if(Utils.isLoggedIn())
		{
			getFriendsList();	
		}
		else
		{
			progressChooseFriends.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// ACTION_DOWN is consumed through the final return true, which lets the view receive the
		// matching ACTION_UP. A button's action runs only on release, after the scale-up animation
		// starts. Any other action returns false.
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				Utils.playSoundButtonTap(context);
				Utils.scaleDownAnimation(context, v);				
				break;
				
			case MotionEvent.ACTION_UP:
				Utils.scaleUpAnimation(context, v);
				
				switch(v.getId())
				{
					case R.id.btn_back:
						finish();
						return true;
					
					case R.id.btn_challenge:
						// Connectivity is checked again when the button is tapped. If the device
						// is offline, only a toast is shown and nothing is sent.
						if(!Utils.hasConnection(context) )
						{
						    Utils.showToast_msg(context, context.getString(R.string.no_internet));
						    return true;
						}
						
						sendChallenge();
						
					    return true;
					    
					default :
						return true;
				}
				
				
			default: return false;	
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sends an asynchronous /me/friends request with the current access token. The same callback
	 * object handles the first page and every later page.
	 */
	private void getFriendsList()
	{
		new GraphRequest(
			    AccessToken.getCurrentAccessToken(),
			    "/me/friends",
			    null,
			    HttpMethod.GET,
			    new GraphRequest.Callback() {
			        @Override
			        public void onCompleted(GraphResponse response) {
			            Log.i(getClass().getSimpleName(), response.toString());
			            // The spinner is hidden on every completed page, error or not. An error is
			            // only logged: the list stays as it was and no next page is requested.
			            progressChooseFriends.setVisibility(View.GONE);
			            FacebookRequestError error = response.getError();
	        			if(error != null)	
	        			{
	        				Log.i(getClass().getSimpleName(), error.toString());
	        			}
	        			else	
	        			{
	        				JSONObject jsonObj = response.getJSONObject();
	        				
	        				JSONArray dataArray = null;
	        				String id, name;
	        				String pictureUrl;
	        				
							// If the response has no "data" array, the exception is printed and
							// dataArray stays null. The loop is then skipped, but the list is
							// still refreshed and paging is still checked.
							try 
							{
								dataArray = jsonObj.getJSONArray("data");
								
							} 
							catch (JSONException e) 
							{
								e.printStackTrace();
							}
							
							if(dataArray !=null && dataArray.length() > 0)
							{
								for(int i = 0 ; i < dataArray.length() ; i++)
								{
									JSONObject friendObj = dataArray.optJSONObject(i);
									
									// optString does not throw on a missing key, so an entry that
									// lacks one is still added.
									id = friendObj.optString("id");
									name = friendObj.optString("name");
									// The picture URL is built from the id alone rather than read
									// from the response. Every friend starts unselected.
									pictureUrl = "https://graph.facebook.com/"+ id +"/picture?type=normal";

									FacebookFriend invitableFriend = new FacebookFriend(id, name, pictureUrl, false);
									friendsList.add(invitableFriend);
								}
							}
							
							chooseFriendsListAdapter.notifyDataSetChanged();
							// The same callback is attached to the next-page request, so each page
							// appends to friendsList until the response has no next page. The list
							// is never cleared, so pages accumulate.
							GraphRequest next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
							if(next != null)
							{
								next.setCallback(this);
								next.executeAsync();
							}
							
							// This check runs after every page. It hides the select-all row only
							// while no friend has been collected so far.
							if(friendsList.isEmpty())
							{
								selectAllLayout.setVisibility(View.GONE);
								tvDataNotFound.setVisibility(View.VISIBLE);
							}
							else
							{
								tvDataNotFound.setVisibility(View.GONE);
							}
	        			}
			        }
			    }
			).executeAsync();
		
	}
	
	/**
	 * Collects the ids of selected friends in list order. With none selected, only a toast is
	 * shown.
	 */
	private void sendChallenge()
	{
		List<String> friendsIds = new ArrayList<String>();

		for(int i = 0 ; i < friendsList.size() ; i++)
		{
			FacebookFriend facebookFriend = friendsList.get(i);
			
			if(facebookFriend.isSelected)
				friendsIds.add(facebookFriend.getId());
		}
		
		// friendsIds is never null at this point, so the empty check alone decides which branch
		// runs.
		if(friendsIds != null && !friendsIds.isEmpty())
		{
			FileUtils fileUtils = new FileUtils(context);
			ChallengeController challengeController = new ChallengeController(context);
			
			try 
			{
				// The image comes from the file TempImageToChallenge.jpg, as FileUtils resolves
				// it. Any exception from that lookup or from createChallenge is only printed, so
				// the user sees no message.
				File file = fileUtils.getImage("TempImageToChallenge.jpg");
				
				challengeController.createChallenge(file, time, blockSize, challengeOptions, friendsIds);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
			Utils.showToast_msg(context, context.getString(R.string.challenge_friends_missing));

	}
	
	/**
	 * Overwrites the flag on every friend loaded so far and then redraws. Friends from pages that
	 * arrive later start unselected, whatever the state of the select-all box.
	 */
	private void selectAllCheckBoxes(boolean value)
	{
		for(int i=0 ; i< friendsList.size() ;i++)
			friendsList.get(i).setSelected(value);
		
		chooseFriendsListAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs for user taps and for programmatic setChecked calls alike. Either way, every row's
	 * selection is set to match.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		selectAllCheckBoxes(isChecked);
	}


}
