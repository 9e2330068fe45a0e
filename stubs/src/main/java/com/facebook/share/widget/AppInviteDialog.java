// Stand-in for the Facebook SDK's AppInviteDialog: no Facebook app or site is here, so an invite is logged and reported as a success.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

	public static final class Result {
	}

	private FacebookCallback<Result> callback;

	public AppInviteDialog(Activity activity) {
	}

	public static boolean canShow() {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
		this.callback = callback;
	}

	/** Reports success to the registered callback on the main thread. */
	public void show(AppInviteContent content) {
		Log.i("AppInviteDialog", "Sent " + content);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onSuccess(new Result());
				}
			}
		});
	}
}
