/*
 * Opens an HttpURLConnection for one request, writes an optional JSON or entity body, and turns
 * the answer into a string or null. AsyncInvokeURLTask and putJsonData both go through send, so
 * every call gets the same timeouts, status check and error handling.
 */
package com.telralin.webservices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;

/**
 * Blocking HTTP calls; run them off the main thread.
 */
public class HttpRequest {

	/**
	 * Used for both the connect and the read timeout, so each stage can block for up to 20 s
	 * before the call fails with null.
	 */
	private static final int TIMEOUT_MILLIS = 20000;

	/**
	 * PUTs a JSON body and returns the response text, or null on failure.
	 */
	public String putJsonData(String url, String jsonBody) {
		return send(url, Method.PUT, jsonBody, null);
	}

	/**
	 * Sends with the given method and an optional JSON or entity body. Returns the response text,
	 * or for an entity body (the S3 upload, answered 204 without a body) the status code, or null
	 * on any failure or a status outside 2xx.
	 */
	static String send(String url, Method method, String json, HttpEntity entity) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod(method.name());
			if (json != null) {
				byte[] bytes = json.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				// The exact byte count is declared first, so the body is streamed with a
				// Content-Length instead of being buffered.
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
			} else if (entity != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
				long length = entity.getContentLength();
				// An entity of unknown length reports a negative value and is sent chunked
				// instead.
				if (length >= 0) {
					connection.setFixedLengthStreamingMode(length);
				} else {
					connection.setChunkedStreamingMode(0);
				}
				OutputStream out = connection.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			int code = connection.getResponseCode();
			// Any status outside 200 to 299, say 404, gives null before a body is read.
			if (code < 200 || code > 299) {
				return null;
			}
			// This is checked after the status test, so an entity upload answered 204 returns
			// "204" without reading a body.
			if (entity != null) {
				return String.valueOf(code);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The connection stays null if the URL cannot be parsed or opened, so disconnect only
			// runs on an opened connection.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
