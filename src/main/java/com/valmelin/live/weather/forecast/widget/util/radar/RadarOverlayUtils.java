package com.valmelin.live.weather.forecast.widget.util.radar;

import android.content.Context;

import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.radar.RadarType;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Maps a radar layer type (as stored by PreferenceHelper, in any case) to the page's overlay id,
 * its title and the unit the user's settings give it.
 */
public final class RadarOverlayUtils {
    public static final String DEFAULT_OVERLAY = "WIND";

    private RadarOverlayUtils() {
    }

    /**
     * The layer's title from RadarTypeProvider, or "" for an unknown type.
     */
    public static String getTitle(Context context, String type) {
        for (RadarType radarType : RadarTypeProvider.getRadarTypes(context)) {
            if (radarType.type.equalsIgnoreCase(type)) {
                return radarType.title;
            }
        }
        return "";
    }

    /**
     * The overlay id the radar page knows; an unknown or null type gives the default layer's.
     */
    public static String getOverlayId(String type) {
        if (RadarTypeProvider.TEMPERATURE.equalsIgnoreCase(type)) {
            return "temp";
        } else if (RadarTypeProvider.RAIN.equalsIgnoreCase(type)) {
            return "rain";
        } else if (RadarTypeProvider.CLOUDS.equalsIgnoreCase(type)) {
            return "clouds";
        }
        return "wind";
    }

    /**
     * Extra query for the page's address: "&metric=..." for a layer with a unit, else "".
     */
    public static String getUrlParams(Context context, String type) {
        String metric = getMetric(context, type);
        if (metric.isEmpty()) {
            return "";
        }
        try {
            return "&metric=" + URLEncoder.encode(metric, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * The layer's unit in the user's settings (key_wind_speed_unit 0 km/h, 1 mph, 2 m/s;
     * key_precipitation_unit 0 mm, 1 in), or "" for a layer with none.
     */
    public static String getMetric(Context context, String type) {
        String overlay = getOverlayId(type);
        if (overlay.equals("temp")) {
            return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
        } else if (overlay.equals("wind")) {
            int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
            return unit == 1 ? "mph" : unit == 2 ? "m/s" : "km/h";
        } else if (overlay.equals("rain")) {
            return PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 1 ? "in" : "mm";
        }
        return "";
    }
}
