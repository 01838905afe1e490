package com.valmelin.live.weather.forecast.widget.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a second click within a second of the first.
 */
public abstract class SingleClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 1000;
    private long lastClickTime;

    public abstract void onSingleClick(View view);

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSingleClick(view);
    }
}
