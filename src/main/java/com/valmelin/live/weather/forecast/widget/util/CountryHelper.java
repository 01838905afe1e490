package com.valmelin.live.weather.forecast.widget.util;

import android.content.Context;

/**
 * Keeps the local search ready for the country the user is in: that country's cities are loaded
 * into the local city table.
 */
public class CountryHelper {

    /**
     * Loads the cities of the given country (a full name such as "Vietnam") once, when the app has
     * a city list for it.
     */
    public static void saveCountry(Context context, String country) {
        CityRepository.ensureLocalCitiesLoaded(context, country);
    }
}
