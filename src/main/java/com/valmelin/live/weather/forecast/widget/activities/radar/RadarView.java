/*
 * Calls the presenter makes on RadarActivity: settings and address updates, plus overlay selection
 * from RadarTypeListener.
 */
package com.valmelin.live.weather.forecast.widget.activities.radar;

import com.valmelin.live.weather.forecast.widget.base.MvpView;
import com.valmelin.live.weather.forecast.widget.models.AppSettings;

public interface RadarView extends MvpView, RadarTypeListener {
    void onSettingsChanged(AppSettings settings);
    void onAddressChanged(String addressName);
}
