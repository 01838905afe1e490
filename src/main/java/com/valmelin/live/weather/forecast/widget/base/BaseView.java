/*
 * Marker view interface that adds nothing to MvpView.
 */
package com.valmelin.live.weather.forecast.widget.base;

public interface BaseView extends MvpView {
}
