package com.valmelin.live.weather.forecast.widget.models;

import java.io.Serializable;

/**
 * The place found for the device's IP address; country_name is the full country name.
 */
public class LocationNetwork implements Serializable {
    /**
     * Public and read directly; it has no getter, unlike the other fields.
     */
    public String country_code;
    private String country_name;
    private String city;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    /**
     * The full country name, not country_code.
     */
    public String getCountry() {
        return country_name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
