/*
 * Builds one child view for every adapter item at once, keeps them until the adapter reports a
 * change, and places them side by side shifted left by a scroll offset. Drags change the offset
 * directly, while flings run a Scroller whose position is read on each layout pass. Layout is
 * re-posted until the fling ends. Touches reach the tiles first and then always reach the gesture
 * detector.
 */
package com.dalnoren.gdc.customviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays all of the adapter's views out left to right and scrolls them sideways by drag and fling.
 * A tap on a tile goes to the OnItemClickListener with that tile, its position and its id.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Pixels scrolled from the left edge; onLayout clamps it to the range 0 to mMaxX.
	 */
	private int mScrollX = 0;
	/**
	 * Total tile width plus horizontal padding, minus the view width, and never below zero. For
	 * example, five tiles 100 px wide in a 320 px view give 180.
	 */
	private int mMaxX = 0;
	/**
	 * Tells the next addChildren call to drop every tile and build the set again from the adapter.
	 */
	private boolean mDataChanged = false;
	private Scroller mScroller;
	private GestureDetector mGesture;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			// An invalidated data set also returns the strip to its start.
			mScrollX = 0;
			requestLayout();
		}
	};

	/**
	 * Posted from onLayout while a fling runs, so each frame lays out again at the scroller's next
	 * position.
	 */
	private Runnable mRequestLayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops a running fling. Returning true lets the detector follow the rest
				// of the gesture.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Keeps a vertical parent list from taking over a sideways drag.
				if (Math.abs(distanceX) > Math.abs(distanceY) && getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is positive when the finger moves left, so the offset grows. Overshoot
				// is clamped in onLayout.
				mScrollX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because a leftward fling (negative velocityX) must move
				// the offset toward mMaxX.
				mScroller.fling(mScrollX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect rect = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains((int) e.getX(), (int) e.getY())) {
						// Every adapter view is a child, so the child index is the position.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mScrollX = 0;
		mScroller.forceFinished(true);
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scrolls so that the tile at the given position starts at the left edge, as far as the strip
	 * allows.
	 */
	@Override
	public void setSelection(int position) {
		// Positions come from the child count, so before the first layout, when there are no
		// children, the call does nothing.
		if (position < 0 || position >= getChildCount()) {
			return;
		}
		int x = 0;
		// The offset is the sum of the widths of the earlier tiles. For example, widths 100 and
		// 120 with position 2 give 220.
		for (int i = 0; i < position; i++) {
			x += getChildAt(i).getMeasuredWidth();
		}
		mScroller.forceFinished(true);
		mScrollX = x;
		requestLayout();
	}

	private void addChildren() {
		if (mDataChanged) {
			// Removes the views without asking for another layout, since this runs inside measure
			// or layout.
			removeAllViewsInLayout();
			mDataChanged = false;
		}
		// Tiles are built only when there are none. An empty adapter leaves none, so each pass
		// checks again.
		if (mAdapter == null || getChildCount() > 0) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			addViewInLayout(child, -1, params, true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure sets this view's own size first, so getMeasuredWidth below has a value.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		addChildren();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int tallest = 0;
		// Tiles are measured against this view's height; their width is their own.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			child.measure(getChildMeasureSpec(widthMeasureSpec, 0, params.width),
					getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height));
			tallest = Math.max(tallest, child.getMeasuredHeight());
		}
		// Unless the height is exact, the view is as tall as its tallest tile plus padding, within
		// what the spec allows.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			setMeasuredDimension(getMeasuredWidth(), resolveSize(tallest + verticalPadding, heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		// Covers a data change that reaches layout without a new measure pass. The rebuilt tiles
		// are measured against the current size.
		if (mDataChanged) {
			addChildren();
			measureChildren(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(getHeight() - getPaddingTop() - getPaddingBottom(),
							MeasureSpec.AT_MOST));
		}
		// Advances a running fling and takes its current position.
		if (mScroller.computeScrollOffset()) {
			mScrollX = mScroller.getCurrX();
		}

		int totalWidth = getPaddingLeft() + getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			totalWidth += getChildAt(i).getMeasuredWidth();
		}
		mMaxX = Math.max(0, totalWidth - getWidth());
		if (mScrollX < 0 || mScrollX > mMaxX) {
			mScrollX = Math.max(0, Math.min(mScrollX, mMaxX));
			// Stopping the scroller at an edge also ends the re-post loop below.
			mScroller.forceFinished(true);
		}

		// Tiles start at the left padding, shifted by the offset, and are top-aligned at their
		// measured sizes.
		int childLeft = getPaddingLeft() - mScrollX;
		int childTop = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			child.layout(childLeft, childTop, childLeft + width, childTop + child.getMeasuredHeight());
			childLeft += width;
		}

		if (!mScroller.isFinished()) {
			post(mRequestLayout);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The detector sees every event whatever the children did. The event counts as handled if
		// either side took it.
		return mGesture.onTouchEvent(ev) || handled;
	}
}
