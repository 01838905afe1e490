package com.valmelin.live.weather.forecast.widget.network;

import android.net.Uri;

/**
 * Builds the URLs of the forecast, geocoding and IP location services. All of them live under
 * one server address, {@link #baseUrl}; it can be given with the system property
 * "weather.server.url" or set before the first request.
 */
public class UrlBuilder {
    /**
     * Public and not final; each builder reads it when called, so a change applies only to URLs
     * built afterwards.
     */
    public static String baseUrl = System.getProperty("weather.server.url", "http://127.0.0.1:8765");

    /**
     * Forecast from now on for a place: currently, hourly, daily.
     */
    public static String forecastUrl(double lat, double lng) {
        // The doubles print as Java's Double.toString does: 40.5 and -73.25 give
        // "/forecast/40.5,-73.25", and very small values print in E notation, such as 1.0E-4.
        return baseUrl + "/forecast/" + lat + "," + lng;
    }

    /**
     * Forecast for the day of the given time, in unix seconds.
     */
    public static String forecastTimeUrl(double lat, double lng, long time) {
        return baseUrl + "/forecast/" + lat + "," + lng + "," + time;
    }

    /**
     * Answers the key for the IP lookup as plain text.
     */
    public static String ipKeyUrl() {
        return baseUrl + "/ip/key";
    }

    /**
     * Looks up the place of the caller's IP address.
     */
    public static String ipLookupUrl(String key) {
        // The key is percent-encoded, so characters like & or = cannot break the query.
        return baseUrl + "/ip/lookup?key=" + Uri.encode(key);
    }

    /**
     * Searches places by name.
     */
    public static String buildSearchUrl(String text) {
        // Encoded, so "New York" is sent as "New%20York".
        return baseUrl + "/geocode/search?address=" + Uri.encode(text);
    }

    /**
     * Finds the address nearest to a point.
     */
    public static String latLngGeocodeUrl(double lat, double lng) {
        // Not encoded; the comma goes into the query as it is.
        return baseUrl + "/geocode/reverse?latlng=" + lat + "," + lng;
    }
}
