package com.valmelin.live.weather.forecast.widget.weather.listeners.connectivity;

/**
 * Told when a load over the network starts.
 */
public interface ConnectivityListener {
    /**
     * Called each time a network load begins.
     */
    void onLoadStarted();
}
