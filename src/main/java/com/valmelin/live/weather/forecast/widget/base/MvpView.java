/*
 * Root marker interface for views handled by presenters.
 */
package com.valmelin.live.weather.forecast.widget.base;

public interface MvpView {
}
