/*
 * Holds a long and a short name plus a list of type strings that starts empty.
 */
package com.valmelin.live.weather.forecast.widget.models.address;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
