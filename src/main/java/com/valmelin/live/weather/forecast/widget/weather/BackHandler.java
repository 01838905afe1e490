package com.valmelin.live.weather.forecast.widget.weather;

import android.view.View;

/**
 * A tap on a row of a list: its view, its position and whether it was a long press.
 */
public interface BackHandler {
    void onItemClick(View view, int position, boolean isLongClick);
}
