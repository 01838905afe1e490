/*
 * Reads and writes one integer location position through PreferenceHelper under the key
 * "POSITION", so a value saved by the setter is what the getter returns.
 */
package com.valmelin.live.weather.forecast.widget.models;

import android.content.Context;

import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public int getLocationPosition(Context context){
        return PreferenceHelper.getIntSPR("POSITION", context);
    }

    public void setLocationPosition(int position, Context context){
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }
}
