package com.valmelin.live.weather.forecast.widget.weather.listeners.current;

/**
 * Told when the current weather has been loaded.
 */
public interface CurrentWeatherListener {
    /**
     * Called after a load of the current weather completes.
     */
    void onLoadFinished();
}
