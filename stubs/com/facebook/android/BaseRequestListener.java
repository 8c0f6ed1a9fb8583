package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the Facebook SDK's request listener base: errors are logged, onComplete is left
 * to the subclass.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	private static final String TAG = "Facebook";

	public void onIOException(IOException e, Object state) {
		Log.e(TAG, e.toString());
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e(TAG, e.toString());
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.e(TAG, e.toString());
	}

	public void onFacebookError(FacebookError e, Object state) {
		Log.e(TAG, e.toString());
	}
}
