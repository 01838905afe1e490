/*
 * Opens the daily weather-news screen when a broadcast arrives and the app is not in the
 * foreground. The screen opens only if the feature is enabled, it has not yet been shown today and
 * the overlay permission is granted. Without that permission the feature is switched off, which
 * also cancels the alarm that targets this receiver.
 */
package com.valmelin.live.weather.forecast.widget.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.valmelin.live.weather.forecast.widget.network.BaseApplication;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class ScreenStateReceiver extends BroadcastReceiver {

    public void showDailyNews(Context context) {
        if (RuntimePermissions.checkOverlayPermission(context)) {

            Intent newIntent = new Intent(context, DailyNewsDIalogActivity.class);
            // A receiver's context is not an Activity, so the new activity needs its own task.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);

        } else {
            // Turning the feature off posts the status event and cancels the alarm, so this
            // receiver is not triggered by it again until the feature is enabled.
            WeatherNewsSettings.setWeatherNewsEnabled(context, false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the news alarm's intent carries extras; other broadcasts have none.
        String strCheck = intent.getStringExtra("seAlarmClock");
        DebugLog.loge("action: " + action);
        DebugLog.loge("strCheck: " + strCheck);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }

        // While the app is in the foreground, the broadcast is ignored.
        if (!BaseApplication.isResumed()) {

            // Returns when the feature is off (WeatherNewsSettings' flag, on by default) or the
            // pop-up was already shown today.
            if (!WeatherNewsSettings.isWeatherNewsEnabled(context) || WeatherNewsSettings.isShownToday(context))
                return;
            showDailyNews(context);
        }

    }
}
