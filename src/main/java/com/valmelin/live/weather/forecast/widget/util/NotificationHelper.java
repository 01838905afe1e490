package com.valmelin.live.weather.forecast.widget.util;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Tells whether the app may post notifications; the notification toggles and alarms are gated
 * on it.
 */
public class NotificationHelper {
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * False when the user has blocked notifications for the app.
     */
    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
