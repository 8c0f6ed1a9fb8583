/*
 * Tests FriendPicker's list against entries put in AsyncFacebookRunner.GRAPH, with setUp clearing
 * them and signing in as 42. start waits for the adapter to be set. row() renders an item as its
 * name, plus "*" when its active mark shows.
 */
package com.telvazo.ui;

import static com.telvazo.TestSupport.app;
import static com.telvazo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.telvazo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendPickerTest {
	/**
	 * The friends are listed with ids 3, 1, 2, out of name order, so rows in name order prove the
	 * list is sorted.
	 */
	static final String FRIENDS = "{\"data\":[{\"id\":\"3\",\"name\":\"Cid\"},{\"id\":\"1\",\"name\":\"Ann\"},{\"id\":\"2\",\"name\":\"Bob\"}]}";
	static final long DAY = 24L * 60 * 60 * 1000;

	private FriendPicker mPicker;
	private ListView mList;

	@Before
	public void setUp() {
		AsyncFacebookRunner.GRAPH.clear();
		app().setPrefString("fb_id", "42");
		app().setPrefString("fb_name", "Me");
	}

	private void start() throws Exception {
		mPicker = Robolectric.buildActivity(FriendPicker.class).setup().get();
		mList = (ListView) mPicker.findViewById(R.id.list);
		waitFor(() -> mList.getAdapter() != null);
	}

	private String row(int i) {
		View row = mList.getAdapter().getView(i, null, mList);
		boolean active = row.findViewById(R.id.active).getVisibility() == View.VISIBLE;
		return ((TextView) row.findViewById(R.id.name)).getText() + (active ? "*" : "");
	}

	@Test
	public void friendsFromTheGraphAreSortedMarkedCachedAndPickedWithTheirStatus() throws Exception {
		// The friend with id 2 is saved as a player first, which is what earns that row the "*"
		// mark.
		HighScoresTest.saveUser("2", "Bob", 100);
		AsyncFacebookRunner.GRAPH.put("me/friends", FRIENDS);
		start();
		waitFor(() -> row(1).equals("Bob*"));
		assertEquals("Ann", row(0));
		assertEquals("Cid", row(2));
		assertEquals(FRIENDS, app().getPrefString("friends"));
		assertTrue(app().getPrefLong("last_friends_update") > System.currentTimeMillis() - DAY);

		// Clicking position 1, the id 2 friend, returns RESULT_OK with that id and its active
		// flag, then finishes.
		mList.performItemClick(mList.getAdapter().getView(1, null, mList), 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(mPicker).getResultCode());
		Intent result = shadowOf(mPicker).getResultIntent();
		assertEquals(2L, result.getLongExtra("picked_friend_id", -1));
		assertTrue(result.getBooleanExtra("picked_friend_active", false));
		assertTrue(mPicker.isFinishing());
	}

	@Test
	public void aFailedFriendRequestClosesTheLoadingDialogAndThePicker() throws Exception {
		// With GRAPH cleared and no me/friends entry, the request fails, and the picker must close
		// its loading dialog and finish.
		mPicker = Robolectric.buildActivity(FriendPicker.class).setup().get();
		waitFor(() -> mPicker.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

		@Test
	public void friendsAreCachedForAWeek() throws Exception {
		AsyncFacebookRunner.GRAPH.put("me/friends", "{\"data\":[{\"id\":\"9\",\"name\":\"New\"}]}");
		app().setPrefString("friends", FRIENDS);
		// At six days old the three cached friends are shown, and the graph's one-friend list is
		// not used.
		app().setPrefLong("last_friends_update", System.currentTimeMillis() - 6 * DAY);
		start();
		assertEquals(3, mList.getAdapter().getCount());

		// At eight days old the cache is stale, so the list is fetched again and shows only the
		// graph's one friend.
		app().setPrefLong("last_friends_update", System.currentTimeMillis() - 8 * DAY);
		start();
		assertEquals(1, mList.getAdapter().getCount());
		assertEquals("New", row(0));
	}
}
