/*
 * Extends HorizontalScrollView so that each scroll change is forwarded to one optional listener,
 * with the new and old scroll offsets, after the superclass has handled it.
 */
package com.m5173.android.zxl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports every scroll change to a listener, so another view can
 * follow it.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    /**
     * Holds one listener at a time: setting another replaces it, and null stops the forwarding.
     */
    private HorizontalScrollViewListener horizontalScrollViewListener;

    public interface HorizontalScrollViewListener {
        void onHorizontalScrollChanged(MyHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnHorizontalScrollViewListener(HorizontalScrollViewListener horizontalScrollViewListener) {
        this.horizontalScrollViewListener = horizontalScrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass call runs first, so the view's own scroll handling is done before the
        // listener reacts.
        super.onScrollChanged(l, t, oldl, oldt);
        if (horizontalScrollViewListener != null) {
            horizontalScrollViewListener.onHorizontalScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
