/*
 * Presenter base that holds one view reference; getView returns null before attachView and after
 * detachView.
 */
package com.valmelin.live.weather.forecast.widget.base;

public abstract class Presenter<V extends MvpView> implements MvpPresenter<V> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public V getView() {
        return this.view;
    }

    public void detachView() {
        this.view = null;
    }
}
