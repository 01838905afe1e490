package com.valmelin.live.weather.forecast.widget.weather;

import android.view.View;

/**
 * A tap on a view, and whether it was a long press.
 */
public interface ItemClickListener {
    void onItemClick(View view, boolean isLongClick);
}
