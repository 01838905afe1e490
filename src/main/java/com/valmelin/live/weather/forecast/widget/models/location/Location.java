package com.valmelin.live.weather.forecast.widget.models.location;

import java.io.Serializable;

/**
 * A latitude/longitude pair as found under geometry.location in search and geocode results.
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    /**
     * Latitude first, then longitude, the order UrlBuilder joins them in as "lat,lng".
     */
    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
