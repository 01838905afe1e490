/*
 * Callback the menu adapter invokes with the RadarType of a tapped row.
 */
package com.valmelin.live.weather.forecast.widget.activities.radar.menu;

import com.valmelin.live.weather.forecast.widget.models.radar.RadarType;

public interface RadarMenuSelectionListener {
    void onRadarTypeSelected(RadarType type);
}
