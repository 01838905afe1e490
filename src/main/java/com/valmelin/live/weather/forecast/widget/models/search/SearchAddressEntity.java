/*
 * Serializable search hit holding an address name, a country name and double coordinates that
 * default to 0.
 */
package com.valmelin.live.weather.forecast.widget.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
