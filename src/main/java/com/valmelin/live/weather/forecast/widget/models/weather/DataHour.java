package com.valmelin.live.weather.forecast.widget.models.weather;

/**
 * One hour of the forecast: the same values as Currently, for the hour starting at its time.
 */
public class DataHour extends Currently {
}
