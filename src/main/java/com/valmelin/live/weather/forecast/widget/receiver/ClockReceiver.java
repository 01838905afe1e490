/*
 * Handles every broadcast it gets in the same way, without checking the intent's action or extras:
 * it logs a tick and then calls WeatherUtils.updateWidgetsPeriodically with the context it was
 * given.
 */
package com.valmelin.live.weather.forecast.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.utility.DebugLog;

/**
 * Refreshes the widgets whenever a clock broadcast is received.
 */
public class ClockReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.logd("ON_TICKK");
		WeatherUtils.updateWidgetsPeriodically(context);
		
	}

}
