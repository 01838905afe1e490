package com.valmelin.live.weather.forecast.widget.weather.listeners.location;

/**
 * Told when the place that is shown changes.
 */
public interface OnLocationListener {
    /**
     * Empty by default, so only listeners that show a place need to override it.
     */
    default void onLocationChanged() {
    }
}
