/*
 * Connects the user to Facebook and, once connected, stores the user's id and name and publishes
 * them to Parse. authorize opens the SDK login; on completion the session is saved, SessionEvents
 * is notified, and a progress dialog stays up while "me" is fetched on the async runner. The
 * response listener stores id and name in App preferences, then runs onLoginDone on the UI thread,
 * or shows an error alert. onLoginDone, which ChallengesList extends to redraw its screen, saves
 * name, id and high score to the current ParseUser and subscribes to a push channel built from the
 * id. postToWall posts to a feed and ignores the outcome.
 */
package com.telvazo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;
import com.telvazo.App;
import com.telvazo.Logger;
import com.telvazo.R;
import com.parse.ParseUser;
import com.parse.PushService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class FacebookLogin extends BaseActivity {
	
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Shown while user details load; onPause dismisses and clears it, and the response listener
	 * dismisses it through its own reference.
	 */
	private ProgressDialog mFBActiveDialog;
	private SampleAuthListener mAuthListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// Loads any saved session into the new Facebook instance before the runner wraps it, so an
		// earlier login is reused.
		SessionStore.restore(mFacebook, this);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		
		// Each created instance registers its own listener, which saves the session when
		// authentication succeeds, until the instance is destroyed.
		mAuthListener = new SampleAuthListener();
		SessionEvents.addAuthListener(mAuthListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Mirrors the addAuthListener in onCreate, so SessionEvents stops calling this instance's
		// listener once it is destroyed.
		SessionEvents.removeAuthListener(mAuthListener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Only the dialog goes; the request keeps running and its listener still stores the
		// result.
		if (mFBActiveDialog != null) {
			mFBActiveDialog.dismiss();
			mFBActiveDialog = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
        // A cancelled result is not passed to the SDK.
        if (resultCode != RESULT_CANCELED) {
	        try {
	            // Hands the login activity's result back to the SDK, which then calls the
	            // DialogListener given in authorize.
	            mFacebook.authorizeCallback(requestCode, resultCode, data);
	        } catch (Exception e) {
	            Logger.l(e);
	        }
        }
	}
	
	/**
	 * Runs on the UI thread once user details are stored; with no stored name it records only the
	 * page hit. The user save runs in the background and its result is not checked. The channel is
	 * "challenges_" plus the id, e.g. challenges_12345 for id 12345, with FacebookLogin as the
	 * activity class given to Parse.
	 */
	protected void onLoginDone() {
		trackPage("fb-login-done");
		
	    try {
	    	App app = App.getInstance(FacebookLogin.this);
			String fbName = app.getPrefString(App.PREF_FB_NAME);
			String fbId = app.getPrefString(App.PREF_FB_ID);
			if (TextUtils.isEmpty(fbName) == false) {
				ParseUser user = ParseUser.getCurrentUser();
				user.put("name", fbName);
				user.put("facebookId", fbId);
				// The stored high score is sent on every completed login, so the server copy is
				// refreshed each time.
				user.put("score", getApp().getHighScore());
				
				Logger.l("save user info");
				
				user.saveInBackground();
				
				PushService.subscribe(this, "challenges_" + fbId, FacebookLogin.class);
			}
		} catch (Exception e) {
	        Logger.l(e);
		}
	}
	
	protected AsyncFacebookRunner getAsyncFacebookRunner() {
		return mAsyncRunner;
	}

	protected void authorize() {
		// Asks for offline_access and publish_stream; posting through postToWall needs
		// publish_stream.
		Dialog dialog = mFacebook.authorize(FacebookLogin.this,
				new String[] { "offline_access", "publish_stream" },
				new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						Logger.l("onComplete " + values);
						
						// The session is saved before details are requested, so a failed "me"
						// request still leaves the Facebook login in place.
						SessionStore.save(mFacebook, FacebookLogin.this);
						SessionEvents.onLoginSuccess();
						
						startGetUserDetails();
					}

					@Override
					public void onFacebookError(FacebookError error) {
						Logger.l("onFacebookError " + error);
						// Failure paths only notify SessionEvents; no progress dialog is open yet,
						// so nothing needs dismissing.
						SessionEvents.onLoginError(error.getMessage());
					}

					@Override
					public void onError(DialogError error) {
						Logger.l("onError " + error);
						SessionEvents.onLoginError(error.getMessage());
					}

					@Override
					public void onCancel() {
						Logger.l("onCancel");
						SessionEvents.onLoginError("Action Canceled");
					}
				});

		// authorize may return null, so the cancel hook is attached only when a dialog exists.
		if (dialog != null) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					Logger.l("Facebook dialog cancelled");
				}
			});
		}
	}

	protected void postToWall(String userId, String message, String link, String imageURL) {
		Bundle params = new Bundle();
		params.putString("message", message);
		
		params.putString("picture", imageURL);
		params.putString("link", link);
		
		// A null userId posts to the logged-in user's own feed, "me/feed". Every callback is
		// empty, so success and failure look the same to the caller.
		mAsyncRunner.request((userId == null ? "me" : userId) + "/feed", params, new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onComplete(String response, Object state) {
			}
			
			@Override
			public void onIOException(IOException e, Object state) {
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
			}
			
			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
			}
			
			@Override
			public void onFacebookError(FacebookError e, Object state) {
			}
		});
	}
	
	private void startGetUserDetails() {
		try {
			mFBActiveDialog = new ProgressDialog(FacebookLogin.this);
			// Not cancelable, so the user waits until the listener or onPause dismisses it.
			mFBActiveDialog.setCancelable(false);
			mFBActiveDialog.setMessage(getString(R.string.get_account_info));
			mFBActiveDialog.show();
			
			// The listener gets the dialog itself rather than reading mFBActiveDialog, so it still
			// holds it after onPause clears the field.
			mAsyncRunner.request("me", new GetUserDetailsRequestListener(mFBActiveDialog));
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	
	private void showErrorAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(FacebookLogin.this);
		builder.setTitle("Facebook error");
		builder.setMessage("Could not get your account info");
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}
	
	private class SampleAuthListener implements SessionEvents.AuthListener {
		@Override
		public void onAuthSucceed() {
			Logger.l("onAuthSucceed");
			
			SessionStore.save(mFacebook, FacebookLogin.this);
		}

		@Override
		public void onAuthFail(String error) {
			Logger.l("Login Failed: " + error);
		}
	}
		
	private class GetUserDetailsRequestListener extends BaseRequestListener {
		
		private Dialog mDialog; 
		
		public GetUserDetailsRequestListener(Dialog dialog) {
			mDialog = dialog;
		}
		
		@Override
		public void onComplete(final String response, final Object state) {
			Logger.l("GetUserDetailsRequestListener " + response);
			
			// Dismissed before parsing, so the dialog closes on success and on every error path.
			mDialog.dismiss();
			
			boolean error = false;

			try {
				// The SDK's parseJson throws FacebookError when the response is an error object;
				// that path sets error.
				JSONObject json = Util.parseJson(response);
				
				// id is required: a response without it throws, and the catch below treats that as
				// an error.
				String id = json.getString("id");
				
				String firstName = "";
				if (json.has("first_name")) {
					firstName = json.getString("first_name");
				}
				String lastName = "";
				if (json.has("last_name")) {
					lastName = json.getString("last_name");
				}
				
				// First "Ann" and last "Lee" give "Ann Lee", first only gives "Ann", last only
				// gives " Lee"; neither gives an empty name, which counts as an error.
				String name = firstName;
				if (TextUtils.isEmpty(lastName) == false) {
					name += " " + lastName;
				}
				
				if (TextUtils.isEmpty(name) == false) {
					// Preferences are written before onLoginDone is posted, so onLoginDone reads
					// the new id and name.
					App app = App.getInstance(getApplicationContext());
					app.setPrefString(App.PREF_FB_ID, id);
					app.setPrefString(App.PREF_FB_NAME, name);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onLoginDone();
						}
					});
				} else {
					error = true;
				}
			} catch (FacebookError e) {
				Logger.l(e.toString());
				error = true;
			} catch (Exception e) {
				Logger.l(e);
				error = true;
			}
			
			// Every failure path ends here, and the alert is posted to the UI thread.
			if (error) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showErrorAlert();
					}
				});
			}
		}
	}
}
