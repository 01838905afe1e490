package com.valmelin.live.weather.forecast.widget.weather;

/**
 * The lock screen was turned on or off, and from which screen.
 */
public interface LockHomeListener {
    void onLockScreenChanged(boolean isOn, String fromScreen);
}
