/*
 * Single-method callback that receives a success flag and an untyped result object.
 */
package com.valmelin.live.weather.forecast.widget.network;

public interface ResultCallback {
    public void onResult(boolean isSuccess, Object result);
}
