package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the AdMob SDK's banner: it shows no ad, and tells its listener, once one is set
 * after a load, that none was received.
 */
public class AdView extends FrameLayout implements Ad {
	private boolean mLoadRequested;
	private AdListener mListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		mLoadRequested = true;
		reportNoFill();
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
		reportNoFill();
	}

	private void reportNoFill() {
		if (mLoadRequested && mListener != null) {
			mLoadRequested = false;
			mListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}
}
