package com.valmelin.live.weather.forecast.widget.models.location;

import java.io.Serializable;

/**
 * The geometry of an address; it holds only the point location.
 */
public class Geometry implements Serializable {
    private Location location;

    /**
     * Kept as given, so a null location is returned as null.
     */
    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
