/*
 * Empty callback marker interface implemented by BaseActivity.
 */
package com.valmelin.live.weather.forecast.widget.base;

public interface Callbacks {
}
