/*
 * A ViewPager whose swiping can be switched off with setPagingEnabled and which does not let
 * exceptions from paging or touch handling escape. Each touch method hands the event to ViewPager
 * only when paging is enabled, there is at least one child and the adapter, if set, reports items.
 * Otherwise, or if the superclass throws, it returns false. Turning paging off blocks only touch,
 * so setCurrentItem still changes pages.
 */
package com.valmelin.live.weather.forecast.widget.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {

    /**
     * True by default, so swiping works until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomViewPager(Context context) {
        super(context);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Any exception from the superclass, for example one from an adapter in an inconsistent
        // state, is logged and the call returns normally.
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            try {
                if ((getChildCount() == 0) || (getAdapter() != null && getAdapter().getCount() == 0)) {
                    // nothing to page through
                } else {
                    return super.onInterceptTouchEvent(event);
                }
            } catch (Exception ex) {
                // ignored
            }
        }
        // Returning false here leaves the event to the child views, so taps and scrolls inside a
        // page still work while paging is off.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            try {
                if ((getChildCount() == 0) || (getAdapter() != null && getAdapter().getCount() == 0)) {
                    // nothing to page through
                } else {
                    return super.onTouchEvent(event);
                }
            } catch (Exception ex) {
                // ignored
            }
        }
        // Returning false means the pager does not consume the gesture, so it can go to other
        // handlers.
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        try {
            super.setCurrentItem(item);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
