/*
 * Serializable search result set: a key string and a list of entries that stays null until
 * assigned.
 */
package com.valmelin.live.weather.forecast.widget.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
    public String key = "";
    public List<SearchAddressEntity> results;
}
