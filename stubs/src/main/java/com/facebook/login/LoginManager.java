// Stand-in for the Facebook SDK's LoginManager: starts the login screen for a result; once it is accepted, logs in as the account the run names (standin.facebook.user) by asking the Graph stand-in for a token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

	public static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";
	public static final int REQUEST_CODE = 64206;

	private static LoginManager instance;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		((CallbackManager.Results) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				// The result intent is ignored: on RESULT_OK the token comes from a Graph request
				// rather than from the login result, and any other code counts as a cancel.
				if (resultCode == Activity.RESULT_OK) {
					fetchToken(callback);
				} else {
					callback.onCancel();
				}
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		activity.startActivityForResult(new Intent(ACTION_LOGIN)
				.putStringArrayListExtra("permissions", new ArrayList<String>(permissions)), REQUEST_CODE);
	}

	/**
	 * Asks GET /standin/login?user=... for a token (an empty user is the first user of the stand-in
	 * data), makes it the current access token and reports to the callback on the main thread.
	 */
	private void fetchToken(final FacebookCallback<LoginResult> callback) {
		Bundle parameters = new Bundle();
		parameters.putString("user", System.getProperty("standin.facebook.user", ""));
		new GraphRequest(null, "/standin/login", parameters, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				JSONObject object = response.getJSONObject();
				String token = object == null ? "" : object.optString("access_token");
				if (token.isEmpty()) {
					callback.onError(new FacebookException("Login failed: " + response));
				} else {
					AccessToken.setCurrentAccessToken(new AccessToken(token));
					callback.onSuccess(new LoginResult());
				}
			}
		}).executeAsync();
	}

	public void logOut() {
		// Only clears the access token, whereas the SDK's logOut also clears the current Profile.
		AccessToken.setCurrentAccessToken(null);
	}
}
