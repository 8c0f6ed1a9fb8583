package com.telvazo.utils;

/**
 * A thread whose work checks isCancelled (or mCancelled) to stop early; cancel may be called from
 * any thread.
 */
public class CancelableThread extends Thread {
	protected volatile boolean mCancelled;

	public void cancel() {
		mCancelled = true;
	}

	public boolean isCancelled() {
		return mCancelled;
	}
}
