/*
 * Builds the unit settings from preferences and pushes them, together with the address name, to
 * the attached RadarView. refresh runs loadSettings and then pushAddress, and it has to be called
 * after attachView so that getView() returns the activity.
 */
package com.valmelin.live.weather.forecast.widget.activities.radar;

import android.content.Context;

import com.valmelin.live.weather.forecast.widget.base.Presenter;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.models.AppSettings;
import com.valmelin.live.weather.forecast.widget.models.WindSpeed;
import com.utility.DebugLog;

public class RadarPresenter extends Presenter<RadarView> {
    private Context context;

    private String addressName = "";
    private String temperatureUnit = "";
    private String windSpeedUnit = "";
    private AppSettings settings;

    RadarPresenter(Context context, String addressName, Double latitude, Double longitude) {
        this.context = context;
        this.addressName = addressName;
        latitude.doubleValue();
        longitude.doubleValue();
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void refresh() {
        loadSettings();
        // Runs after loadSettings, so the view gets the settings before the address.
        pushAddress();
    }

    private void pushAddress() {
        try {
            // A null address, as when the Intent had no ADDRESS_NAME, sends nothing; errors from
            // the view are logged, not thrown.
            if (addressName != null)
            getView().onAddressChanged(addressName);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void loadSettings() {
        // read from shared
        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
        int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        // 1 maps to Mph, 2 to Ms, and any other value, including the default 0, to Kmh.
        windSpeedUnit = (windUnit == 1 ? WindSpeed.Mph : windUnit == 2 ? WindSpeed.Ms : WindSpeed.Kmh).toString();
        settings = new AppSettings(temperatureUnit, windSpeedUnit);
        // The settings are still kept in fields when no view is attached.
        if (getView() != null) {
            getView().onSettingsChanged(settings);
        }
    }
}
