/*
 * Holds a temperature unit and a wind speed unit as plain strings, defaulting to "C" and "Kmh".
 */
package com.valmelin.live.weather.forecast.widget.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = "Kmh";


    public AppSettings() {
    }

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
