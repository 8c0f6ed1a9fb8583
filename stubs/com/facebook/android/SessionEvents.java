/*
 * Calls each listener in a copy of the list taken under the lock, so listeners can be added or
 * removed while events are handed out.
 */
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's session events: hands sign-in success and failure to the added
 * listeners.
 */
public class SessionEvents {

	public interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	private static final List<AuthListener> sAuthListeners = new ArrayList<AuthListener>();

	public static synchronized void addAuthListener(AuthListener listener) {
		sAuthListeners.add(listener);
	}

	public static synchronized void removeAuthListener(AuthListener listener) {
		sAuthListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : listeners()) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : listeners()) {
			listener.onAuthFail(error);
		}
	}

	private static synchronized List<AuthListener> listeners() {
		return new ArrayList<AuthListener>(sAuthListeners);
	}
}
