package com.valmelin.live.weather.forecast.widget.weather.listeners.update;

/**
 * Told when weather data starts and ends updating, when the settings change and each minute.
 */
public interface OnWeatherUpdateListener {
    /**
     * All four have empty defaults, so a listener overrides only what it uses.
     */
    default void onUpdateStarted() {
    }

    default void onUpdateFinished() {
    }

    default void onSettingsChanged() {
    }

    default void updateTime() {
    }
}
