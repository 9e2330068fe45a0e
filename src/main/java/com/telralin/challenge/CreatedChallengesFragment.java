/*
 * Shows the challenges the signed-in user has created in a vertical list. When online, it sends
 * the user's Facebook id to the getmycreatedchallenges endpoint, parses each returned challenge
 * into the shared list, refreshes the adapter and stores the batch in the local database. onResume
 * fills the same list from the database instead, but only while no request is pending, which
 * isChallengeCallInProgress tracks. The list object is shared with CreatedChallengesListAdapter,
 * so each change here is followed by notifyDataSetChanged, and the empty-state label is toggled
 * from the list size.
 */
package com.telralin.challenge;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenjuly.mylibrary.SpinnerLoader;
import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.sqlite.User;
import com.telralin.utils.Commons;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.SpacesItemDecoration;
import com.telralin.utils.Utils;
import com.telralin.webservices.AsyncInvokeURLTask;
import com.telralin.webservices.Method;
import com.telralin.webservices.Urls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatedChallengesFragment extends Fragment {
	RecyclerView createdChallengesLv;
	Context context;
	DataBaseHelper dataBaseHelper;
	ArrayList<Challenge> challengesList;
	SpinnerLoader progressCreatedChallenges;
	CreatedChallengesListAdapter createdChallengesListAdapter;
	TextView noChallengeAvailable;
	/**
	 * Set true when the server request starts and false once its response arrives or starting it
	 * throws; while true, onResume skips the database reload so the list is filled from one source
	 * at a time.
	 */
	private boolean isChallengeCallInProgress;

	public CreatedChallengesFragment()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Installs a process-wide handler for uncaught exceptions, handing it the host activity
		// and SplashActivity.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(
				getActivity(), SplashActivity.class));
		View view = inflater.inflate(R.layout.fragment_created_challenges, container, false);
		// uInit must run first, because it sets context and the view fields that every line below
		// uses.
		uInit(view);

		dataBaseHelper = DataBaseHelper.getInstance(context);
		challengesList = new ArrayList<Challenge>();
		createdChallengesListAdapter =  new CreatedChallengesListAdapter(context, challengesList);

		//get user session from DB
		Commons.USER_SESSION_DEFAULT = dataBaseHelper.getUser();

		int spacingInPx = 0;
		// Converts the dimension from pixels back to dp and truncates it: 21 px at density 2.0
		// gives 10.5, which is cast to 10 dp; the next line turns that back into pixels for the
		// item spacing.
		int spacingInDp = (int) (getResources().getDimension(R.dimen.lv_items_spacing) / getResources().getDisplayMetrics().density);
		spacingInPx = Utils.convertDpToPixel(spacingInDp, context);
		createdChallengesLv.addItemDecoration(new SpacesItemDecoration(spacingInPx));
		// Adapter changes do not alter the RecyclerView's own size, so it can skip re-measuring
		// itself on each notify.
		createdChallengesLv.setHasFixedSize(true);
		createdChallengesLv.setLayoutManager(new LinearLayoutManager(context));

		createdChallengesLv.setAdapter(createdChallengesListAdapter);

		// Without a connection no request is made, so the flag stays false and onResume loads the
		// cached challenges from the database instead.
		if (Utils.hasConnection(context)) {
			try {
				getChallenges();
			} catch (Exception e) {
				e.printStackTrace();
				// Resets the flag so that a failed start does not block the database reload in
				// onResume.
				isChallengeCallInProgress = false;
			}
		} else {
			progressCreatedChallenges.setVisibility(View.GONE);
			Utils.showToast_msg(context,
					context.getString(R.string.no_internet));
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onCreateView, so on first display this is skipped whenever
		// getChallenges has started a request.
		if(isChallengeCallInProgress==false)
			loadChallengesFromDatabase();
	}

	private void getChallenges() throws Exception
	{

		// Set before anything else so that the onResume which follows sees the request as pending.
		isChallengeCallInProgress = true;

		// Relies on Commons.USER_SESSION_DEFAULT having been loaded from the database in
		// onCreateView.
		User user = Commons.USER_SESSION_DEFAULT;
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("user", user.getFacebookId());
		} catch (JSONException e1) {
			e1.printStackTrace();
			// If the id cannot be added, the request is still sent, with the flag already cleared.
			isChallengeCallInProgress = false;
		}
		Log.e(getClass().getSimpleName()+"JSON_createdchallenges",jsonObject.toString());
		String url=Urls.base_url+"getmycreatedchallenges.json";
		AsyncInvokeURLTask asyncInvokeURLTask = new AsyncInvokeURLTask(url,Method.PUT,jsonObject,new AsyncInvokeURLTask.OnPostExecuteListener() {

			@Override
			public void onPostExecute(String jsonString) {
				// Cleared first so that later onResume calls reload from the database even if the
				// parsing below throws.
				isChallengeCallInProgress = false;
				progressCreatedChallenges.setVisibility(View.GONE);
				if(jsonString!=null)
				{
					Log.e(getClass().getSimpleName()+"Resp_createdchallenges",jsonString.toString());

					try {
						JSONObject rootObj=new JSONObject(jsonString);
						String message = rootObj.getString("message");
						// Any message other than success, in any letter case, shows the
						// empty-state label and leaves the list untouched.
						if(message.equalsIgnoreCase("success"))
						{
							JSONArray challengesArray = rootObj.getJSONArray("challenges");
							// An empty array leaves the list, the database and the empty-state
							// label as they are.
							if(challengesArray!=null && challengesArray.length()>0)
							{
								// Each entry must carry every key read below, including the nested
								// options object. A missing key throws JSONException and ends the
								// loop: entries already added stay in the list, but the notify and
								// the database write are skipped.
								for (int i = 0; i < challengesArray.length(); i++) {
									JSONObject challengeObj=challengesArray.getJSONObject(i);
									String id = challengeObj.getString("id");
									String createdBy = challengeObj.getString("createdby");
									String filePath = challengeObj.getString("filepath");
									String dateCreated = challengeObj.getString("datecreated");
									String status = challengeObj.getString("status");
									String challengeTime = challengeObj.getString("ctime");
									String blockSize = challengeObj.getString("blocksize");

									String fbId = challengeObj.getString("fbid");
									String name = challengeObj.getString("name");
									String picture = challengeObj.getString("picture");

									JSONObject options =  challengeObj.getJSONObject("options");
									String option_1 = options.getString("option_1");
									String option_2 = options.getString("option_2");
									String option_3 = options.getString("option_3");
									String option_correct = options.getString("option_correct");

									// The response carries no accepted value, so an empty string is
									// passed.
									Challenge challenge = new Challenge(id,filePath,dateCreated,challengeTime,blockSize,status, option_1 ,option_2, option_3,option_correct,createdBy,fbId,name,picture,"","");
									// Appends to whatever the list already holds, since it is not
									// cleared first.
									challengesList.add(challenge);
								}
								createdChallengesListAdapter.notifyDataSetChanged();
								// Stores the whole shared list, including any entries that were
								// there before this response.
								dataBaseHelper.addChallenges(challengesList);
								if(challengesList.isEmpty())
								{
									noChallengeAvailable.setVisibility(View.VISIBLE);
								}
								else
									noChallengeAvailable.setVisibility(View.GONE);

							}
						}else{
							noChallengeAvailable.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});
		asyncInvokeURLTask.execute();

	}

	private void loadChallengesFromDatabase()
	{
		DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(getActivity().getApplicationContext());
		challengesList.clear();
		// Replaces the list contents with what getCreatedChallengesbyUser returns for the session
		// user's Facebook id; clearing first keeps repeated onResume calls from duplicating
		// entries.
		challengesList.addAll(dataBaseHelper.getCreatedChallengesbyUser(Commons.USER_SESSION_DEFAULT.getFacebookId()));
		createdChallengesListAdapter.notifyDataSetChanged();
		if(challengesList.isEmpty())
		{
			noChallengeAvailable.setVisibility(View.VISIBLE);
		}
		else
			noChallengeAvailable.setVisibility(View.GONE);
	}


	private void uInit(View view)
	{

		// The fragment must be attached here; context is the host activity, and the adapter and
		// helpers reuse it.
		context = getActivity();
		createdChallengesLv = (RecyclerView) view.findViewById(R.id.lv_created_challenges);
		progressCreatedChallenges = (SpinnerLoader) view.findViewById(R.id.progress_created_challenges);
		noChallengeAvailable = (TextView)view.findViewById(R.id.tvDataNotFound);

		Utils.setFont(context,noChallengeAvailable);

	}

}
