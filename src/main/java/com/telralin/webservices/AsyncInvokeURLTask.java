/*
 * Runs one HttpRequest.send call on an AsyncTask worker thread and passes its result to an
 * optional listener on the main thread. The result is the response text, the status code for a
 * multipart body, or null. The public constructors only choose the body sent: none, a JSON object
 * turned into text, or a multipart entity.
 */
package com.telralin.webservices;

import android.os.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONObject;

/**
 * Sends one request off the main thread and hands the response text, or null on failure, to its
 * listener on the main thread.
 */
public class AsyncInvokeURLTask extends AsyncTask<Void, Void, String> {

	public interface OnPostExecuteListener {
		void onPostExecute(String result);
	}

	private final String url;
	private final Method method;
	private final String json;
	private final HttpEntity entity;
	private final OnPostExecuteListener listener;

	public AsyncInvokeURLTask(String url, Method method, OnPostExecuteListener listener) {
		this(url, method, null, null, listener);
	}

	public AsyncInvokeURLTask(String url, Method method, JSONObject body, OnPostExecuteListener listener) {
		// The JSON object is turned into text here, at construction, so changes made to it
		// afterwards are not sent.
		this(url, method, body.toString(), null, listener);
	}

	/** A multipart body (the S3 upload): a successful call hands on the status code. */
	public AsyncInvokeURLTask(String url, Method method, MultipartEntity body, OnPostExecuteListener listener) {
		this(url, method, null, body, listener);
	}

	private AsyncInvokeURLTask(String url, Method method, String json, HttpEntity entity, OnPostExecuteListener listener) {
		this.url = url;
		this.method = method;
		this.json = json;
		this.entity = entity;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		return HttpRequest.send(url, method, json, entity);
	}

	@Override
	protected void onPostExecute(String result) {
		// A null listener is allowed; the result is then dropped.
		if (listener != null) {
			listener.onPostExecute(result);
		}
	}
}
