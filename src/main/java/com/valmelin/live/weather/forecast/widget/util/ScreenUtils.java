package com.valmelin.live.weather.forecast.widget.util;

import android.content.Context;

/**
 * Screen measures that the screens pad their content with.
 */
public class ScreenUtils {

    /**
     * The height of the system status bar in pixels, or 0 when the system does not declare one.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return (resourceId > 0) ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
