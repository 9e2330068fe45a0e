// Stand-in for the Facebook SDK's GraphRequest: sends the request to the Graph host and hands back its JSON on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public interface GraphJSONArrayCallback {
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	private static final String GRAPH_URL = "https://graph.facebook.com";

	private final AccessToken accessToken;
	private final String graphPath;
	private final HttpMethod httpMethod;
	private Callback callback;
	private Bundle parameters;
	/** The whole address of a page link, instead of the path, token and parameters. */
	private String link;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/** A request for a page link that a response named (see GraphResponse.getRequestForPagedResults). */
	GraphRequest(String link) {
		this(null, null, null, HttpMethod.GET, null);
		this.link = link;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	/** The callback gets the "data" array of /me/friends, or null when the request failed. */
	public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
		return new GraphRequest(accessToken, "/me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				JSONObject object = response.getJSONObject();
				callback.onCompleted(object == null ? null : object.optJSONArray("data"), response);
			}
		});
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/** Sends the request on a worker thread; the callback runs on the main thread. */
	public void executeAsync() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final GraphResponse response = execute();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onCompleted(response);
						}
					}
				});
			}
		}).start();
	}

	private GraphResponse execute() {
		HttpURLConnection connection = null;
		try {
			StringBuilder query = new StringBuilder();
			if (accessToken != null) {
				query.append("&access_token=").append(URLEncoder.encode(accessToken.getToken(), "UTF-8"));
			}
			if (parameters != null) {
				for (String key : parameters.keySet()) {
					query.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
				}
			}
			// Parameters always go in the query string, even for POST, and no API version is put
			// before the path, unlike the SDK, which sends POST parameters in the body and
			// prefixes the Graph API version.
			String url = link != null ? link : GRAPH_URL + graphPath + (query.length() > 0 ? "?" + query.substring(1) : "");
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(httpMethod.name());
			int status = connection.getResponseCode();
			if (status >= 400) {
				// The error body is never read, so the message is only the HTTP status text, where
				// the SDK parses Graph's error JSON into code, type and message.
				return new GraphResponse(null, new FacebookRequestError(status, connection.getResponseMessage()));
			}
			return new GraphResponse(new JSONObject(read(connection.getInputStream())), null);
		} catch (IOException | JSONException e) {
			return new GraphResponse(null, new FacebookRequestError(-1, e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
