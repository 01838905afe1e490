/*
 * Marker interface for views that BaseCustomView implements.
 */
package com.valmelin.live.weather.forecast.widget.base;

public interface WidgetView extends BaseView {
}
