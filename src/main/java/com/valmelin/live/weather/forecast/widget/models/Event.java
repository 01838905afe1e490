/*
 * Declares an enum with the single constant WEATHER_NEWS_STATUS_CHANGED.
 */
package com.valmelin.live.weather.forecast.widget.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
