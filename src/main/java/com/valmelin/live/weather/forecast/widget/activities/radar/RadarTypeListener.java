/*
 * Callback that receives the radar overlay type chosen by the user.
 */
package com.valmelin.live.weather.forecast.widget.activities.radar;

import com.valmelin.live.weather.forecast.widget.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
