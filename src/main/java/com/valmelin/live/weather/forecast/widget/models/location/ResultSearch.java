package com.valmelin.live.weather.forecast.widget.models.location;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The answer of a place search by name: the matching addresses, empty when nothing matched.
 */
public class ResultSearch implements Serializable {
    private ArrayList<Address> results;

    /**
     * Returned as held, not copied, so changes by the caller show here.
     */
    public ArrayList<Address> getResults() {
        return results;
    }
}
