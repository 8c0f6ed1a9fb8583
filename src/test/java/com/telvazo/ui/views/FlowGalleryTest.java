package com.telvazo.ui.views;

import static com.telvazo.TestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvazo.ui.views.flowgallery.FlowGallery;
import com.telvazo.ui.views.flowgallery.FlowIndicator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowGalleryTest {

	private final List<Integer> mSwitched = new ArrayList<Integer>();
	private FlowGallery mGallery;

	private void setUpGallery() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mGallery = new FlowGallery(activity, null);
		final List<View> pages = new ArrayList<View>();
		for (int i = 0; i < 2; i++) {
			TextView page = new TextView(activity);
			page.setText("page " + i);
			pages.add(page);
		}
		mGallery.setAdapter(new ArrayAdapter<View>(activity, 0, pages) {
			@Override
			public View getView(int position, View convertView, android.view.ViewGroup parent) {
				return pages.get(position);
			}
		});
		activity.setContentView(mGallery);
		idle(100);
		mGallery.setFlowIndicator(new FlowIndicator() {
			public void setViewFlow(FlowGallery view) {
			}

			public void onSwitched(View view, int position) {
				mSwitched.add(position);
			}

			public void onScrolled(int h, int v, int oldh, int oldv) {
			}
		});
	}

	private void swipe(float fromX, float toX, long millis) {
		long down = SystemClock.uptimeMillis();
		mGallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		mGallery.dispatchTouchEvent(MotionEvent.obtain(down, down + millis / 2, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		mGallery.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, toX, 100, 0));
		idle(1000);
	}

	@Test
	public void flingSettlesOnTheNextPageAndReportsIt() {
		setUpGallery();
		assertEquals("[0]", mSwitched.toString());
		int width = mGallery.getWidth();

		swipe(250, 170, 50);
		assertEquals(width, mGallery.getScrollX());
		assertEquals("[0, 1]", mSwitched.toString());

		// A short slow drag settles back on the page it started from; a fling past the last page
		// stays on it.
		swipe(100, 140, 1000);
		assertEquals(width, mGallery.getScrollX());
		swipe(250, 170, 50);
		assertEquals(width, mGallery.getScrollX());
		assertEquals("[0, 1, 1, 1]", mSwitched.toString());
	}
}
