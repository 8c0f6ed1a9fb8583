/*
 * Lays the adapter's views one gallery-width apart and moves between them. onInterceptTouchEvent
 * hands a horizontal drag to onTouchEvent, which scrolls with the finger and, on release, picks a
 * page. snapToPage then starts a Scroller toward that page, and the mSettle runnable steps the
 * scroll each frame. The FlowIndicator hears every scroll change and, once a settle ends, the new
 * page, while mCurrentPage is what layout restores after a size change.
 */
package com.telvazo.ui.views.flowgallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

/**
 * Horizontal pager: each adapter view is as wide as the gallery, side by side. A drag or fling
 * moves to the previous or next page, and the gallery settles on a page.
 */
public class FlowGallery extends ViewGroup {
	/** Pixels per second above which a release flings to the neighbouring page. */
	private static final int FLING_VELOCITY = 600;

	private FlowIndicator mIndicator;
	private Scroller mScroller;
	private int mCurrentPage;
	private int mTouchSlop;
	private float mDownX;
	private float mLastX;
	private long mDownTime;
	private boolean mDragging;

	/**
	 * Runs once per animation frame while the Scroller is active; on the last frame it lands
	 * exactly on the final X, and only then is the settled page reported.
	 */
	private final Runnable mSettle = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			} else {
				scrollTo(mScroller.getFinalX(), 0);
				onSettled();
			}
		}
	};

	public FlowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
		mCurrentPage = 0;
		scrollTo(0, 0);
		requestLayout();
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		mIndicator.setViewFlow(this);
		if (getChildCount() > 0) {
			mIndicator.onSwitched(getChildAt(mCurrentPage), mCurrentPage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child is measured to exactly the gallery's own size, which the page arithmetic in
		// layout and touch handling relies on.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Child i spans i*width to (i+1)*width; with width 480, page 2 sits at 960..1440.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// After a size change the scroll is re-aimed at the current page, unless a running settle
		// will place it.
		if (changed && mScroller.isFinished()) {
			scrollTo(mCurrentPage * width, 0);
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null) {
			mIndicator.onScrolled(h, v, oldh, oldv);
		}
	}

	/**
	 * Takes the touch stream over from the page's buttons once a drag passes the touch slop.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		}
		// Once the finger is past the touch slop, returning true cancels the child's touch and
		// routes the rest of the gesture to onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			int x = (int) (getScrollX() + mLastX - ev.getX());
			scrollTo(Math.max(0, Math.min(maxX, x)), 0);
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float dx = ev.getX() - mDownX;
			// dt is at least 1 ms so the division is safe; dx -120 over 100 ms gives -1200 px/s,
			// past -600, so the next page is chosen.
			long dt = Math.max(1, ev.getEventTime() - mDownTime);
			float velocity = dx * 1000 / dt;
			// Without a fling the nearest page wins: scrollX 700 at width 480 gives (700+240)/480
			// = 1.
			int page = (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
			if (velocity < -FLING_VELOCITY) {
				page = mCurrentPage + 1;
			} else if (velocity > FLING_VELOCITY) {
				page = mCurrentPage - 1;
			}
			mDragging = false;
			snapToPage(page);
			break;
		}
		return true;
	}

	private void startTouch(MotionEvent ev) {
		mDownX = ev.getX();
		mLastX = mDownX;
		mDownTime = ev.getEventTime();
		mDragging = false;
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			removeCallbacks(mSettle);
		}
	}

	private void snapToPage(int page) {
		// With no children the clamp gives min -1, then max 0.
		mCurrentPage = Math.max(0, Math.min(page, getChildCount() - 1));
		int dx = mCurrentPage * getWidth() - getScrollX();
		// Duration is the distance plus 100 ms, capped at 500 ms, so a full 480 px page takes 500
		// ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) + 100, 500));
		removeCallbacks(mSettle);
		postOnAnimation(mSettle);
	}

	private void onSettled() {
		if (mIndicator != null && getChildCount() > 0) {
			mIndicator.onSwitched(getChildAt(mCurrentPage), mCurrentPage);
		}
	}
}
