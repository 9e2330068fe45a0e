// Stand-in for the Facebook SDK's AppInviteDialog: starts the invite screen for a result, which reaches the callback through CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

	public static final String ACTION_INVITE = "com.facebook.standin.INVITE";
	public static final int REQUEST_CODE = 64213;

	public static final class Result {
	}

	private final Activity activity;

	public AppInviteDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow() {
		// Always true, whereas the SDK's canShow checks whether this device can show an invite.
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
		((CallbackManager.Results) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					callback.onSuccess(new Result());
				} else {
					callback.onCancel();
				}
			}
		});
	}

	public void show(AppInviteContent content) {
		activity.startActivityForResult(new Intent(ACTION_INVITE).putExtra("content", content.toString()), REQUEST_CODE);
	}
}
