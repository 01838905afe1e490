package com.valmelin.live.weather.forecast.widget.models.weather;

import java.io.Serializable;

/**
 * One hour of the forecast, in the units of Currently.
 */
public class DataHour implements Serializable {
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private double apparentTemperature;
    private double precipIntensity;
    private double precipProbability;
    private String precipType;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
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
