package com.valmelin.live.weather.forecast.widget.weather.listeners.data;

/**
 * Lifecycle of a view that shows weather data.
 */
public interface WeatherDataCallback {
    /**
     * Every stage has an empty default, so implementers override only the stages they need.
     */
    default void onResume() {
    }

    default void onPause() {
    }

    default void onDestroy() {
    }
}
