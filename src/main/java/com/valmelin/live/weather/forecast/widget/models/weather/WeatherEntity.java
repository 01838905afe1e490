/*
 * Serializable aggregate for one location's weather: current, daily and hourly sections and flags,
 * with timezone, offset, coordinates, a formatted address and an update time. Each value is
 * reached only through its getter and setter. Coordinates start as empty strings and updatedTime
 * starts as 0. The sections, timezone, offset and address start null.
 */
package com.valmelin.live.weather.forecast.widget.models.weather;

import java.io.Serializable;

public class WeatherEntity implements Serializable {
    /**
     * The four sections stay null until their setters run, so readers must expect null on a fresh
     * entity.
     */
    private Currently currently;
    private Daily daily;
    private Hourly hourly;
    private Flags flags;

    private String timezone;
    private String offset;
    /**
     * Coordinates are text and start empty rather than null, unlike timezone and offset.
     */
    private String longitude = "";
    private String latitude = "";
    private String addressFormatted;
    /**
     * If this is passed to WeatherRequest's freshness checks, the default 0 counts as never
     * updated and forces a fetch.
     */
    private long updatedTime = 0;

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Daily getDaily() {
        return daily;
    }

    public Flags getFlags() {
        return flags;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getOffset() {
        return offset;
    }

    public String getTimezone() {
        return timezone;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public void setCurrently(Currently currently) {
        this.currently = currently;
    }

    public void setDaily(Daily daily) {
        this.daily = daily;
    }

    public void setFlags(Flags flags) {
        this.flags = flags;
    }

    public void setHourly(Hourly hourly) {
        this.hourly = hourly;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
