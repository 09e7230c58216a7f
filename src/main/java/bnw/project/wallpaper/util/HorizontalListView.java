/*
 * Every touch passes through a GestureDetector: drags become scrollTo calls, flings start the
 * Scroller, and taps and long presses are matched to a child and passed to the item listeners.
 * onLayout does all placement. It rebuilds the children when their count differs from the
 * adapter's and clamps mCurrentX to 0..mMaxX. It then lines the children up left to right, shifted
 * by -mCurrentX. While a fling runs, it posts further layout passes to advance it. The data set
 * observer empties the view so the next layout rebuilds it from the adapter.
 */
package bnw.project.wallpaper.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list that lays its items out in one row and scrolls sideways. mCurrentX is the scroll
 * position in pixels: setting it moves the row at the next layout.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	public int mCurrentX;
	/**
	 * Stays unbounded until the first layout computes the real limit from the children's widths.
	 */
	private int mMaxX = Integer.MAX_VALUE;
	private ListAdapter mAdapter;
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			removeAllViewsInLayout();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching down stops a running fling, so a drag starts from where the row is now.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, which raises mCurrentX and
				// shows items further right.
				scrollTo(mCurrentX + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because a leftward fling (negative velocityX) must
				// increase mCurrentX. The range 0..mMaxX keeps the fling within the row.
				mScroller.fling(mCurrentX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// The child index equals the adapter position because onLayout adds exactly one
				// child per item in order.
				int position = positionAt(e);
				if (position >= 0 && getOnItemClickListener() != null) {
					getOnItemClickListener().onItemClick(HorizontalListView.this, getChildAt(position), position, mAdapter.getItemId(position));
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				int position = positionAt(e);
				if (position >= 0 && getOnItemLongClickListener() != null) {
					getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(position), position, mAdapter.getItemId(position));
				}
			}
		});
	}

	private int positionAt(MotionEvent e) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children sit at their scrolled positions, so the raw x already accounts for
			// scrolling. Only x is tested, and -1 means the touch fell outside every child.
			if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered so its changes no longer empty this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		// Scrolling restarts at the left, and emptying the children makes the next layout build
		// them from the new adapter.
		mCurrentX = 0;
		mObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Scrolls the row so that x pixels lie left of the view, kept within the row. */
	public void scrollTo(int x) {
		// Stopping the fling matters: otherwise the next layout would overwrite mCurrentX with the
		// scroller's position.
		mScroller.forceFinished(true);
		mCurrentX = x;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) return;

		// While a fling runs, this advances it and takes its current x.
		if (mScroller.computeScrollOffset()) {
			mCurrentX = mScroller.getCurrX();
		}

		// one child per item, laid out in a row; the row is shifted by mCurrentX
		if (getChildCount() != mAdapter.getCount()) {
			// Rebuilding happens only when the counts differ. Since the observer empties the view
			// on any data change, a changed data set is always rebuilt unless the adapter is
			// empty. getView gets no view to reuse.
			removeAllViewsInLayout();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, i, params, true);
				// AT_MOST lets a child be no wider or taller than this view.
				child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			}
		}

		int total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			total += getChildAt(i).getMeasuredWidth();
		}
		// For example, three children of 200 px in a 480 px view give total 600 and mMaxX 120. A
		// row narrower than the view gives 0, so it cannot scroll.
		mMaxX = Math.max(0, total - getWidth());
		mCurrentX = Math.max(0, Math.min(mCurrentX, mMaxX));

		// With mCurrentX 120, the first child spans -120..80 and the second 80..280.
		int x = -mCurrentX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}

		// Each pass advances the fling once, so another pass is queued until the scroller
		// finishes.
		if (!mScroller.isFinished()) {
			post(new Runnable() {
				public void run() {
					requestLayout();
				}
			});
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The non-short-circuit | makes both the gesture detector and normal dispatch see every
		// event.
		return mGesture.onTouchEvent(ev) | super.dispatchTouchEvent(ev);
	}
}
