package com.telralin.home;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.telralin.R;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.sqlite.User;
import com.telralin.utils.Commons;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.FacebookFriend;
import com.telralin.utils.Utils;
import com.telralin.webservices.AsyncInvokeURLTask;
import com.telralin.webservices.Method;
import com.telralin.webservices.Urls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class saves user at server when OAuth check is completed and user information is fetched.
 *
 * loadingLbl - TextView which shows "Saving user" progress text.
 * context - Context.
 * mProgressDialog - Dialog which is being shown while saving user at server.
 * pushNotificationsHelper - {@link PushNotificationsHelper} helper class which helps to send user registration id to server in order to receive push notifications.
 */
public class SaveUserAtServer {
    Context context;
    Dialog mProgressDialog;
    TextView loadingLbl;
    PushNotificationsHelper pushNotificationsHelper;
    /**
     * This is constructor of class. This method is called when OAuth success is received and user information is fetched.
     *
     * @param ctx              - Context{@link Context}.
     * @param graphResponse    {@link GraphResponse} - User information fetched from server.
     */
    public SaveUserAtServer(Context ctx, final GraphResponse graphResponse, final PushNotificationsHelper pushNotificationsHelper) {
        //Assign received param to global
        context = ctx;
        this.pushNotificationsHelper = pushNotificationsHelper;

        //Initialize progress dialog variable
        mProgressDialog = new Dialog(context);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Set layout of progress dialog
        mProgressDialog.setContentView(R.layout.dialog_spinner);
        mProgressDialog.setCancelable(false);
        // Shown before the friends request and not cancelable, so it stays up until one of the
        // dismiss calls below.
        mProgressDialog.show();

        //initialize UI components
        EFStrokeTextView titleLbl = (EFStrokeTextView) mProgressDialog.findViewById(R.id.lbl_oops);
        // Reuses the spinner layout's label ids, with the text replaced by saving_user.
        loadingLbl = (TextView) mProgressDialog.findViewById(R.id.lbl_categories_cant_load);
        loadingLbl.setText(context.getString(R.string.saving_user));

        //Apply stroke color to title TextView
        titleLbl.setStrokeWidth(2);
        titleLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));

        //Set fonts to text views
        Utils.setFont(context, loadingLbl);
        Utils.setForteFont(context, titleLbl);

        //Get users friend list
        getFriendsList(graphResponse);
    }

    /**
     * Asks for the next page of a paged friends list, which comes back to the same callback.
     *
     * @return false on the last page.
     */
    static boolean requestNextFriendsPage(GraphResponse response, final GraphRequest.GraphJSONArrayCallback callback) {
        GraphRequest nextPage = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
        if (nextPage == null) {
            return false;
        }
        nextPage.setCallback(new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse page) {
                JSONObject object = page.getJSONObject();
                callback.onCompleted(object == null ? null : object.optJSONArray("data"), page);
            }
        });
        nextPage.executeAsync();
        return true;
    }

    /**
     * This method fetches user's friends list from server.
     *
     * @param graphResponse {@link GraphResponse}.
     */
    private void getFriendsList(final GraphResponse graphResponse) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            // The callback runs when the Graph request completes. Each friend becomes a
            // FacebookFriend with false as its last argument.
            // Filled from every page of the friends list.
            final ArrayList<FacebookFriend> userFriendsList = new ArrayList<FacebookFriend>();
            GraphRequest friendsRequest = GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray dataArray, GraphResponse response) {
                    Log.e(getClass().getSimpleName(), response.toString());
                    Log.e(getClass().getSimpleName(), String.valueOf(dataArray));

                    // With an empty array, or none when the request failed, the "friends" list is
                    // sent empty and the user is still saved.
                    if (dataArray != null && dataArray.length() > 0) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject friendObj = dataArray.optJSONObject(i);
                            // optString gives an empty string instead of throwing when id or name
                            // is missing.
                            String id = friendObj.optString("id");
                            String name = friendObj.optString("name");
                            // Picture URL is the Graph host followed by the friend's id and
                            // "/picture".
                            String pictureUrl = "http://graph.facebook.com/" + id + "/picture";
                            FacebookFriend friend = new FacebookFriend(id, name, pictureUrl, false);
                            userFriendsList.add(friend);
                        }
                    }
                    // The list comes in pages; the next page comes back to this callback.
                    if (requestNextFriendsPage(response, this)) {
                        return;
                    }

                    try {
                        //Initiate save user at server process
                        saveUser(graphResponse, userFriendsList);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mProgressDialog.dismiss();
                    }
                }
            });

            //Set field parameter for requesting friends list
            Bundle parameters = new Bundle();
            // Requests the user_friends field for the friends call.
            parameters.putString("field", "user_friends");
            friendsRequest.setParameters(parameters);
            friendsRequest.executeAsync();
        }
    }

    /**
     * This method saves user at server by providing user information along with user's friends list.
     *
     * @param graphResponse   : Response received from server.
     * @param userFriendsList : User's friend list.
     * @throws Exception
     */
    private void saveUser(final GraphResponse graphResponse, ArrayList<FacebookFriend> userFriendsList) throws Exception {
        //Checks internet connection before processing
        if (Utils.hasConnection(context)) {
            //Creates user object to save at server
            JSONObject jsonObj = createJSONtoSaveUser(graphResponse, userFriendsList);
            // Without a connection the dialog is dismissed and a toast shown, and no request is
            // sent.
            Log.e(getClass().getSimpleName() + "-SaveUserJSONObject", jsonObj.toString());
            String mUrl = Urls.base_url + "savefbuser.json";
            AsyncInvokeURLTask task = new AsyncInvokeURLTask(mUrl, Method.PUT, jsonObj, new AsyncInvokeURLTask.OnPostExecuteListener() {
                @Override
                public void onPostExecute(String response) {
                    if (response != null) {
                        Log.e(getClass().getSimpleName() + "-SaveUser-Response", response);
                        try {
                            JSONObject rootObj = new JSONObject(response);
                            // getString throws when "userid" is absent. That lands in the
                            // JSONException branch, which only dismisses the dialog.
                            String userId = rootObj.getString("userid");

                            //Checks user save successfully on server or not
                            if (userId != null && !userId.isEmpty()) {
                                //User save successfully at server
                                User user = Commons.USER_SESSION_DEFAULT;
                                //Mark user game status as online
                                user.setIsUserOnline("true");
                                //Save facebookId and userName in global user session object.
                                user.setFacebookId(graphResponse.getJSONObject().getString("id"));
                                user.setUserName(graphResponse.getJSONObject().getString("name"));

                                //Update user in SQLite database
                                DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context);
                                dataBaseHelper.updateUser(user);
                                //Assign global user session object
                                Commons.USER_SESSION_DEFAULT = user;

                                //Mark flag to show that save user at server is already successfully called once on this device.
                                Utils.savePreferences(context, "is save user at server request already called", "yes");

                                // Push registration sends the Facebook id as fbid, so it runs only
                                // when the id is non-empty. It also takes over dismissing
                                // mProgressDialog.
                                if (!Commons.USER_SESSION_DEFAULT.getFacebookId().isEmpty()) {
                                    //Enable push notifications for this device.
                                    pushNotificationsHelper = new PushNotificationsHelper(context);
                                    pushNotificationsHelper.enablePushNotification(mProgressDialog);
                                } else
                                    mProgressDialog.dismiss();
                            } else {
                                //Failed to save user at server
                                mProgressDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mProgressDialog.dismiss();
                        }
                    } else {
                        mProgressDialog.dismiss();
                    }
                }
            });
            task.execute();
        } else {
            mProgressDialog.dismiss();
            Utils.showToast_msg(context, context.getString(R.string.internet_connection_lost));
        }
    }


    /**
     * This method creates JSON object which contains user information and user's friends list.
     *
     * @param graphResponse   {@link GraphResponse} : Result returned by server after login procedure.
     * @param userFriendsList {@link FacebookFriend} : A list of friends of the user.
     * @return {@link JSONObject} that needed to be sent to server.
     */
    private JSONObject createJSONtoSaveUser(GraphResponse graphResponse, ArrayList<FacebookFriend> userFriendsList) {
        // Builds {"user": {fbid, name, picture}, "friends": [{friendfbid, friendname,
        // friendpicture}, ...]}.
        JSONObject jsonObj = new JSONObject();
        JSONObject user = new JSONObject();
        try {
            String id = graphResponse.getJSONObject().getString("id");
            user.put("fbid", id);
            user.put("name", graphResponse.getJSONObject().getString("name"));
            // The user's own picture URL adds type=large. Friends' URLs built in getFriendsList do
            // not.
            user.put("picture", "http://graph.facebook.com/" + id + "/picture?type=large");

            jsonObj.put("user", user);

            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < userFriendsList.size(); i++) {
                FacebookFriend friend = userFriendsList.get(i);
                JSONObject friendObj = new JSONObject();
                friendObj.put("friendfbid", friend.getId());
                friendObj.put("friendname", friend.getName());
                friendObj.put("friendpicture", friend.getPictureUrl());
                jsonArray.put(friendObj);
            }
            jsonObj.put("friends", jsonArray);
        } catch (JSONException e) {
            // On a JSON error the object is returned as filled so far. For example, it is {} when
            // the login response has no id.
            e.printStackTrace();
        }
        return jsonObj;
    }

}
