/*
 * Sets up process-wide state when the app starts: the API document cache, a private preferences
 * store, the challenge store and the Parse SDK. The preference getters and setters all go through
 * mPref, each with a fixed default, and the high-score, fb id and category caches are built on top
 * of them. When the cache flag is unset, bundled JSON assets are copied into preferences on a
 * background thread. Other components reach this object through getInstance, and it also holds
 * static UI helpers for button backgrounds and progress dialogs.
 */
package com.telvazo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.telvazo.api.APIMethod;
import com.parse.Parse;
import com.parse.ParseUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class App extends Application {
	/**
	 * Only the presence of this key matters, never its value: onCreate runs onFirstRun when the
	 * key is missing and then stores it.
	 */
	private static final String PREF_FIRST_RUN = "first_run";
	public static final String PREF_MESSAGE = "message";
	public static final String PREF_UPDATE_ALERT_SEEN = "update_alert_seen";

	public static final String PREF_FRIENDS = "friends";
	public static final String PREF_LAST_FRIENDS_UPDATE = "last_friends_update";
	public static final String PREF_FIRST_CACHE_LOADED = "first_cache_loaded";
	public static final String PREF_LAST_SCORE = "last_score";
	public static final String PREF_CATEGORIES_LAST_UPDATE = "categories_last_update";
	public static final String PREF_CATEGORIES = "categories";
	public static final String PREF_HIGH_SCORE = "my_high_score";
	public static final String PREF_FB_ID = "fb_id";
	public static final String PREF_FB_NAME = "fb_name";

	/**
	 * Assigned in onCreate, so every pref getter and setter needs onCreate to have run first or it
	 * throws NullPointerException.
	 */
	private SharedPreferences mPref;
	private Challenges mChallenges;

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.l("GTS Created");

		// initialize api cache
		APIMethod.initDocCache(this);

		// The preference file is named after the package and opened in private mode, so all keys
		// above share one store.
		mPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		if (!mPref.contains(PREF_FIRST_RUN)) {
			onFirstRun();

			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean(PREF_FIRST_RUN, true);
			editor.commit();
		}
		// Built after the preferences so that getChallenges returns a live store once onCreate has
		// finished.
		mChallenges = new Challenges(this);

		// The flag is stored before the copy starts, so the asset copy is attempted at most once
		// for this preference store, even if it fails. The copy runs on its own thread, so the
		// category prefs may still be empty when onCreate returns.
		if (!getPrefBoolean(PREF_FIRST_CACHE_LOADED)) {
			setPrefBoolean(PREF_FIRST_CACHE_LOADED, true);
			loadFirstCache();
		}
		try {
			Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
					"YOUR_PARSE_CLIENT_KEY");
			ParseUser.enableAutomaticUser();
			// getPrefInt returns -1 for a missing key, so -1 means no local high score yet. In
			// that case it is seeded from the current Parse user's "score" field: a fresh store
			// gives -1, the user's score is 40, and 40 is stored.
			int hs = getPrefInt(PREF_HIGH_SCORE);
			if (-1 == hs) {
				try {
					// This has its own try, so a failure to read the user's score is logged
					// without abandoning the rest of the Parse setup.
					int score = ParseUser.getCurrentUser().getInt("score");
					setPrefInt(PREF_HIGH_SCORE, score);
				} catch (Exception e) {
					Logger.l(e);
				}
			}
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * The cast works only when the application context is this App; any other class throws
	 * ClassCastException.
	 */
	public static App getInstance(Context context) {
		return (App) context.getApplicationContext();
	}

	/**
	 * Each setter logs the pair and commits synchronously, so every call is a separate disk write
	 * that has finished when the method returns.
	 */
	public void setPrefString(String key, String value) {
		Logger.l("set: " + key + "=" + value);
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void setPrefBoolean(String key, boolean value) {
		Logger.l("set: " + key + "=" + value);
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public void setPrefInt(String key, int value) {
		Logger.l("set: " + key + "=" + value);
		SharedPreferences.Editor editor = mPref.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void setPrefLong(String key, long value) {
		Logger.l("set: " + key + "=" + value);
		mPref.edit().putLong(key, value).commit();
	}

	/**
	 * The defaults let callers detect a missing key: null for strings, false for booleans, -1 for
	 * ints and 0 for longs.
	 */
	public String getPrefString(String key) {
		return mPref.getString(key, null);
	}

	public boolean getPrefBoolean(String key) {
		return mPref.getBoolean(key, false);
	}

	public int getPrefInt(String key) {
		return mPref.getInt(key, -1);
	}

	public long getPrefLong(String key) {
		return mPref.getLong(key, 0);
	}

	public boolean hasPref(String key) {
		return mPref.contains(key);
	}

	public Challenges getChallenges() {
		return mChallenges;
	}

	/**
	 * True only when a stored fb id exists and is not an empty string.
	 */
	public boolean isFacebookUser() {
		String fb_id = getPrefString(PREF_FB_ID);
		return !TextUtils.isEmpty(fb_id);
	}

	public String getFacebookName() {
		return getPrefString(PREF_FB_NAME);
	}

	public String getFacebookId() {
		return getPrefString(PREF_FB_ID);
	}

	/**
	 * Adds to the value clamped by getHighScore, so a missing key counts as 0 and not -1. For
	 * example, no stored score plus 10 gives 10, not 9.
	 */
	public void incHighScore(int score) {
		setPrefInt(PREF_HIGH_SCORE, getHighScore() + score);
	}

	/**
	 * Clamps the -1 "missing" default, and any other negative value, to 0.
	 */
	public int getHighScore() {
		int retVal = getPrefInt(PREF_HIGH_SCORE);
		if (retVal < 0) {
			retVal = 0;
		}
		return retVal;
	}

	private void onFirstRun() {
	}

	/**
	 * Uses the last-modified time of the installed package file at sourceDir as the install time,
	 * and returns 0 if any step fails.
	 */
	public long getInstallTime() {
		long retVal = 0;
		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), 0);

			String appFile = appInfo.sourceDir;
			retVal = new File(appFile).lastModified();
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}

	/**
	 * Walks the view tree depth-first and detaches each background drawable's callback, so the
	 * drawables stop referring back to their views. A null view does nothing.
	 */
	public void unbindDrawables(View view) {
		if (view != null) {
			Drawable background = view.getBackground();
			if (background != null) {
				background.setCallback(null);
			}

			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					unbindDrawables(vg.getChildAt(i));
				}
			}
		}
	}

	/**
	 * Returns an empty string rather than null when the package lookup fails, and the exception is
	 * swallowed.
	 */
	public String getVersion() {
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (Exception e) {
		}
		return version;
	}

	public int getVersionCode() {
		int retVal = 0;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			retVal = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.l(e);
		}

		return retVal;
	}

	/**
	 * StateListDrawable uses the first entry whose state set matches, in the order added. All four
	 * entries require state_enabled, and pressedImg is loaded twice so that focused and pressed
	 * get separate Drawable instances.
	 */
	public static void setButtonStates(View button, int normalImg, int pressedImg) {
		final int enabled = android.R.attr.state_enabled;
		final int focused = android.R.attr.state_focused;
		final int pressed = android.R.attr.state_pressed;

		// Resources are loaded through the application context here, while the four-argument
		// overload uses the view's own context.
		Resources res = button.getContext().getApplicationContext().getResources();

		Drawable button_normal = res.getDrawable(normalImg);
		Drawable button_selected = res.getDrawable(pressedImg);
		Drawable button_pressed = res.getDrawable(pressedImg);

		StateListDrawable button_states = new StateListDrawable();
		// A negated attribute id means that state must be absent for the entry to match.
		button_states.addState(new int[] { enabled, -focused, -pressed }, button_normal);
		button_states.addState(new int[] { enabled, focused, -pressed }, button_selected);
		button_states.addState(new int[] { enabled, pressed, -focused }, button_pressed);
		button_states.addState(new int[] { enabled, pressed, focused }, button_pressed);
		button.setBackgroundDrawable(button_states);
	}

	public static void setButtonStates(View button, int normalImg, int pressedImg, int disableImg) {
		final int enabled = android.R.attr.state_enabled;
		final int focused = android.R.attr.state_focused;
		final int pressed = android.R.attr.state_pressed;

		Resources res = button.getContext().getResources();
		Drawable button_normal = res.getDrawable(normalImg);
		Drawable button_selected = res.getDrawable(pressedImg);
		Drawable button_pressed = res.getDrawable(pressedImg);
		Drawable button_disabled = res.getDrawable(disableImg);

		StateListDrawable button_states = new StateListDrawable();
		button_states.addState(new int[] { enabled, -focused, -pressed }, button_normal);
		button_states.addState(new int[] { enabled, focused, -pressed }, button_selected);
		button_states.addState(new int[] { enabled, pressed, -focused }, button_pressed);
		button_states.addState(new int[] { enabled, pressed, focused }, button_pressed);

		// These four entries cover every focus and press combination while disabled, so a disabled
		// view always shows disableImg.
		button_states.addState(new int[] { -enabled, -focused, -pressed }, button_disabled);
		button_states.addState(new int[] { -enabled, focused, -pressed }, button_disabled);
		button_states.addState(new int[] { -enabled, -focused, pressed }, button_disabled);
		button_states.addState(new int[] { -enabled, focused, pressed }, button_disabled);

		button.setBackgroundDrawable(button_states);
	}

	/**
	 * message is a string resource id. The dialog is shown at once and returned so that the caller
	 * can dismiss it.
	 */
	public static Dialog showLoadingProgress(Activity activity, int message) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(message));
		dialog.show();
		return dialog;
	}

	/**
	 * Copies the category list first and then each category file, in order. Each call catches its
	 * own errors, so a missing asset does not stop the files that follow.
	 */
	private void loadFirstCache() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				AssetManager assets = getAssets();

				/* categories */
				firstCacheCategories(assets);

				/* first cache all categories */
				firstCacheCategory(assets, "Category_Pop");
				firstCacheCategory(assets, "Category_RNB");
				firstCacheCategory(assets, "Category_Rap");
				firstCacheCategory(assets, "Category_ClassicRock");
				firstCacheCategory(assets, "Category_Alt");
				firstCacheCategory(assets, "Category_Country");
				firstCacheCategory(assets, "Category_LoveSongs");
				firstCacheCategory(assets, "Category_1HitWonder");
				firstCacheCategory(assets, "Category_HardRock");
				firstCacheCategory(assets, "Category_Latin");
				firstCacheCategory(assets, "Category_Dance");
				firstCacheCategory(assets, "Category_60s");
				firstCacheCategory(assets, "Category_70s");
				firstCacheCategory(assets, "Category_80s");
				firstCacheCategory(assets, "Category_90s");
			}
		});
		thread.start();
	}

	/**
	 * Reads categories.json line by line and joins the lines with no separator, so newlines are
	 * dropped. It then stores the text under PREF_CATEGORIES together with the current time.
	 */
	private void firstCacheCategories(AssetManager assets) {
		try {
			String assetFileName = "categories.json";
			try {
				InputStream input = assets.open(assetFileName);
				if (null != input) {
					StringBuilder sb = new StringBuilder();
					InputStreamReader reader = new InputStreamReader(input);
					BufferedReader br = new BufferedReader(reader);
					String str = br.readLine();
					while (null != str) {
						sb.append(str);
						str = br.readLine();
					}
					String data = sb.toString();
					setPrefString(PREF_CATEGORIES, data);
					setPrefLong(PREF_CATEGORIES_LAST_UPDATE, System.currentTimeMillis());
					input.close();
				}
			} catch (Exception e) {
				Logger.l(e);
			}
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * The category string itself is the pref key for the data, and the same string plus
	 * "_last_update" is the key for its timestamp.
	 */
	private void firstCacheCategory(AssetManager assets, String category) {
		try {
			// The asset name is lower-cased and spaces become underscores, so
			// "Category_ClassicRock" opens "category_classicrock.json".
			String assetFileName = category.toLowerCase().replace(" ", "_") + ".json";
			try {
				InputStream input = assets.open(assetFileName);
				if (null != input) {
					StringBuilder sb = new StringBuilder();
					InputStreamReader reader = new InputStreamReader(input);
					BufferedReader br = new BufferedReader(reader);
					String str = br.readLine();
					while (null != str) {
						sb.append(str);
						str = br.readLine();
					}
					String data = sb.toString();
					setPrefString(category, data);
					setPrefLong(category + "_last_update", System.currentTimeMillis());
					input.close();
				}
			} catch (Exception e) {
				Logger.l(e);
			}
		} catch (Exception e) {
			Logger.l(e);
		}
	}
}
