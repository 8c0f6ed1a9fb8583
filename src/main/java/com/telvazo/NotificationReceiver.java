/*
 * Saves the JSON payload from a push's "com.parse.Data" extra as a string under PREF_MESSAGE,
 * replacing any earlier message. A missing or malformed payload is logged and dropped.
 */
package com.telvazo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.l("notification recevied");
		try {
			JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
			Logger.l("json: " + json.toString());
			App app = App.getInstance(context);
			app.setPrefString(App.PREF_MESSAGE, json.toString());
		} catch (Exception e) {
			Logger.l("JSONException: " + e.getMessage());
		}
	}
}
