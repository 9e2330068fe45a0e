/*
 * Fetches the current Facebook user's friends page by page through the Graph API. It then sends
 * the user's id, name and picture link, with the friend list, to the game server in a PUT. Work
 * starts in the constructor, so creating an instance is all a caller does. Nothing is sent when
 * there is no current access token, no friends were collected, or the device is offline. The
 * server's reply is received by an empty listener and ignored.
 */
package com.telralin.home;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.telralin.utils.FacebookFriend;
import com.telralin.utils.Utils;
import com.telralin.webservices.AsyncInvokeURLTask;
import com.telralin.webservices.Method;
import com.telralin.webservices.Urls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserFriendsAtServer {

	Context context;
	String fbId, name;

	public UpdateUserFriendsAtServer(Context context, String fbId, String name) {
		this.context = context;
		this.fbId = fbId;
		this.name = name;
		getFriendsList();
	}

	private void getFriendsList() {

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			// Filled from every page of the friends list.
			final ArrayList<FacebookFriend> userFriendsList = new ArrayList<FacebookFriend>();
			GraphRequest friendsRequest = GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {

				@Override
				public void onCompleted(JSONArray dataArray, GraphResponse response) {

					if (response != null) {

						if (dataArray != null) {
							if (dataArray.length() > 0) {
								for (int i = 0; i < dataArray.length(); i++) {
									JSONObject friendObj = dataArray.optJSONObject(i);
									String id = friendObj.optString("id");
									String name = friendObj.optString("name");
									// Each friend's picture link is built from its id alone;
									// friend objects are created with false as their last
									// argument.
									String pictureUrl = "http://graph.facebook.com/" + id + "/picture";

									FacebookFriend friend = new FacebookFriend(id, name, pictureUrl, false);
									userFriendsList.add(friend);
								}
							}
						}
						// The list comes in pages; the next page comes back to this callback.
						if (SaveUserAtServer.requestNextFriendsPage(response, this)) {
							return;
						}

						try {
							// With no friends collected, no request is made; any exception during
							// sending is only printed.
							if (!userFriendsList.isEmpty()) {
								saveUser(userFriendsList);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			Bundle parameters = new Bundle();
			parameters.putString("field", "user_friends");
			friendsRequest.setParameters(parameters);
			friendsRequest.executeAsync();
		}
	}

	/**
	 * For saving the facebook friends of the user at server.
	 * 
	 * @param userFriendsList
	 *            Facebook friends of the user.
	 * @throws Exception
	 *             If the request could not be sent.
	 */
	private void saveUser(ArrayList<FacebookFriend> userFriendsList) throws Exception {

		// Offline, the list is dropped without retry.
		if (Utils.hasConnection(context)) {
			JSONObject jsonObj = createJSONtoSaveUser(userFriendsList);
			Log.e(getClass().getSimpleName() + "-SaveUserJSONObject", jsonObj.toString());

			String mUrl = Urls.base_url + "savefbuser.json";
			AsyncInvokeURLTask task = new AsyncInvokeURLTask(mUrl, Method.PUT, jsonObj, new AsyncInvokeURLTask.OnPostExecuteListener() {
				@Override
				public void onPostExecute(String response) {

				}
			});
			task.execute();
		}
	}

	/**
	 * JSON to update the user's friends list at server.
	 * 
	 * @param userFriendsList
	 *            Facebook friends of the user.
	 * @return JSONObject.
	 */
	private JSONObject createJSONtoSaveUser(ArrayList<FacebookFriend> userFriendsList) {

		JSONObject jsonObj = new JSONObject();
		JSONObject user = new JSONObject();
		try {
			user.put("fbid", fbId);
			user.put("name", name);
			// The user's own picture link asks for the large size, while friend links built above
			// carry no size.
			user.put("picture", "http://graph.facebook.com/" + fbId + "/picture?type=large");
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
			e.printStackTrace();
		}
		return jsonObj;
	}
}
