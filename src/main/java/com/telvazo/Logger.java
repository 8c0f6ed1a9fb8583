package com.telvazo;

import android.util.Log;

/**
 * Writes the app's messages to Android's log under one tag.
 */
public class Logger {
	public static final String TAG = "GTS";

	public static void l(String message) {
		l(Log.DEBUG, message);
	}

	public static void l(Throwable e) {
		Log.e(TAG, String.valueOf(e), e);
	}

	public static void l(int priority, String message) {
		Log.println(priority, TAG, String.valueOf(message));
	}
}
