/*
 * Draws a stock ProgressBar turned on its side so it fills from bottom to top, and lets the user
 * drag it. Measurement and size changes reach the parent class with width and height swapped, and
 * drawing is rotated to match.
 */
package com.example.videoplayer.VideoPlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

public class VerticalProgressBar extends ProgressBar {
    private int width;
    private int height;
    private int oldWidth;
    private int oldHeight;

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating by -90 degrees and shifting by -height maps the horizontal bar onto the view's
        // vertical extent, with its start at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);

        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as if the view were laid out horizontally, then swaps the result back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
        width = w;
        height = h;
        oldWidth = oldw;
        oldHeight = oldh;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setSelected(true);
                setPressed(true);

                break;
            case MotionEvent.ACTION_MOVE:
                // The top of the bar is max and the bottom is zero: with max 100, height 200 and
                // touch y 50, progress is 100 - 25 = 75. A touch below the view gives a negative
                // value, which setProgress clamps to 0.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            case MotionEvent.ACTION_UP:
                setSelected(false);
                setPressed(false);
                break;
        }
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        if (progress >= 0) {
            super.setProgress(progress);
        } else {
            super.setProgress(0);
        }
        // Re-runs the swapped size change with the stored sizes so the parent recomputes its
        // drawable bounds; before the first layout those sizes are 0.
        onSizeChanged(width, height, oldWidth, oldHeight);
    }
}
