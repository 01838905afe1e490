/*
 * Holds a minimum and a maximum temperature as whole numbers, set through the constructor.
 */
package com.valmelin.live.weather.forecast.widget.models.radar;

public class RadarModel {

    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
