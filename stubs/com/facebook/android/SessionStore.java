/*
 * Keeps only the token in private preferences; restore succeeds whenever one was saved.
 */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Facebook SDK's session store: keeps the access token in preferences.
 */
public class SessionStore {
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		return editor.commit();
	}

	public static boolean restore(Facebook session, Context context) {
		String token = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(TOKEN, null);
		session.setAccessToken(token);
		return token != null;
	}
}
