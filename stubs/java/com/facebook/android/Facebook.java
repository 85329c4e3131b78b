/*
 * Stand-in for the Facebook Android SDK's session object: authorize signs in at once with a local
 * token (there is no Facebook login here), request() is a plain HTTP GET of the Graph API at
 * http://graph.facebook.com/<path> carrying that token, and logout() revokes it there.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

public class Facebook {
	private static final String TOKEN = "access_token";
	private static final String GRAPH_BASE_URL = "http://graph.facebook.com/";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final String appId;
	private String accessToken = null;
	/** When the token expires, in ms since the epoch; 0 means never. */
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Signs in at once: a random token valid for a day, then listener.onComplete with the token in
	 * the values. The permissions are not asked for.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "|" + new BigInteger(128, new SecureRandom()).toString(16);
		accessExpires = System.currentTimeMillis() + DAY_MS;
		Bundle values = new Bundle();
		values.putString(TOKEN, accessToken);
		listener.onComplete(values);
	}

	/** authorize starts no login activity, so there is no result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/**
	 * GETs http://graph.facebook.com/path with the token added to the query and returns the
	 * body. path may already carry a query, e.g. "123/picture?type=large".
	 */
	public String request(String path) throws IOException {
		return request("GET", path);
	}

	private String request(String method, String path) throws IOException {
		String url = GRAPH_BASE_URL + path;
		if (isSessionValid()) {
			url += (path.indexOf('?') < 0 ? "?" : "&") + TOKEN + "="
					+ URLEncoder.encode(accessToken, "UTF-8");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Ends the session: the Graph API is asked to revoke the token (DELETE me/permissions), then
	 * the token is forgotten; the answer is the Graph's. When the Graph can't be asked, the
	 * exception is thrown and the session stays.
	 */
	public String logout(Context context) throws IOException {
		String answer = request("DELETE", "me/permissions");
		accessToken = null;
		accessExpires = 0;
		return answer;
	}

	/** Hears how authorize ended. */
	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
