/*
 * Queues hits only during a session, ignores dispatchPeriod so none go out on a timer, and
 * dispatch just logs them.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics tracker: keeps a session's hits until dispatch, which logs
 * them.
 */
public class GoogleAnalyticsTracker {
	private static final String TAG = "Analytics";
	private static GoogleAnalyticsTracker sInstance;

	private final List<String> mHits = new ArrayList<String>();
	private String mAccountId;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
		mAccountId = accountId;
	}

	public synchronized void trackPageView(String page) {
		if (mAccountId != null) {
			mHits.add("page " + page);
		}
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		if (mAccountId != null) {
			mHits.add("event " + category + "/" + action + "/" + label + "/" + value);
		}
	}

	public synchronized boolean dispatch() {
		for (String hit : mHits) {
			Log.i(TAG, mAccountId + " " + hit);
		}
		mHits.clear();
		return true;
	}

	public synchronized void stopSession() {
		mAccountId = null;
	}
}
