package com.valmelin.live.weather.forecast.widget.util.radar;

import android.content.Context;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar layers the radar menu lists, with the types PreferenceHelper stores.
 */
public final class RadarTypeProvider {
    public static final String WIND = "WIND";
    public static final String TEMPERATURE = "TEMPERATURE";
    public static final String RAIN = "RAIN";
    public static final String CLOUDS = "CLOUDS";

    private RadarTypeProvider() {
    }

    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        types.add(new RadarType(context.getString(R.string.radar_layer_wind), WIND,
                R.drawable.ic_radar_wind, R.drawable.ic_radar_wind_active));
        types.add(new RadarType(context.getString(R.string.radar_layer_temperature), TEMPERATURE,
                R.drawable.ic_radar_temperature, R.drawable.ic_radar_temperature_active));
        types.add(new RadarType(context.getString(R.string.radar_layer_rain), RAIN,
                R.drawable.ic_radar_rain, R.drawable.ic_radar_rain_active));
        types.add(new RadarType(context.getString(R.string.radar_layer_clouds), CLOUDS,
                R.drawable.ic_radar_clouds, R.drawable.ic_radar_clouds_active));
        return types;
    }
}
