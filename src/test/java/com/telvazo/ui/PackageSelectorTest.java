/*
 * Checks the category picker: the bundled categories laid out over gallery pages, backend
 * categories sorted by their order and cached in a preference, and the fallback to the cache when
 * a load is cancelled or fails. Each test waits for TestSupport.waitForFirstCache before starting
 * the activity through start(). It then reads the visible button labels page by page with
 * labels(). Tapping a button must start Game with the category and a challenged-friend id, and the
 * selector finishes only when it was opened for a challenge.
 */
package com.telvazo.ui;

import static com.telvazo.TestSupport.app;
import static com.telvazo.TestSupport.idle;
import static com.telvazo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseObject;
import com.telvazo.R;
import com.telvazo.TestSupport;
import com.telvazo.data.Category;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PackageSelectorTest {

	private PackageSelector mSelector;

	private PackageSelector start(Intent intent) {
		mSelector = Robolectric.buildActivity(PackageSelector.class, intent).setup().get();
		return mSelector;
	}

	/** The labels of the visible category buttons, page by page. */
	private List<String> labels(int page) {
		// Each child of the gallery is one page of up to nine buttons.
		ViewGroup gallery = (ViewGroup) mSelector.findViewById(R.id.buttons);
		List<String> retVal = new ArrayList<String>();
		// A page that does not exist yet yields an empty list, so waitFor can poll labels(0)
		// before the categories have loaded.
		if (page < gallery.getChildCount()) {
			// The buttons are looked up by the resource names button_1 to button_9, and hidden
			// ones are skipped, so a partly filled page reports only its used slots.
			for (int i = 1; i <= 9; i++) {
				View button = gallery.getChildAt(page).findViewById(mSelector.getResources()
						.getIdentifier("button_" + i, "id", mSelector.getPackageName()));
				if (button.getVisibility() == View.VISIBLE) {
					retVal.add(((TextView) button.findViewById(R.id.text)).getText().toString());
				}
			}
		}
		return retVal;
	}

	@Test
	public void bundledCategoriesFillTwoPagesInOrderAndATapStartsTheGame() throws Exception {
		TestSupport.waitForFirstCache();
		start(new Intent(app(), PackageSelector.class));
		// There are fifteen bundled categories: nine fill the first page and the remaining six go
		// on the second.
		assertEquals("[Pop, R&B, Rap, Classic Rock, Alternative, Country, Love Songs, One Hit Wonders, Hard Rock]",
				labels(0).toString());
		assertEquals("[Latin, Dance, 60s, 70s, 80s, 90s]", labels(1).toString());
		assertEquals(View.VISIBLE, mSelector.findViewById(R.id.page_indicator).getVisibility());
		View indicator = mSelector.findViewById(R.id.page_indicator_center);
		// With two pages the indicator is shown, and page_indicator_bg_1 marks the first page.
		assertEquals(R.drawable.page_indicator_bg_1, shadowOf(indicator.getBackground()).getCreatedFromResId());

		// A fling to the left shows the second page, and the indicator follows.
		ViewGroup gallery = (ViewGroup) mSelector.findViewById(R.id.buttons);
		long down = SystemClock.uptimeMillis();
		// The touch goes from x 250 through 210 to 170: 80 px to the left in 50 ms, which must
		// count as a fling to the next page.
		gallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 250, 100, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(down, down + 25, MotionEvent.ACTION_MOVE, 210, 100, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 170, 100, 0));
		// Idling lets the scroll settle, so scrollX equal to one gallery width means the second
		// page is fully in view.
		idle(1000);
		assertEquals(gallery.getWidth(), gallery.getScrollX());
		assertEquals(R.drawable.page_indicator_bg_2, shadowOf(indicator.getBackground()).getCreatedFromResId());

		// The second button on page two is Dance, after Latin.
		gallery.getChildAt(1).findViewById(R.id.button_2).performClick();
		Intent game = shadowOf(mSelector).getNextStartedActivity();
		assertEquals(Game.class.getName(), game.getComponent().getClassName());
		assertEquals("Category_Dance", ((Category) game.getParcelableExtra("category")).getName());
		// The default passed here is 0, so reading -1 shows the selector set -1 itself when no
		// challenge was given.
		assertEquals(-1, game.getLongExtra("challenge_friend_id", 0));
		assertTrue(!mSelector.isFinishing());
	}

	@Test
	public void categoriesLoadFromTheBackendByOrderAndAreCached() throws Exception {
		TestSupport.waitForFirstCache();
		// An empty categories preference leaves no cache, so what is shown must come from the
		// backend rows saved below.
		app().setPrefString("categories", "");
		String[] names = { "Rock", "Jazz", "Blues" };
		// Rock, Jazz and Blues get orders 3, 1 and 2, so sorted by order they read Jazz, Blues,
		// Rock.
		int[] order = { 3, 1, 2 };
		for (int i = 0; i < names.length; i++) {
			ParseObject category = new ParseObject("com_telvazo");
			category.put("name", "Category_" + names[i]);
			category.put("friendlyName", names[i]);
			category.put("songCount", 10);
			category.put("order", order[i]);
			category.save();
		}
		start(new Intent(app(), PackageSelector.class).putExtra("challenge", 42L));
		waitFor(() -> !labels(0).isEmpty());
		assertEquals("[Jazz, Blues, Rock]", labels(0).toString());
		// Three categories fit on one page, so the indicator is hidden.
		assertEquals(View.INVISIBLE, mSelector.findViewById(R.id.page_indicator).getVisibility());
		// The cache holds the categories in shown order, separated by "~", and each piece parses
		// back through new Category(String).
		String[] cached = app().getPrefString("categories").split("~");
		assertEquals(3, cached.length);
		assertEquals("Category_Jazz", new Category(cached[0]).getName());

		// Picking a category for a challenged friend hands the friend on and closes the selector.
		ViewGroup gallery = (ViewGroup) mSelector.findViewById(R.id.buttons);
		gallery.getChildAt(0).findViewById(R.id.button_1).performClick();
		// The "challenge" extra of 42 is passed on as challenge_friend_id, and the selector then
		// finishes.
		assertEquals(42L, shadowOf(mSelector).getNextStartedActivity().getLongExtra("challenge_friend_id", 0));
		assertTrue(mSelector.isFinishing());
	}

	@Test
	public void cancellingOrAFailedLoadFallsBackToTheCache() throws Exception {
		TestSupport.waitForFirstCache();
		// A last update time of 0 makes the selector start a backend load, which opens the dialog
		// cancelled below.
		app().setPrefLong("categories_last_update", 0);
		Field store = Parse.class.getDeclaredField("sClasses");
		store.setAccessible(true);
		// Starting and cancelling happen while this thread holds the monitor of Parse's static
		// sClasses, so the cancel lands while the load is still pending.
		synchronized (store.get(null)) {
			start(new Intent(app(), PackageSelector.class));
			ShadowDialog.getLatestDialog().cancel();
			idle(100);
		}
		// After the cancel, the fifteen cached bundled categories fill the two pages as 9 and 6.
		assertEquals(9, labels(0).size());
		assertEquals(6, labels(1).size());

		// Offline the query fails: the cached categories show and are kept as they were.
		String cached = app().getPrefString("categories");
		TestSupport.offline();
		start(new Intent(app(), PackageSelector.class));
		// The failure arrives asynchronously, so the test waits for the cached labels to appear.
		waitFor(() -> labels(0).size() == 9);
		assertEquals(6, labels(1).size());
		assertEquals(cached, app().getPrefString("categories"));
	}
}
