package com.valmelin.live.weather.forecast.widget.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The hourly block of a forecast: the list of DataHour items in time order.
 */
public class Hourly implements Serializable {
    private ArrayList<DataHour> data;

    /**
     * Returned as held, not copied; callers see and change the same list.
     */
    public ArrayList<DataHour> getData() {
        return data;
    }
}
