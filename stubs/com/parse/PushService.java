package com.parse;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Parse push service: records the channels this device subscribed to and hands
 * a push on one of them to the app as a broadcast of the data's "action", with the data's JSON
 * text in the "com.parse.Data" extra.
 */
public class PushService {
	static final Set<String> sChannels = Collections.synchronizedSet(new HashSet<String>());

	public static void subscribe(Context context, String channel, Class<?> defaultActivity) {
		sChannels.add(channel);
	}

	static void deliver(String channel, org.json.JSONObject data) {
		Context context = Parse.sContext;
		if (context == null || data == null || !sChannels.contains(channel)) {
			return;
		}
		Intent intent = new Intent(data.optString("action"));
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.parse.Data", data.toString());
		context.sendBroadcast(intent);
	}
}
