// Stand-in for the Facebook SDK's ShareDialog: starts the share screen for a result, which reaches the callback through CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {

	public static final String ACTION_SHARE = "com.facebook.standin.SHARE";
	public static final int REQUEST_CODE = 64207;

	private final Fragment fragment;

	public ShareDialog(Fragment fragment) {
		this.fragment = fragment;
	}

	public static boolean canShow(Class<? extends ShareContent> contentType) {
		// Always true for any content type, whereas the SDK checks whether that type can be shown
		// here.
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		((CallbackManager.Results) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					callback.onSuccess(new Sharer.Result());
				} else {
					callback.onCancel();
				}
			}
		});
	}

	public void show(ShareContent content) {
		fragment.startActivityForResult(new Intent(ACTION_SHARE).putExtra("content", content.toString()), REQUEST_CODE);
	}
}
