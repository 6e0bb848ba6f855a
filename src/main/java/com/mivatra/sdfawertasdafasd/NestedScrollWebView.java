/*
 * A WebView that acts as a nested-scrolling child, so an enclosing nested-scrolling parent can
 * take part of each vertical drag. The NestedScrollingChild methods delegate to a
 * NestedScrollingChildHelper, always for touch type 0. onTouchEvent turns each move into a
 * pre-scroll offered to the parent first. The WebView then applies the remainder, clamped at the
 * top, and the rest is reported to the parent as unconsumed. Because the parent may move this view
 * on screen, the offsets it reports are added to the event coordinates for the rest of the
 * gesture.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/**
	 * Finger y from the previous event, corrected by any window shift the parent caused, so the
	 * next delta measures only finger motion.
	 */
	private int lastMotionY;
	/**
	 * Total on-screen shift of this view during the current gesture; reset on ACTION_DOWN and
	 * added to every later event's y.
	 */
	private int nestedOffsetY;
	private NestedScrollingChildHelper childHelper;
	/**
	 * Reused output arrays for the helper; index 1 holds the vertical value.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];

	public
	NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollingHelper();
	}

	public
	NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrollingHelper();
	}

	private
	void initScrollingHelper() {
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public
	boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public
	boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public
	boolean dispatchNestedPreScroll(int dx, int dy,
			int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public
	boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
			int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(
				dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public
	boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent(0);
	}

	@Override
	public
	boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public
	boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Copy that carries the window-offset corrections for the move case, so the WebView sees
		// coordinates consistent with its shifted position.
		MotionEvent vtev = MotionEvent.obtain(event);
		int actionMasked = event.getActionMasked();

		if (actionMasked == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}

		int y = (int) event.getY();
		event.offsetLocation(0, nestedOffsetY);

		switch (actionMasked) {

		case MotionEvent.ACTION_DOWN:
			lastMotionY = y;
			// vertical scroll axis
			startNestedScroll(2);

			result = super.onTouchEvent(event);
			break;

		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves up. For example, lastMotionY 500 and y 470 give 30;
			// if the parent consumes 10, 20 is left for this view.
			int deltaY = lastMotionY - y;
			if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
				deltaY -= scrollConsumed[1];
				vtev.offsetLocation(0, scrollOffset[1]);
				nestedOffsetY += scrollOffset[1];
			}
			int oldY = getScrollY();
			lastMotionY = y - scrollOffset[1];
			// Scrolling cannot go above the top. For example, oldY 5 and deltaY -20 give
			// newScrollY 0, dyConsumed -5 and dyUnconsumed -15, which is offered to the parent.
			int newScrollY = Math.max(0, oldY + deltaY);
			int dyConsumed = newScrollY - oldY;
			int dyUnconsumed = deltaY - dyConsumed;

			if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
				lastMotionY -= scrollOffset[1];
				vtev.offsetLocation(0, scrollOffset[1]);
				nestedOffsetY += scrollOffset[1];
			}

			result = super.onTouchEvent(vtev);
			vtev.recycle();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// A second pointer or the end of the gesture ends nested scrolling, so the parent
			// stops receiving deltas.
			stopNestedScroll();

			result = super.onTouchEvent(event);
			break;

		}

		return result;
	}

	@Override
	public
	void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public
	boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes, 0);
	}

	@Override
	public
	void stopNestedScroll() {
		childHelper.stopNestedScroll(0);
	}

}
