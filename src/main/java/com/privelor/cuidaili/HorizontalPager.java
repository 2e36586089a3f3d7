package com.privelor.cuidaili;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lays its children side by side, each page the pager's own size, and shows one page at a time.
 * A horizontal swipe longer than a threshold moves one page; a tap is passed on as a click.
 */
public class HorizontalPager extends ViewGroup {

	private int mCurrentScreen = 0;
	private float mDownX;
	private boolean mDragging;
	private final int mTouchSlop;
	private final int mSwipeDistance;

	public HorizontalPager(Context context) {
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mSwipeDistance = (int) (40 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Shows page whichScreen, kept within the pages there are. Pages snap into place, so animate
	 * makes no difference; before the first layout the page is shown once the size is known.
	 */
	public void setCurrentScreen(int whichScreen, boolean animate) {
		mCurrentScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		scrollTo(mCurrentScreen * getWidth(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(left, 0, left + width, b - t);
				left += width;
			}
		}
		scrollTo(mCurrentScreen * width, 0);
	}

	/**
	 * Taps reach the pages; a drag past the touch slop, or a release past the swipe distance, is
	 * taken from them.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			mDragging = Math.abs(ev.getX() - mDownX) > mTouchSlop;
			return mDragging;
		case MotionEvent.ACTION_UP:
			return swipe(ev.getX() - mDownX);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			mDragging |= Math.abs(ev.getX() - mDownX) > mTouchSlop;
			break;
		case MotionEvent.ACTION_UP:
			if (!swipe(ev.getX() - mDownX) && !mDragging)
				performClick();
			break;
		}
		return true;
	}

	// A leftward swipe (dx < 0) shows the next page, a rightward one the previous.
	private boolean swipe(float dx) {
		if (Math.abs(dx) <= mSwipeDistance)
			return false;
		setCurrentScreen(mCurrentScreen + (dx < 0 ? 1 : -1), true);
		return true;
	}
}
