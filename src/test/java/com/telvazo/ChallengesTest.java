/*
 * Exercises the challenge flow under Robolectric against the app's shared challenge store and
 * notification manager. push broadcasts a challenge in the form the push receiver reads. The first
 * test checks storing and notifying, the second drives ChallengesList from signed out through
 * connect, accept, clear and back, and the third covers the ways the ad screen moves on to the
 * game.
 */
package com.telvazo;

import static com.telvazo.TestSupport.app;
import static com.telvazo.TestSupport.idle;
import static com.telvazo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.telvazo.data.AdDetails;
import com.telvazo.data.Challenge;
import com.telvazo.ui.AdActivity;
import com.telvazo.ui.ChallengesList;
import com.telvazo.ui.Game;
import com.telvazo.ui.Main;

import java.io.OutputStream;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ChallengesTest {

	/**
	 * Builds the JSON read from the com.parse.Data extra: s_id carries the sender's name, s_fid a
	 * numeric id as text, and q the challenge id. The short idle lets the broadcast be handled
	 * before the test checks.
	 */
	static void push(String id, String name) throws Exception {
		JSONObject data = new JSONObject();
		data.put("action", "com.telvazo.CHALLENGE");
		data.put("s_id", name);
		data.put("s_fid", "42");
		data.put("c", "Pop");
		data.put("c_id", "Category_Pop");
		data.put("q", id);
		data.put("score", 640);
		app().sendBroadcast(new Intent("com.telvazo.CHALLENGE").setPackage("com.telvazo")
				.putExtra("com.parse.Data", data.toString()));
		idle(10);
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void pushedChallengeIsStoredOnceAndNotifiedSinglyOrCounted() throws Exception {
		push("q1", "Ann Lee");
		assertEquals(1, app().getChallenges().getCount());
		Notification n = notifications().getNotification(0);
		assertEquals("Ann Lee is challenging you", shadowOf(n).getContentText().toString());
		// Tapping the notification opens Main with the parceled challenge, which Main passes on to
		// the game.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		assertEquals("q1", ((Challenge) open.getParcelableExtra("challenge")).mChallengeId);
		assertEquals(42, ((Challenge) open.getParcelableExtra("challenge")).mFacebookId);

		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The same id pushed again must neither add a second entry nor post a notification;
		// cancelAll empties the list first, so any new notification would show.
		push("q1", "Ann Lee");
		assertEquals(1, app().getChallenges().getCount());
		assertEquals(0, notifications().size());

		// With two challenges stored, the notification switches to a count, and its intent asks
		// Main for the list instead.
		push("q2", "Bob");
		n = notifications().getNotification(0);
		assertEquals("2 new challenges", shadowOf(n).getContentText().toString());
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("show_challenges", false));
	}

	private ChallengesList mList;

	/**
	 * Concatenates the names of whichever of the three views are visible, so "list" also proves
	 * the other two are hidden, while two visible views would give, for example, "emptylist".
	 */
	private String state() {
		int[] ids = { R.id.not_registered, R.id.empty, R.id.list };
		String[] names = { "not registered", "empty", "list" };
		String retVal = "";
		for (int i = 0; i < ids.length; i++) {
			if (mList.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
				retVal += names[i];
			}
		}
		return retVal;
	}

	@Test
	public void listConnectsThenShowsEmptyOrTheChallengesAndClears() throws Exception {
		push("q1", "Ann Lee");
		// Opening the list clears the challenge notifications, and before connecting only the
		// not-registered view shows.
		mList = Robolectric.buildActivity(ChallengesList.class).setup().get();
		assertEquals(0, notifications().size());
		assertEquals("not registered", state());

		// Seeds the me entry before connect is clicked; the list appears asynchronously, hence
		// waitFor.
		AsyncFacebookRunner.GRAPH.put("me", "{\"id\":\"7\",\"first_name\":\"Me\"}");
		mList.findViewById(R.id.connect).performClick();
		waitFor(() -> state().equals("list"));
		ListView list = (ListView) mList.findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("Pop", ((TextView) row.findViewById(R.id.category)).getText().toString());
		row.findViewById(R.id.accept).performClick();
		Intent game = shadowOf(mList).getNextStartedActivity();
		assertEquals(Game.class.getName(), game.getComponent().getClassName());
		assertEquals("q1", ((Challenge) game.getParcelableExtra("challenge")).mChallengeId);

		// Clear empties the shared store as well as the screen.
		mList.findViewById(R.id.clear).performClick();
		assertEquals("empty", state());
		assertEquals(0, app().getChallenges().getCount());
		mList.findViewById(R.id.back).performClick();
		assertTrue(mList.isFinishing());
	}

	/**
	 * With an image, a 20x20 JPEG is written to the app's ad.jpg; without one, that file is
	 * removed. The category extra is checked later to prove it is passed on to the game.
	 */
	private AdActivity startAd(boolean withImage) throws Exception {
		if (withImage) {
			OutputStream out = app().openFileOutput("ad.jpg", 0);
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} else {
			app().deleteFile("ad.jpg");
		}
		Intent intent = new Intent(app(), AdActivity.class).putExtra("ad_link", "http://example.com/ad")
				.putExtra("category", "kept");
		return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
	}

	private void assertWentToGame(AdActivity ad) {
		Intent game = shadowOf(ad).getNextStartedActivity();
		assertEquals(Game.class.getName(), game.getComponent().getClassName());
		assertEquals("kept", game.getStringExtra("category"));
		assertTrue(ad.isFinishing());
	}

	@Test
	public void adScreenGoesToTheGameOnCloseTimeoutOrWithoutAnImageAndATapOpensTheLink() throws Exception {
		// Without an image the ad screen goes straight on to the game.
		assertWentToGame(startAd(false));

		AdActivity ad = startAd(true);
		assertEquals(null, shadowOf(ad).getNextStartedActivity());
		ad.findViewById(R.id.close).performClick();
		assertWentToGame(ad);

		// Clears the log so the analytics lines checked below come only from this ad, which is
		// left alone for 4 s until it times out.
		ShadowLog.clear();
		ad = startAd(true);
		idle(4000);
		assertWentToGame(ad);
		com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().dispatch();
		String hits = ShadowLog.getLogsForTag("Analytics").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
		assertTrue(hits, hits.contains("page /collections//ad/show") && hits.contains("page /collections//ad/timeout"));

		ad = startAd(true);
		ad.findViewById(R.id.image).performClick();
		Intent view = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/ad", view.getDataString());
		assertTrue(ad.isFinishing());

		// The ad's details read back from their text form, an empty image part included.
		AdDetails details = new AdDetails(new AdDetails().toString());
		assertEquals("", details.mLink);
		assertEquals("", details.mImageURL);
	}
}
