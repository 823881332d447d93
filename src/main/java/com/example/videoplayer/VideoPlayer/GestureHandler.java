/*
 * Turns gesture detector events into three callback events: horizontal drags, vertical drags
 * tagged with the screen half they started on, and single taps. It keeps the Context only to read
 * the display size on each vertical scroll.
 */
package com.example.videoplayer.VideoPlayer;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

    private GestureCallback callback;
    private Context context;

    GestureHandler(Context context, GestureCallback callback) {
        this.context = context;
        this.callback = callback;
    }


    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }


    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float dx, float dy) {
        // The deltas run from the original down event, not from the per-step dx/dy, so they grow
        // over the whole drag. A down at rawX 100 with the finger now at 200 gives deltaX -100,
        // which passes the 60 px threshold and fires onHorizontalScroll(true). The callback then
        // repeats on every later scroll event.
        float deltaX = downEvent.getRawX() - currentEvent.getRawX();
        float deltaY = downEvent.getRawY() - currentEvent.getRawY();
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (Math.abs(deltaX) > 60) {
                callback.onHorizontalScroll(deltaX < 0);
                return true;
            }
        } else {
            // deltaY is positive when the finger moves up and is passed as a fraction of screen
            // height. Side 1 is the left half and side 2 the right half; a touch exactly on the
            // midline reports nothing. onScroll returns true whether or not a callback fired.
            if (Math.abs(deltaY) > 60) {

                if (downEvent.getX() < getScreenWidth(context) * 2.5 / 5) {
                    callback.onVerticalScroll(deltaY / getScreenHeight(context), 1);
                    return true;
                } else if (downEvent.getX() > getScreenWidth(context) * 2.5 / 5) {
                    callback.onVerticalScroll(deltaY / getScreenHeight(context), 2);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        callback.onSingleTap();
        return true;
    }
}
