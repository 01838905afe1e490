/*
 * Serializable wrapper for a list of AddressLocation results; the list stays null until setResults
 * runs, so getResults can return null.
 */
package com.valmelin.live.weather.forecast.widget.models.address;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {

    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }

}
