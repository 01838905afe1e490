package com.valmelin.live.weather.forecast.widget.models.weather;

import java.io.Serializable;

/**
 * The weather at the moment asked: time in unix seconds, temperatures in °F, wind in mph,
 * precipitation in inches per hour, pressure in hPa; humidity, cloud cover and probability as 0-1
 * fractions. uvIndex is kept as text, as it is only shown.
 */
public class Currently implements Serializable {
    /**
     * Seconds, not milliseconds: multiply by 1000 for java.util.Date or System.currentTimeMillis.
     */
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private double apparentTemperature;
    private double precipIntensity;
    /**
     * A fraction: 0.3 is a 30 percent chance.
     */
    private double precipProbability;
    private String precipType;
    private double dewPoint;
    /**
     * A fraction: 0.65 means 65 percent.
     */
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    /**
     * A fraction like humidity: 1.0 is a fully covered sky.
     */
    private double cloudCover;
    private String uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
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
