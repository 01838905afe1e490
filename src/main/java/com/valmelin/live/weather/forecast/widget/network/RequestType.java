package com.valmelin.live.weather.forecast.widget.network;

/**
 * The kind of a network request; it is handed back with the result and goes into request tags.
 */
public enum RequestType {
    /**
     * Each request is sent with one of these and gets the same one back in its callback.
     */
    CURRENT_LOCATION_IP,
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    ADDRESS_DETAILS,
    LOCATION_REQUEST,
    NOTIFI_WEATHER
}
