package com.valmelin.live.weather.forecast.widget.weather;

import android.view.View;

/**
 * A touch on a forecast item, with its MotionEvent action.
 */
public interface ForecastItemListener {
    void onItemTouch(View view, int action);
}
