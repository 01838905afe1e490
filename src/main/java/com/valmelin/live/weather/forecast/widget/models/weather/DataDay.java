/*
 * Holds one day's values, read back through getters only; the class sets nothing itself. A plain
 * new DataDay() has every number at 0 and every string null. Being Serializable, it can be passed
 * whole in an Intent or Bundle, as its sibling models are.
 */
package com.valmelin.live.weather.forecast.widget.models.weather;

import java.io.Serializable;

/**
 * One day of the forecast: time is the local midnight, sunriseTime and sunsetTime are unix
 * seconds; the other units are those of Currently.
 */
public class DataDay implements Serializable {
    private long time;
    private String icon;
    /**
     * The day length in seconds is sunsetTime - sunriseTime; for example, 43200 is 12 hours.
     */
    private long sunriseTime;
    private long sunsetTime;
    private double temperatureMax;
    private double temperatureMin;
    /**
     * Only the apparent maximum is kept, with no apparent minimum.
     */
    private double apparentTemperatureMax;
    private double precipIntensity;
    /**
     * A 0-1 fraction, so 0.35 means a 35% chance.
     */
    private double precipProbability;
    private String precipType;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    /**
     * Kept as text, as in Currently, since it is only shown.
     */
    private String uvIndex;

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public String getUvIndex() {
        return uvIndex;
    }
}
