/*
 * Turns the JSON payload in a push's "com.parse.Data" extra into a Challenge and hands it to the
 * app's Challenges store. A notification is posted only when the store reports the challenge as
 * newly inserted, so a repeated challenge id is dropped silently.
 */
package com.telvazo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvazo.data.Challenge;
import com.telvazo.ui.Main;

import org.json.JSONObject;

public class ChallengeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.l("challenge recevied");

		try {
			// Every field is required. A missing key, bad JSON or a non-numeric "s_fid" throws,
			// and the whole challenge is logged and discarded.
			JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
			Logger.l("data: " + json.toString());

			Challenge c = new Challenge();
			c.mCategory = json.getString("c");
			c.mCategoryId = json.getString("c_id");
			c.mFacebookId = Long.parseLong(json.getString("s_fid"));
			c.mName = json.getString("s_id");
			// The time recorded is when the message was received on this device, and
			// Challenges.remove later matches rows on this value.
			c.mTime = System.currentTimeMillis();
			c.mChallengeId = json.getString("q");
			c.mScore = json.getInt("score");
			App app = App.getInstance(context);
			if (app.getChallenges().add(c)) {
				showNotification(context, c);
			}
		} catch (Exception e) {
			Logger.l("JSONException: " + e.getMessage());
		}
	}

	/**
	 * The count is read after the insert, so it includes this challenge. A count of 1 names the
	 * sender and opens Main with the challenge; a higher count shows the total and asks Main to
	 * show the list.
	 */
	private void showNotification(Context context, Challenge c) {
		App app = App.getInstance(context);
		int count = app.getChallenges().getCount();
		try {
			int icon = R.drawable.ic_launcher;
			CharSequence tickerText = "New Challenge";
			long when = System.currentTimeMillis();

			CharSequence contentTitle = "Guess The Song";
			CharSequence contentText = c.mName + " is challenging you";

			if (count > 1) {
				contentText = count + " new challenges";
			}

			Intent notificationIntent = new Intent(context, Main.class);
			if (1 == count) {
				notificationIntent.putExtra(Main.EXTRA_CHALLENGE, c);
			} else {
				notificationIntent.putExtra(Main.EXTRA_SHOW_CHALLANGES, true);
			}

			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent contentIntent = PendingIntent
					.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = new Notification(icon, tickerText, when);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is always 0, so each new post replaces the previous one. This is
			// why the text summarizes the total count.
			nm.notify(0, notification);
		} catch (Exception e) {
			Logger.l(e);
		}
	}
}
