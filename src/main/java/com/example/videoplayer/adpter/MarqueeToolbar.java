package com.example.videoplayer.adpter;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.reflect.Field;

public class MarqueeToolbar extends Toolbar {
    /**
     * This stays false until reflection succeeds, so every setTitle retries the lookup.
     */
    boolean titleViewFound = false;
    TextView titleTextView;

    public MarqueeToolbar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Reads Toolbar's private title view by reflection and lets it scroll as a marquee.
    private boolean initTitleView() {
        // A null title view is caught as NullPointerException and counts as not found, so the
        // lookup runs again on the next setTitle.
        try {
            Field declaredField = Toolbar.class.getDeclaredField("mTitleTextView");
            declaredField.setAccessible(true);
            this.titleTextView = (TextView) declaredField.get(this);
            this.titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 scrolls the title indefinitely.
            this.titleTextView.setMarqueeRepeatLimit(-1);
            return true;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void startMarquee() {
        if (this.titleTextView != null) {
            // A TextView marquee only runs while the view is selected.
            this.titleTextView.setSelected(true);
        }
    }

    @Override
    public void setTitle(int resId) {
        // The title view exists only once a title is set, so it is looked up after that.
        super.setTitle(resId);
        if (!this.titleViewFound) {
            this.titleViewFound = initTitleView();
        }
        startMarquee();
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title view exists only once a title is set, so it is looked up after that.
        super.setTitle(title);
        if (!this.titleViewFound) {
            this.titleViewFound = initTitleView();
        }
        startMarquee();
    }
}
