package com.valmelin.live.weather.forecast.widget.weather;

import com.valmelin.live.weather.forecast.widget.base.MvpView;

/**
 * A screen that shows forecasts.
 */
public interface WeatherView extends MvpView {
}
