/*
 * Checks the high-score screen under Robolectric. Each test seeds users with saveUser and, where
 * needed, a "me" reply in the in-memory Graph that AsyncFacebookRunner answers from. It then calls
 * start(), which waits for the list to become visible, and reads the screen through text() and
 * rows(). The tests cover signing in from the user line, sign-in replies that must store nothing,
 * the ranking of the top ten, and the share and back buttons.
 */
package com.telvazo.ui;

import static com.telvazo.TestSupport.app;
import static com.telvazo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParsePush;
import com.telvazo.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HighScoresTest {

	private HighScores mScreen;

	@Before
	public void setUp() {
		// GRAPH is static, so a "me" reply seeded by one test would otherwise answer the next;
		// once it is cleared, any unseeded path reaches the listener as a FacebookError.
		AsyncFacebookRunner.GRAPH.clear();
	}

	/**
	 * A null facebookId leaves the field unset, which the ranking test uses for a high scorer who
	 * must not be ranked.
	 */
	static void saveUser(String facebookId, String name, int score) throws Exception {
		ParseObject user = new ParseObject("_User");
		if (facebookId != null) {
			user.put("facebookId", facebookId);
		}
		user.put("name", name);
		user.put("score", score);
		user.save();
	}

	private String text(int id) {
		return ((TextView) mScreen.findViewById(id)).getText().toString();
	}

	/** The names in the ten ranked rows. */
	private List<String> rows() {
		ListView list = (ListView) mScreen.findViewById(R.id.list);
		List<String> retVal = new ArrayList<String>();
		// Each row is built through the adapter, so the names do not depend on which rows the
		// ListView has laid out; empty rank slots come back as empty strings.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			retVal.add(((TextView) row.findViewById(R.id.name)).getText().toString());
		}
		return retVal;
	}

	private void start() throws Exception {
		mScreen = Robolectric.buildActivity(HighScores.class).setup().get();
		// The rows are read only after this wait, once the list is visible.
		waitFor(() -> mScreen.findViewById(R.id.list).getVisibility() == View.VISIBLE);
	}

	@Test
	public void signingInFromTheUserLineStoresSavesSubscribesAndReloads() throws Exception {
		app().setPrefInt("my_high_score", 350);
		saveUser("7", "Zed", 900);
		AsyncFacebookRunner.GRAPH.put("me", "{\"id\":\"42\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
		start();
		assertEquals("Your name here", text(R.id.user_name));
		assertEquals("350", text(R.id.user_score));
		// Zed is the only ranked user, so one name is followed by nine empty rows.
		assertEquals("[Zed, , , , , , , , , ]", rows().toString());

		mScreen.findViewById(R.id.user_line).performClick();
		// Storing the name and reloading the ranking both finish asynchronously, so the wait
		// covers both before the exact order is checked.
		waitFor(() -> "Ann Lee".equals(text(R.id.user_name)) && rows().contains("Ann Lee"));
		assertEquals("42", app().getFacebookId());
		assertEquals("Ann Lee", app().getFacebookName());
		// Ann Lee with 350 ranks below Zed with 900.
		assertEquals("[Zed, Ann Lee, , , , , , , , ]", rows().toString());

		ParseQuery query = ParseQuery.getUserQuery();
		query.whereEqualTo("facebookId", "42");
		ParseObject me = query.find().get(0);
		assertEquals("Ann Lee", me.getString("name"));
		assertEquals(350, me.getInt("score"));

		// Subscribed to its challenge channel: a push there reaches the challenge store.
		ParsePush push = new ParsePush();
		// The channel is "challenges_" followed by the signed-in Facebook id, here 42.
		push.setChannel("challenges_42");
		push.setData(new JSONObject().put("action", "com.telvazo.CHALLENGE").put("s_id", "Zed").put("s_fid", "7")
				.put("c", "Pop").put("c_id", "Category_Pop").put("q", "q9").put("score", 900));
		push.sendInBackground();
		// The count reaching 1 is what proves the subscription happened.
		waitFor(() -> app().getChallenges().getCount() == 1);
	}

	@Test
	public void meReplyWithoutANameOrWithAnErrorStoresNothing() throws Exception {
		start();
		// One reply has an id but no first or last name, and the other is an error body; both must
		// end in the same dialog.
		for (String reply : new String[] { "{\"id\":\"42\"}", "{\"error\":{\"message\":\"expired\"}}" }) {
			AsyncFacebookRunner.GRAPH.put("me", reply);
			mScreen.findViewById(R.id.user_line).performClick();
			// Concatenating with "" turns the CharSequence message into a String, so equals
			// compares text rather than types.
			waitFor(() -> "Could not get your account info".equals(
					"" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			// Without a reset, the second pass would match the dialog left over from the first.
			ShadowAlertDialog.reset();
			assertNull(app().getFacebookId());
			assertNull(app().getFacebookName());
			assertEquals("Your name here", text(R.id.user_name));
		}
	}

	@Test
	public void topTenAreTheHighestScoringFacebookUsers() throws Exception {
		// Twelve users score 100 to 1200, so P12 to P3 make the top ten and P2 and P1 drop out,
		// while NoFacebook's 5000 is ignored.
		for (int i = 1; i <= 12; i++) {
			saveUser("" + i, "P" + i, i * 100);
		}
		saveUser(null, "NoFacebook", 5000);
		start();
		assertEquals("[P12, P11, P10, P9, P8, P7, P6, P5, P4, P3]", rows().toString());
	}

	@Test
	public void shareSendsTheShareTextAndBackCloses() throws Exception {
		start();
		mScreen.findViewById(R.id.share).performClick();
		// The share button starts a chooser, and the actual ACTION_SEND intent travels inside it
		// as EXTRA_INTENT.
		Intent chooser = shadowOf(mScreen).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("market://details?id=com.telvazo"));
		mScreen.findViewById(R.id.back).performClick();
		assertTrue(mScreen.isFinishing());
	}
}
