package com.valmelin.live.weather.forecast.widget.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.valmelin.live.weather.forecast.widget.receiver.ClockReceiver;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Shared state of the home-screen widgets: the "lat,lng" key of the place each widget shows (kept
 * in SharedPreferences), the widgets whose refresh spinner is on, the places being fetched, and the
 * clock receiver that redraws the widgets.
 */
public class WidgetStateStore {
    private static final String PREFS_NAME = "com.valmelin.live.weather.forecast.widget.WIDGET_STATE";
    /**
     * Followed by the widget id to form each widget's preference key, e.g. ADDRESS_ID_42.
     */
    private static final String KEY_ADDRESS_ID = "ADDRESS_ID_";

    /**
     * "lat,lng" keys of places being fetched. Used from background threads, and null keys are
     * allowed.
     */
    public static final Set<String> refreshingWidgets = Collections.synchronizedSet(new HashSet<String>());

    /** Widget id to the "lat,lng" key it waits for, while its spinner shows. */
    private static final Map<Integer, String> refreshingIds = new HashMap<>();

    private static ClockReceiver clockReceiver;

    /**
     * After this, every widget picks its place again on its next load, since none has a stored
     * key.
     */
    public static synchronized void resetWidgetState(Context context) {
        refreshingWidgets.clear();
        refreshingIds.clear();
        // apply writes to disk in the background, but later reads in this process already see the
        // cleared values.
        prefs(context).edit().clear().apply();
    }

    /**
     * The "lat,lng" key of the place the widget shows, or null when none was assigned yet.
     */
    public static String getAddressId(Context context, int widgetId) {
        return prefs(context).getString(KEY_ADDRESS_ID + widgetId, null);
    }

    /**
     * Package-private, so only this package assigns a widget's place. A null key removes the
     * stored value.
     */
    static void setAddressId(Context context, int widgetId, String addressId) {
        prefs(context).edit().putString(KEY_ADDRESS_ID + widgetId, addressId).apply();
    }

    public static synchronized void setWidgetRefreshing(int widgetId, String addressId) {
        // A second call for the same widget replaces the key it waits for.
        refreshingIds.put(widgetId, addressId);
    }

    public static synchronized boolean isWidgetRefreshing(int widgetId) {
        // True while the widget waits for any key, including a null one.
        return refreshingIds.containsKey(widgetId);
    }

    /**
     * Stops the spinner of every widget waiting for this place.
     */
    public static synchronized void clearWidgetRefreshing(String addressId) {
        Iterator<Map.Entry<Integer, String>> iterator = refreshingIds.entrySet().iterator();
        while (iterator.hasNext()) {
            String value = iterator.next().getValue();
            // Null-safe match, so a null argument clears widgets waiting on a null key.
            if (value == null ? addressId == null : value.equals(addressId)) {
                iterator.remove();
            }
        }
    }

    /**
     * ACTION_TIME_TICK reaches only receivers registered in code. Registering on the application
     * context lets the receiver outlive the context that asked. Later calls do nothing until it is
     * unregistered.
     */
    public static synchronized void registerClockReceiver(Context context) {
        if (clockReceiver == null) {
            clockReceiver = new ClockReceiver();
            context.getApplicationContext().registerReceiver(clockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    public static synchronized void unregisterClockReceiver(Context context) {
        if (clockReceiver != null) {
            // The field is cleared before unregistering, so even a throw from unregisterReceiver
            // leaves the store able to register anew.
            ClockReceiver receiver = clockReceiver;
            clockReceiver = null;
            context.getApplicationContext().unregisterReceiver(receiver);
        }
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE: only this app can read the file.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
