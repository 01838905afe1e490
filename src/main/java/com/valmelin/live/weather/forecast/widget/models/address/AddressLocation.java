package com.valmelin.live.weather.forecast.widget.models.address;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One reverse-geocode result: the full address text and its named components.
 */
public class AddressLocation implements Serializable {
    /**
     * Public and created empty, unlike formatted_address, which stays null until set.
     */
    public ArrayList<Components> address_components = new ArrayList<>();
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
