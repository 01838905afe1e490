/*
 * Presenter marker interface typed by the view it drives.
 */
package com.valmelin.live.weather.forecast.widget.base;

public interface MvpPresenter<V extends MvpView> {
}
