/*
 * Tracks one gesture at a time. ACTION_DOWN records the row under the finger and its adapter
 * position, and ACTION_MOVE slides that row with setTranslationX once the drag passes the system
 * touch slop. ACTION_UP or ACTION_CANCEL snaps the row back and clears the state through reset.
 * The scroll listener from makeScrollListener must also be installed on the list, because it sets
 * the paused flag that onTouch checks.
 */
package com.quavavia.libs;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a ListView row sideways to dismiss it. A row dragged further than half its
 * width is dismissed and its position handed to the callback; a shorter drag puts it back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	private ListView listView;
	private OnDismissCallback callback;
	/**
	 * Minimum horizontal travel in pixels before a drag counts as a swipe, taken from the system's
	 * scaled touch slop.
	 */
	private int slop;
	private boolean paused = false;

	private float downX;
	/**
	 * Adapter position of the touched row, read at ACTION_DOWN and kept until reset.
	 */
	private int downPosition = ListView.INVALID_POSITION;
	private View downView;
	private boolean swiping = false;

	public interface OnDismissCallback {
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
		this.listView = listView;
		this.callback = callback;
		this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	/**
	 * Swipes are off while the list is being scrolled.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only finger-driven scrolling pauses swipes; a fling or an idle list turns them
				// back on.
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (paused)
					return false;
				Rect rect = new Rect();
				for (int i = 0; i < listView.getChildCount(); i++) {
					View child = listView.getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains((int) event.getX(), (int) event.getY())) {
						downView = child;
						downPosition = listView.getPositionForView(child);
						downX = event.getX();
						break;
					}
				}
				// Returns false so the ListView still receives the down event for its own
				// scrolling and clicks.
				return false;

			case MotionEvent.ACTION_MOVE:
				if (downView == null || paused)
					return false;
				float deltaX = event.getX() - downX;
				// Once set, swiping stays true until reset, even if the finger comes back within
				// the slop.
				if (Math.abs(deltaX) > slop)
					swiping = true;
				if (swiping) {
					downView.setTranslationX(deltaX);
					// Consuming the move keeps the list from scrolling while the row slides.
					return true;
				}
				return false;

			case MotionEvent.ACTION_UP:
				if (downView == null)
					return false;
				// The threshold is half the row width by integer division: for a 480 px row it is
				// 240, so a 250 px drag dismisses and a 200 px drag snaps back. The distance is
				// measured at the lift point, in either direction.
				boolean dismiss = swiping && Math.abs(event.getX() - downX) > downView.getWidth() / 2;
				boolean consumed = swiping;
				downView.setTranslationX(0);
				int position = downPosition;
				// State is cleared before the callback, so the callback may change the adapter
				// while this listener no longer holds the old row.
				reset();
				if (dismiss && position != ListView.INVALID_POSITION)
					callback.onDismiss(listView, new int[]{position});
				return consumed;

			case MotionEvent.ACTION_CANCEL:
				if (downView != null)
					downView.setTranslationX(0);
				reset();
				return false;
		}
		return false;
	}

	private void reset() {
		downView = null;
		downPosition = ListView.INVALID_POSITION;
		swiping = false;
	}
}
