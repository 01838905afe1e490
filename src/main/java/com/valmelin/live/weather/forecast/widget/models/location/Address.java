/*
 * Serializable address with a formatted string, a geometry and an id behind accessors, plus public
 * fields for a current-address flag, country and city, which start as false and empty strings. The
 * isAdView flag is false by default and can be set at construction or through setAdView. The
 * no-argument constructor leaves formatted_address and geometry null and id at 0.
 */
package com.valmelin.live.weather.forecast.widget.models.location;

import java.io.Serializable;

public class Address implements Serializable {
    private String formatted_address;
    private Geometry geometry;
    private int id;
    private boolean isAdView = false;
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public int getId() {
        return id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Sets only the text and the ad-view flag; geometry stays null and id 0 until their setters
     * run.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public Address() {
    }
}
