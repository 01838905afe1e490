package com.valmelin.live.weather.forecast.widget.weather;

import com.valmelin.live.weather.forecast.widget.base.Presenter;

/**
 * Presenter of a forecast screen: it attaches the view it is made for.
 */
public class WeatherPresenter extends Presenter<WeatherView> {

    /**
     * The view is attached in the constructor, so a new presenter is already bound to it.
     */
    public WeatherPresenter(WeatherView view) {
        attachView(view);
    }
}
