/*
 * Lists the precipitation units, each carrying its own name as a string value, and builds display
 * labels for them.
 */
package com.valmelin.live.weather.forecast.widget.models;

import android.content.Context;

import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value = "";

    Precipitation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns one label per constant in declaration order, mm then in, each resolved for the given
     * context by WeatherUtils.getPrecipitationUnit.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        Precipitation[] arr = Precipitation.values();
        for (Precipitation string : arr) {
            list.add(WeatherUtils.getPrecipitationUnit(context, string));
        }
        return list;
    }
}
