/*
 * Fetches forecast data through Volley in two kinds of request: a current forecast for a pair of
 * coordinates, and a forecast for a given time built with forecastTimeUrl. Each kind reports to
 * the RequestCallback under its own RequestType. A current forecast is refused with an error when
 * the caller's last update is too recent, by a 30- or 15-minute threshold, or while a time-based
 * request is outstanding. Each kind keeps a pending flag that is set while its request is out,
 * cleared by the response, and checked by its 10-second timeout task. A response counts as valid
 * only when it is non-empty and contains both "timezone" and "hourly".
 */
package com.valmelin.live.weather.forecast.widget.network;

import android.os.Handler;
import android.util.Log;

import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.utility.DebugLog;

public class WeatherRequest {

    /**
     * weatherType can be replaced through the two-argument constructor; it is part of the request
     * tag and is echoed in callbacks.
     */
    private RequestType weatherType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyType = RequestType.WEATHER_REQUEST_HOURLY;
    private RequestCallback listener;
    /**
     * pending can also be changed from outside through setPending; the timeout reports an error
     * only while it is true.
     */
    private boolean pending = false;
    private boolean hourlyPending = false;
    /**
     * Returned as the third onSuccess argument of the current forecast; the time-based request
     * passes its timestamp there instead.
     */
    private String address = "";


    public WeatherRequest(RequestCallback listener) {
        this.listener = listener;
    }


    public WeatherRequest(RequestType weatherType, RequestCallback listener) {
        this.listener = listener;
        this.weatherType = weatherType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Clearing pending from outside makes a queued timeout do nothing; setting it makes a timeout
     * that fires report an error.
     */
    public void setPending(boolean pending) {
        this.pending = pending;
    }

    private Handler timeoutHandler;
    private Handler hourlyTimeoutHandler;

    /**
     * Fires 10 s after a forecast request. It only reports an error if the pending flag is still
     * true at that point. Volley's cancelAll matches tags by identity, so the tags are interned.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (pending) {
                DebugLog.loge("Cancel get weather data");
                // The same concatenation appears in requestWeather, and intern turns both equal
                // strings into one object, so the match succeeds.
                BaseApplication.getInstance().getRequestQueue().cancelAll(("GET_WEATHER_DATA" + weatherType).intern());
                if (listener != null) {
                    listener.onError(weatherType, -101, "");
                }
            }
        }
    };

    /**
     * Counterpart of timeoutTask for the time-based request, checking hourlyPending and cancelling
     * by the hourlyType tag.
     */
    Runnable hourlyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (hourlyPending) {
                DebugLog.loge("Cancel get weather data hourly");
                BaseApplication.getInstance().getRequestQueue().cancelAll(("GET_WEATHER_DATA" + hourlyType).intern());
                if (listener != null) {
                    listener.onError(hourlyType, -101, "");
                }
            }
        }
    };

    /**
     * Requests only when updatedTime is 0 or negative, or at least 30 minutes (1,800,000 ms) old;
     * otherwise it logs both times and reports an error without any network call. Example: an
     * update 20 minutes old gives 1,200,000 ms, below the threshold, so the listener gets onError.
     */
    public void requestWeatherIfOld30(double latitude, double longitude, long updatedTime) {

        if (updatedTime <= 0 || (System.currentTimeMillis() - updatedTime) >= 30 * 60 * 1000) {
            requestWeather(latitude, longitude);
        } else {
            Log.e(WeatherRequest.class.getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " +
                    "\nCurrent Time: " + WeatherUtils.formatDate(System.currentTimeMillis(), "HH:mm:ss")
                    + "\nUpdated Time: " + WeatherUtils.formatDate(updatedTime, "HH:mm:ss"));

            if (listener != null) {
                listener.onError(weatherType, -101, "");
            }
        }
    }

    /**
     * Same rule with a 15-minute (900,000 ms) threshold. Example: an update 16 minutes old gives
     * 960,000 ms, so a request is sent.
     */
    public void requestWeatherIfOld15(double latitude, double longitude, long updatedTime) {

        DebugLog.loge("getWeatherData");
        if (updatedTime <= 0 || (System.currentTimeMillis() - updatedTime) >= 15 * 60 * 1000) {
            requestWeather(latitude, longitude);
        } else {
            Log.d(WeatherRequest.class.getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " +
                    "\nCurrent Time: " + WeatherUtils.formatDate(System.currentTimeMillis(), "HH:mm:ss")
                    + "\nUpdated Time: " + WeatherUtils.formatDate(updatedTime, "HH:mm:ss"));

            if (listener != null) {
                listener.onError(weatherType, -101, "");
            }
        }
    }

    /**
     * Refuses, with an error under weatherType, while a time-based request is pending. It does not
     * check its own pending flag, so a call made while a current forecast is outstanding sends
     * another request.
     */
    private void requestWeather(double latitude, double longitude) {
        if (hourlyPending) {
            if (listener != null) {
                listener.onError(weatherType, -101, "");
            }
            return;
        }
        pending = true;
        new VolleyRequester().requestString(UrlBuilder.forecastUrl(latitude, longitude), ("GET_WEATHER_DATA" + weatherType).intern(), true, new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, Object result) {
                // Cleared before validation, so a timeout firing after any response stays silent.
                pending = false;
                if (isSuccess) {
                    String response = String.valueOf(result);
                    // A body missing either "timezone" or "hourly" falls through to the same
                    // onError as a failed request.
                    if (response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                        if (listener != null) {
                            listener.onSuccess(weatherType, response, address);
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onError(weatherType, -101, "");
                }
            }
        });

        // Created on the first request, so the thread making that first call supplies the Looper
        // for every later timeout.
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        timeoutHandler.removeCallbacks(timeoutTask);
        // Removing before posting keeps at most one current-forecast timeout queued and restarts
        // the 10-second window on each request.
        timeoutHandler.postDelayed(timeoutTask, 10 * 1000);
    }

    /**
     * Uses updatedTime as the time to fetch, not as a freshness check, and refuses while a
     * previous time-based request is still pending.
     */
    public void requestHourlyWeather(double latitude, double longitude, long updatedTime) {
        if (hourlyPending) {
            if (listener != null) {
                listener.onError(hourlyType, -101, "");
            }
            return;
        }
        hourlyPending  = true;

        new VolleyRequester().requestString(UrlBuilder.forecastTimeUrl(latitude, longitude, updatedTime), ("GET_WEATHER_DATA" + hourlyType).intern(), true, new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, Object result) {
                hourlyPending  = false;
                if (isSuccess) {
                    String response = String.valueOf(result);
                    if (response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                        if (listener != null) {
                            // Returns updatedTime as text in the third argument, the slot where
                            // the current forecast passes address.
                            listener.onSuccess(hourlyType, response, String.valueOf(updatedTime));
                        }

                        return;
                    }
                }

                if (listener != null) {
                    listener.onError(hourlyType, -101, "");
                }
            }
        });

        // Created on the first time-based request; it is separate from timeoutHandler, so both
        // kinds can have a timeout queued at once.
        if (hourlyTimeoutHandler == null) {
            hourlyTimeoutHandler = new Handler();
        }
        hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutTask);
        // Removing before posting keeps one time-based timeout queued and restarts its 10-second
        // window.
        hourlyTimeoutHandler.postDelayed(hourlyTimeoutTask, 10 * 1000);
    }
}
