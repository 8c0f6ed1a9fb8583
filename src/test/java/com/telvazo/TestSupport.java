package com.telvazo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs the paused main looper for a time, or until work on other threads has given a result.
 */
public class TestSupport {

	public static App app() {
		return (App) RuntimeEnvironment.getApplication();
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper in 50 ms steps until the condition holds, failing after 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			idle(50);
		}
	}

	/** Leaves the device with no active network. */
	public static void offline() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Waits for App's one-time copy of the bundled lists, the last of which is the 90s songs. */
	public static void waitForFirstCache() throws Exception {
		waitFor(() -> app().hasPref("Category_90s"));
	}
}
