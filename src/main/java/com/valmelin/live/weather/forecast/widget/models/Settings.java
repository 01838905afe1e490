/*
 * Serializable bundle of time-format, unit, lock-screen and notification toggles plus unit choices
 * stored as ints; pressure defaults to 1, while precipitation and wind speed default to 0.
 */
package com.valmelin.live.weather.forecast.widget.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;

    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    public int pressureUnit = 1;

}
