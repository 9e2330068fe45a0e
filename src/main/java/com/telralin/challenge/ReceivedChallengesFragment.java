/*
 * Shows the current user's received challenges in a paged list that is fetched from the server and
 * copied into the local database. onCreateView binds the views, connects an adapter to
 * challengesList and requests the first page with offset "0". The scroll listener asks for later
 * pages through loadMoreData, and each response appends to the same list the adapter reads.
 * onResume instead rebuilds that list from the database, but only while no server call is pending,
 * as tracked by isChallengeCallInProgress.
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
import com.telralin.utils.EndlessRecyclerOnScrollListener;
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

public class ReceivedChallengesFragment extends Fragment {

    private static String TAG = ReceivedChallengesFragment.class.getSimpleName();

    RecyclerView receivedChallengesLv;
    SpinnerLoader progressReceivedChallenges;
    ReceivedChallengesListAdapter receivedChallengesListAdapter;
    Context context;
    /**
     * Shared by reference with the adapter, so changes are made in place (add, clear, addAll) and
     * followed by a notify call; assigning a new list here would leave the adapter showing the old
     * one.
     */
    ArrayList<Challenge> challengesList;
    TextView noChallengeAvailable;
    /**
     * Set when a page request is sent and cleared when its response arrives, whatever the outcome;
     * onResume reads it so the database does not replace the list while network results are still
     * expected.
     */
    private boolean isChallengeCallInProgress;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Installs a process-wide default handler for uncaught exceptions on every thread, not
        // just for this fragment, each time the view is created.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(getActivity(), SplashActivity.class));

        View view = inflater.inflate(R.layout.fragment_received_challenges, container, false);

        // Must run before anything below uses context or the views, since it assigns both.
        uInit(view);

        // Created before the adapter because the adapter keeps this exact list instance.
        challengesList = new ArrayList<Challenge>();

        receivedChallengesListAdapter = new ReceivedChallengesListAdapter(getActivity(), challengesList);

        float spacingInPixels = getResources().getDimension(R.dimen.lv_items_spacing);
        float density = getResources().getDisplayMetrics().density;
        // Worked example: a 24 px dimension at density 2.0 gives 12 dp; the cast truncates, so 25
        // px would also give 12.
        int spacing = (int) (spacingInPixels / density); //Convert from pixels to dp
        // Converts the dp value back to pixels for the item decoration.
        int listViewItemsSpacing = Utils.convertDpToPixel(spacing, context);

        receivedChallengesLv.addItemDecoration(new SpacesItemDecoration(listViewItemsSpacing));
        receivedChallengesLv.setHasFixedSize(true);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        receivedChallengesLv.setLayoutManager(mLayoutManager);

        receivedChallengesLv.setAdapter(receivedChallengesListAdapter);

        // Only the first page is requested here; without a connection the spinner is hidden and
        // the list stays empty until onResume fills it from the database.
        if (Utils.hasConnection(context)) {
            try {
                getChallenges("0");
            } catch (Exception e) {
                e.printStackTrace();
                // Clears the flag so that onResume, which runs after this, falls back to the
                // database.
                isChallengeCallInProgress = false;
            }
        } else {
            progressReceivedChallenges.setVisibility(View.GONE);
            Utils.showToast_msg(context, context.getString(R.string.no_internet));
        }


        receivedChallengesLv.setOnScrollListener(new EndlessRecyclerOnScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {

                // Maps the listener's page number to the server offset: page 2 gives "10" and page
                // 3 gives "20". The first page is requested with "0" in onCreateView.
                String offset = String.valueOf((current_page - 1) * 10);
                loadMoreData(offset);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onCreateView, so once a request has started the flag is true and the
        // database is skipped in favour of the network response. The database load clears the
        // list, discarding any pages already loaded from the server.
        if (!isChallengeCallInProgress) {
            loadChallengesFromDatabase();
        }
    }

    /**
     * Requests a further page; any exception is logged and otherwise ignored.
     */
    private void loadMoreData(String offset) {
        Log.i(TAG, "Current Offset To Load: " + offset);
    try {
            getChallenges(offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one page request for the current user and, on a "success" reply, appends its
     * challenges to challengesList and stores them. offset is a decimal string; "0" marks the
     * first page, the only case where a non-success reply shows the empty-state text.
     */
    private void getChallenges(final String offset) throws Exception {

        isChallengeCallInProgress = true;

        User user = Commons.USER_SESSION_DEFAULT;
        JSONObject jsonObject = new JSONObject();
        // A JSONException here is only logged, so the request is still sent with whatever fields
        // were put.
        try {
            jsonObject.put("user", user.getFacebookId());

            jsonObject.put("offset", offset);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Log.e(getClass().getSimpleName() + "JSON_getchallenges", jsonObject.toString());

        AsyncInvokeURLTask asyncInvokeURLTask;
        String url = Urls.base_url + "getmychallenges.json";

        asyncInvokeURLTask = new AsyncInvokeURLTask(url, Method.PUT, jsonObject, new AsyncInvokeURLTask.OnPostExecuteListener() {
            @Override
            public void onPostExecute(String response) {

                // The flag is cleared and the spinner hidden before any parsing, so a null or
                // malformed response still ends the in-progress state.
                isChallengeCallInProgress = false;
                progressReceivedChallenges.setVisibility(View.GONE);
                if (response != null) {
                    Log.e(getClass().getSimpleName() + "Response_getchallenges", response.toString());
                    DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context);
                    Log.e(getClass().getSimpleName(), response.toString());
                    JSONObject rootObj;
                    try {
                        rootObj = new JSONObject(response);
                        // getString and the other org.json getters throw JSONException when a key
                        // is missing, which abandons the rest of the response.
                        String message = rootObj.getString("message");

                        if (message.equalsIgnoreCase("success")) {
                            JSONArray challengesArray = rootObj.getJSONArray("challenges");

                            // An empty array leaves both the list and the empty-state view
                            // unchanged.
                            if (challengesArray != null && challengesArray.length() > 0) {

                                for (int i = 0; i < challengesArray.length(); i++) { // Walk through the Array.
                                    JSONObject challengeObj; // get the JSON Object at the index i.
                                    challengeObj = challengesArray.getJSONObject(i);

                                    String challengeId = challengeObj.getString("id");
                                    String createdBy = challengeObj.getString("createdby");
                                    String filePath = challengeObj.getString("filepath");
                                    String dateCreated = challengeObj.getString("datecreated");
                                    String challengeStatus = challengeObj.getString("status");
                                    String challengeTime = challengeObj.getString("ctime");
                                    String blockSize = challengeObj.getString("blocksize");
                                    String fbId = challengeObj.getString("fbid");
                                    String name = challengeObj.getString("name");
                                    String picture = challengeObj.getString("picture");
                                    String accepted = challengeObj.getString("accepted");
                                    JSONObject options = challengeObj.getJSONObject("options");

                                    String option1 = options.getString("option_1");
                                    String option2 = options.getString("option_2");
                                    String option3 = options.getString("option_3");
                                    String optionCorrect = options.getString("option_correct");

                                    // The constructor takes its arguments in its own order, not
                                    // the order they were read; the current user's getFacebookId
                                    // value is passed alongside the sender's fbid.
                                    Challenge challenge = new Challenge(challengeId, filePath,
                                            dateCreated, challengeTime, blockSize, challengeStatus,
                                            option1, option2, option3, optionCorrect, createdBy, fbId, name,
                                            picture, Commons.USER_SESSION_DEFAULT.getFacebookId(), accepted);

                                    challengesList.add(challenge);
                                }

                                receivedChallengesListAdapter.notifyDataSetChanged();
                                // Passes the whole accumulated list, including rows from earlier
                                // pages, not only the challenges from this response.
                                dataBaseHelper.addChallenges(challengesList);

                                if (offset.equalsIgnoreCase("0") && challengesList.isEmpty()) {
                                    noChallengeAvailable.setVisibility(View.VISIBLE);
                                } else {
                                    noChallengeAvailable.setVisibility(View.GONE);
                                }

                            }
                        } else {
                            // For later pages a non-success reply leaves the current list and
                            // empty-state view as they are.
                            if (offset.equalsIgnoreCase("0")) {
                                noChallengeAvailable.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        asyncInvokeURLTask.execute();
    }

    /**
     * Replaces the list contents with the challenges stored for the current user and sets the
     * empty-state view from the result.
     */
    private void loadChallengesFromDatabase() {

        User user = Commons.USER_SESSION_DEFAULT;
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context);
        challengesList.clear();

        challengesList.addAll(dataBaseHelper.getReceivedChallengesbyUser(user.getFacebookId()));
        receivedChallengesListAdapter.notifyDataSetChanged();

        if (challengesList.isEmpty()) {
            noChallengeAvailable.setVisibility(View.VISIBLE);
        } else {
            noChallengeAvailable.setVisibility(View.GONE);
        }
    }

    /**
     * Takes context from the hosting activity and looks up the three views; the font is applied to
     * the empty-state text once here.
     */
    private void uInit(View view) {
        context = getActivity();
        receivedChallengesLv = (RecyclerView) view.findViewById(R.id.lv_received_challenges);
        progressReceivedChallenges = (SpinnerLoader) view.findViewById(R.id.progress_received_challenges);
        noChallengeAvailable = (TextView) view.findViewById(R.id.tvDataNotFound);
        Utils.setFont(context, noChallengeAvailable);
    }
}
