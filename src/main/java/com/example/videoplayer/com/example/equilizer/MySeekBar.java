/*
 * Turns the framework seek bar into a vertical one with its maximum at the top. Measuring, drawing
 * and size changes swap width and height, so the superclass lays out a horizontal bar that the
 * canvas then rotates. Touches map the Y coordinate to progress, and after each progress change
 * onSizeChanged is run again so the superclass lays itself out again for the swapped size.
 */
package com.example.videoplayer.com.example.equilizer;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

public class MySeekBar extends AppCompatSeekBar {

	/**
	 * Added to progress only when the touch lies inside the padded track; it is 0 unless code in
	 * this package sets it.
	 */
	float baseProgress;
	private int touchSlop;
	private boolean dragging;
	private float lastTouchY;
	private boolean inScrollingContainer = false;
	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isInScrollingContainer() {
		return inScrollingContainer;
	}

	void startDragging() {
		dragging = true;
	}

	void stopDragging() {
		dragging = false;
	}
	@Override
	protected synchronized void onDraw(Canvas c) {
		// Rotating by -90 and shifting by the height turns the superclass's left-to-right drawing
		// into bottom-to-top.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring with the specs swapped and then swapping the result gives a tall bar from a
		// horizontal measurement.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Inside a scrolling container a press only records Y, so the parent can still
				// take a vertical scroll; a drag starts on a later move.
				if (isInScrollingContainer()) {
					lastTouchY = event.getY();
				} else {
					setPressed(true);
					invalidate();
					startDragging();
					updateProgressFromTouch(event);
					disallowParentIntercept();
					onSizeChanged(getWidth(), getHeight(), 0, 0);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					updateProgressFromTouch(event);
					onSizeChanged(getWidth(), getHeight(), 0, 0);
				} else {
					float y = event.getY();
					// Moves no further than touchSlop from the press point are consumed without
					// changing progress.
					if (Math.abs(y - lastTouchY) <= touchSlop) {
						onSizeChanged(getWidth(), getHeight(), 0, 0);
						return true;
					}
					setPressed(true);
					invalidate();
					startDragging();
					updateProgressFromTouch(event);
					disallowParentIntercept();
					onSizeChanged(getWidth(), getHeight(), 0, 0);
				}
				break;

			case MotionEvent.ACTION_UP:
				if (dragging) {
					updateProgressFromTouch(event);
					stopDragging();
					setPressed(false);
				} else {
					// Touch up when we never crossed the touch slop threshold
					// should
					// be interpreted as a tap-seek to that location.
					startDragging();
					updateProgressFromTouch(event);
					stopDragging();
				}
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				invalidate();
				break;
			default:
				return true;
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passes the sizes on swapped, so the superclass sees the rotated geometry.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	public void setInScrollingContainer(boolean inScrollingContainer) {
		this.inScrollingContainer = inScrollingContainer;
	}

	/**
	 * Maps Y to a scale from 1 at the top padding to 0 at the bottom padding. For height 200 and
	 * padding 10 at each end, available is 180, and Y = 100 gives (180 - 100 + 10) / 180 = 0.5, so
	 * progress = baseProgress + 0.5 * max. Touches past either end give exactly max or 0.
	 */
	private void updateProgressFromTouch(MotionEvent event) {
		final int width = getHeight();
		final int available = width - getPaddingTop() - getPaddingBottom();
		int x = (int) event.getY();
		float scale;
		float progress = 0;
		if (!dragging) {
			return;
		}
		if (x > width - getPaddingBottom()) {
			scale = 0.0f;
		} else if (x < getPaddingTop()) {
			scale = 1.0f;
		} else {
			scale = (float) (available - x + getPaddingTop()) / available;
			progress = baseProgress;
		}
		final int range = getMax();
		progress += scale * range;
		setProgress((int) progress);
	}

	private void disallowParentIntercept() {
		final ViewParent parent = getParent();
		if (parent != null) {
			// Stops a scrolling parent from taking the rest of the gesture once dragging has
			// started.
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}


	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

}
