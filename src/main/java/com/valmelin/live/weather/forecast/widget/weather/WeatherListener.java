package com.valmelin.live.weather.forecast.widget.weather;

/**
 * The lock screen's unlock bar: unlocked, and touched.
 */
public interface WeatherListener {
    /**
     * Called once the unlock bar reports the screen unlocked.
     */
    void onUnlock();

    void onUnlockTouch();
}
