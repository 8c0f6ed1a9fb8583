package com.parse;

import org.json.JSONObject;

/**
 * Stand-in for a Parse backend push: sent to one channel, it reaches this device when the device
 * subscribed to that channel (see PushService).
 */
public class ParsePush {
	private String mChannel;
	private JSONObject mData;

	public void setChannel(String channel) {
		mChannel = channel;
	}

	/** Pushes reach this device at once, so they never wait long enough to expire. */
	public void setExpirationTimeInterval(long interval) {
	}

	public void setData(JSONObject data) {
		mData = data;
	}

	public void sendInBackground() {
		final String channel = mChannel;
		final JSONObject data = mData;
		new Thread(new Runnable() {
			@Override
			public void run() {
				PushService.deliver(channel, data);
			}
		}).start();
	}
}
