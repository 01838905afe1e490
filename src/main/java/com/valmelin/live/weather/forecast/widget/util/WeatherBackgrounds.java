/*
 * Maps a weather icon key to the drawable used as the widget background, using exact
 * case-sensitive matches on the key.
 */
package com.valmelin.live.weather.forecast.widget.util;

import com.valmelin.live.weather.forecast.widget.R;

public class WeatherBackgrounds {
  /**
   * A null key, or any key not in the switch such as "Rain" or "hail", returns default_bg_widget.
   */
  public static int getWidgetBackground(String icon) {
    int resource = R.drawable.default_bg_widget;
    if (icon == null) {
      return resource;
    }
    switch (icon) {
      case "clear-day":
        resource = R.drawable.clear_day_widget_bg;
        break;

      case "clear-night":
        resource = R.drawable.clear_night_widget_bg;
        break;

      case "rain":
        resource = R.drawable.rain_widget_bg;
        break;

      case "snow":
        resource = R.drawable.snow_widget_bg;
        break;

      case "sleet":
        resource = R.drawable.sleet_widget_bg;
        break;

      case "wind":
        resource = R.drawable.wind_widget_bg;
        break;

      case "fog":
        resource = R.drawable.fog_widget_bg;
        break;

      case "cloudy":
        resource = R.drawable.cloudy_widget_bg;
        break;

      case "partly-cloudy-day":
        resource = R.drawable.partly_cloudy_day_widget_bg;
        break;

      case "partly-cloudy-night":
        resource = R.drawable.partly_cloudy_night_widget_bg;
        break;

      case "night":
        resource = R.drawable.night_widget_bg;
        break;
    }
    return resource;
  }
}
