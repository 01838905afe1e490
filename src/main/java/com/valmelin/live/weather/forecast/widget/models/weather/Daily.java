package com.valmelin.live.weather.forecast.widget.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The daily block of a forecast: the list of DataDay items in time order.
 */
public class Daily implements Serializable {
    private ArrayList<DataDay> data;

    /**
     * Returned as held, not copied; callers see and change the same list.
     */
    public ArrayList<DataDay> getData() {
        return data;
    }
}
