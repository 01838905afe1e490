/*
 * Lists the pressure units, each carrying its own name as a string value, and builds display
 * labels for them.
 */
package com.valmelin.live.weather.forecast.widget.models;

import android.content.Context;

import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {

    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value = "";

    Pressure(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns four labels in declaration order, mmHg, inHg, hPa, mbar, each resolved for the
     * context by WeatherUtils.getPressureUnit.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        Pressure[] arr = Pressure.values();
        for (Pressure value : arr) {
            list.add(WeatherUtils.getPressureUnit(context, value));
        }
        return list;
    }

}
