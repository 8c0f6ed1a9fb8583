/*
 * Base class for the app's activities: it gives subclasses the shared App instance, a Google
 * Analytics session and a banner ad. onCreate fetches the App. onStart opens a tracker session and
 * records a page view named after the concrete subclass. onPause and onStop push queued hits, and
 * onStop also ends the session and drops the tracker, so trackPage and trackEvent do nothing until
 * the next onStart. Every tracker and ad call sits in a try block that hands exceptions to
 * Logger.l, so a failing library does not interrupt the lifecycle.
 */
package com.telvazo.ui;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.telvazo.App;
import com.telvazo.Logger;
import com.telvazo.R;

public class BaseActivity extends Activity {
	
    private App mApp;
	private GoogleAnalyticsTracker mTracker;
	private AdView mAdView;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		mApp = App.getInstance(getApplicationContext());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
        try {
            mTracker = GoogleAnalyticsTracker.getInstance();
            if (mTracker != null) {
                mTracker.startNewSession("UA-00000000-0", 20, this);

                // The page name is the runtime subclass's simple name, so ChallengesList records
                // /collections/ChallengesList.
                trackPage(getClass().getSimpleName());
            }
        } catch (Exception e) {
            Logger.l(e);
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
        try {
            if (mTracker != null) {
            	mTracker.dispatch();
                mTracker.stopSession();
                // Clearing the field turns trackPage and trackEvent into no-ops until onStart
                // creates a new session.
                mTracker = null;
            }
        } catch (Exception e) {
            Logger.l(e);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The ad is loaded once per instance. If the layout has no view with id ad, mAdView stays
		// null and the lookup repeats on every resume.
		if (mAdView == null) {
			initAdView();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
        try {
            if (mTracker != null) {
            	Logger.l("dispatch");
                mTracker.dispatch();
            }
        } catch (Exception e) {
            Logger.l(e);
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
        try {
            if (mTracker != null) {
            	Logger.l("dispatch");
                mTracker.dispatch();
                mTracker.stopSession();
            }
        } catch (Exception e) {
            Logger.l(e);
        }
	}
	
	protected App getApp() {
		return mApp;
	}
	
	protected void trackPage(String page) {
        try {
            if (mTracker != null) {
            	Logger.l("track: /" + page);
                // The tracker gets the page under /collections/ while Logger.l gets a different
                // path, e.g. trackPage("clear_challenges") sends /collections/clear_challenges.
                mTracker.trackPageView("/collections/" + page);
            }
        } catch (Exception e) {
            Logger.l(e);
        }
    }
	
	protected void trackEvent(String category, String action, String label, int value) {
        try {
            if (mTracker != null) {
            	Logger.l("track-event: " + category + "-" + action + "-" + label + "-" + value);
            	mTracker.trackEvent(category, action, label, value);
            }
        } catch (Exception e) {
            Logger.l(e);
        }
    }
	
	private void initAdView() {
		try {
			// This runs from onResume, after subclasses have set their layout in onCreate; before
			// setContentView the lookup would return null.
			mAdView = (AdView) findViewById(R.id.ad);
			if (mAdView != null) {
				Logger.l("initAds");
				mAdView.loadAd(new AdRequest());
				// The listener's callbacks only call Logger.l and change no state.
				mAdView.setAdListener(new AdListener() {
					@Override
					public void onDismissScreen(Ad arg0) {
						Logger.l("onDismissScreen");
					}
					
					@Override
					public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
						Logger.l("onFailedToReceiveAd");
					}
					
					@Override
					public void onLeaveApplication(Ad arg0) {
						Logger.l("onLeaveApplication");
					}
					
					@Override
					public void onPresentScreen(Ad arg0) {
						Logger.l("onDismissScreen");
					}
					
					@Override
					public void onReceiveAd(Ad arg0) {
						Logger.l("onReceiveAd");
					}
				});
			}
		} catch (Exception e) {
			Logger.l(e);
		}
	}
}
