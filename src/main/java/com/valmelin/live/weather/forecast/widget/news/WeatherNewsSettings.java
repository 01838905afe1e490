/*
 * Static helpers that keep the weather-news state in preferences. They store the enabled flag
 * (default true) and a show counter through PreferenceHelper, and the last-shown date in a
 * separate SharedPreferences file. The counter controls the turn-off hint, shown while fewer than
 * 10 shows are recorded. Changing the enabled flag also posts an EventBus event and schedules or
 * cancels the alarm that reaches ScreenStateReceiver.
 */
package com.valmelin.live.weather.forecast.widget.news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.Event;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsSettings {

    /**
     * Names the preferences file that holds only the last-shown date.
     */
    private static String PREFS_NAME = "FLAG_SHOW_WEATHER_NEWS_KEY";

    public static boolean isTurnOffCountBelowLimit(Context context) {
        // A missing key counts as 0, so the result is true from the first show; after 10
        // increments the count is 10 and the result is false.
        if (PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0) < 10) {
            return true;
        }

        return false;
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        PreferenceHelper preferenceHelper = new PreferenceHelper();
        // Defaults to true, so the feature starts enabled until setWeatherNewsEnabled stores
        // false.
        return preferenceHelper.getBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", context, true);
    }

    public static void incrementTurnOffCount(Context context) {
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        // WeatherNewsDialog.show calls this after its content has loaded.
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", count + 1);
    }

    public static void saveLastShownDate(Context context) {
        // Stored as a day-level string, so isShownToday can compare it with plain string equality.
        String date = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        SharedPreferences pref;
        SharedPreferences.Editor editor;
        pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.putString("com.utilityFLAG_SHOW_WEATHER_NEWS", date);
        // commit writes synchronously, so the date is stored before this method returns.
        editor.commit();
    }

    /**
     * True when saveLastShownDate stored today's date, so the pop-up shows at most once a day.
     */
    public static boolean isShownToday(Context context) {
        String date = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        return date.equals(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("com.utilityFLAG_SHOW_WEATHER_NEWS", ""));
    }

    public static void setWeatherNewsEnabled(Context context, boolean enable) {
        PreferenceHelper preferenceHelper = new PreferenceHelper();
        preferenceHelper.saveBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", enable, context);

        // Posted before the alarm changes so listeners can refresh their view of the setting.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);

        if (enable) {
            //set alarm manager - screen check receiver
            WeatherUtils.scheduleAlarm(context);
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent checkerIntent = new Intent(context, ScreenStateReceiver.class);
            // Request code 0 and the same receiver class must match the PendingIntent used when
            // scheduling, or cancel will not find the alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, checkerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }
}
