/*
 * Gives the weather fragments a common base: empty versions of the view, request, error, update
 * and location callbacks and of the refresh hooks for subclasses to override, plus helpers that
 * read unit and time-format settings and show toasts. onCreate creates a WeatherPresenter for the
 * fragment and registers it with three WeatherEvents registries. onDestroy unregisters it from the
 * same three before the superclass teardown, so the two calls must stay paired.
 */
package com.valmelin.live.weather.forecast.widget.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valmelin.live.weather.forecast.widget.MainActivity;
import com.valmelin.live.weather.forecast.widget.activities.BaseActivity;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.network.RequestCallback;
import com.valmelin.live.weather.forecast.widget.network.RequestType;
import com.valmelin.live.weather.forecast.widget.weather.WeatherEvents;
import com.valmelin.live.weather.forecast.widget.weather.WeatherPresenter;
import com.valmelin.live.weather.forecast.widget.weather.WeatherView;
import com.valmelin.live.weather.forecast.widget.weather.listeners.data.WeatherDataCallback;
import com.valmelin.live.weather.forecast.widget.weather.listeners.location.OnLocationListener;
import com.valmelin.live.weather.forecast.widget.weather.listeners.update.OnWeatherUpdateListener;

public class BaseForecastFragment extends Fragment implements WeatherView, RequestCallback, Response.ErrorListener, OnWeatherUpdateListener, OnLocationListener, WeatherDataCallback {

    /**
     * Read once when the fragment object is constructed, so it holds whatever
     * MainActivity.getInstance() returned at that moment.
     */
    public MainActivity mainActivity = MainActivity.getInstance();
    @Override
    public void onLocationChanged() {

    }

    @Override
    public void onUpdateStarted() {

    }

    @Override
    public void onSettingsChanged() {

    }
    @Override
    public void onUpdateFinished() {

    }

    /** Hooks that subclasses override, calling through super; empty here. */
    public void refreshList() {
    }

    public void reloadList() {
    }

    public void onTemperatureUnitChanged() {
    }

    public void onDistanceUnitChanged() {
    }

    public void onTimeFormatChanged() {
    }

    public void updateSunTimes() {
    }

    public void updateCurrentValues() {
    }

    public void updateTimeLabel() {
    }

    public void updateWindAndRain() {
    }
    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onError(RequestType requestType, int statusCode, String errorText) {

    }

    /**
     * Always uses the MainActivity instance as the context rather than this fragment's.
     * Concatenating with an empty string turns a null message into the text "null".
     */
    public void showToast(String msg){
        Toast.makeText(MainActivity.getInstance(), ""+msg, Toast.LENGTH_LONG).show();
    }


    /**
     * The setting is stored as a string. Boolean.parseBoolean gives true only for "true" in any
     * letter case, so a missing or other value reads as false; the same holds for isFahrenheit and
     * isKmDistance.
     */
    public boolean isTimeFormat12h() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    /**
     * Returns the activity that BaseActivity reports as current, not necessarily the one hosting
     * this fragment; the preference helpers here and the subclasses use this context.
     */
    @Override
    public Context getContext(){
        return BaseActivity.getCurrent();
    }


    public boolean isKmDistance(){
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new WeatherPresenter(this);

        WeatherEvents.ConnectivityRegistry.register(this);
        WeatherEvents.CurrentWeatherCache.register(this);
        WeatherEvents.HourlyForecastCache.register(this);
    }

    @Override
    public void onDestroy() {
        WeatherEvents.ConnectivityRegistry.unregister(this);
        WeatherEvents.CurrentWeatherCache.unregister(this);
        WeatherEvents.HourlyForecastCache.unregister(this);
        super.onDestroy();
    }
}
