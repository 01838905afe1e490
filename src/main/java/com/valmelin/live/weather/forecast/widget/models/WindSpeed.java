/*
 * Lists the wind speed units, each carrying its own name as a string value, and builds display
 * labels for them.
 */
package com.valmelin.live.weather.forecast.widget.models;

import android.content.Context;

import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {

    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value = "";

    WindSpeed(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns five labels in declaration order, Mph, Kmh, Ms, Knot, Fts, each resolved for the
     * context by WeatherUtils.getWindSpeedUnit.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        WindSpeed[] arr = WindSpeed.values();
        for (WindSpeed windSpeed : arr) {
            list.add(WeatherUtils.getWindSpeedUnit(context, windSpeed));
        }
        return list;
    }
}
