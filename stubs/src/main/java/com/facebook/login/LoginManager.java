// Stand-in for the Facebook SDK's LoginManager: logs in as the account the run names (standin.facebook.user) by asking the Graph stand-in for a token.
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	/**
	 * Asks GET /standin/login?user=... for a token (an empty user is the first user of the stand-in
	 * data), makes it the current access token and reports to the registered callback on the main
	 * thread.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Bundle parameters = new Bundle();
		parameters.putString("user", System.getProperty("standin.facebook.user", ""));
		new GraphRequest(null, "/standin/login", parameters, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				JSONObject object = response.getJSONObject();
				String token = object == null ? "" : object.optString("access_token");
				if (!token.isEmpty()) {
					AccessToken.setCurrentAccessToken(new AccessToken(token));
				}
				if (callback == null) {
					return;
				}
				if (token.isEmpty()) {
					callback.onError(new FacebookException("Login failed: " + response));
				} else {
					callback.onSuccess(new LoginResult());
				}
			}
		}).executeAsync();
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
