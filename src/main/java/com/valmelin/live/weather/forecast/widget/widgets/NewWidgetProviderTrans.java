/*
 * Draws a home-screen weather widget for each widget id and handles the presses on its buttons.
 * onUpdate reads the time and temperature settings, loads the address assigned to each widget, and
 * either shows an empty layout that opens settings or starts a WeatherLoadTask that fetches the
 * weather off the main thread and hands it to renderWidget. Refresh requests, from a button press
 * or from missing or old data, go to WidgetService through requestWidgetRefresh. WidgetStateStore
 * is the shared state: its refreshingWidgets set holds address keys, and its per-widget refreshing
 * flag decides whether the spinner or the refresh button is shown.
 */
package com.valmelin.live.weather.forecast.widget.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.activities.SettingActivity;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.util.DateHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.weather.DataHour;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NewWidgetProviderTrans extends AppWidgetProvider {
    /**
     * Created on first use by onReceive or updateWidget; WeatherLoadTask reads it in the
     * background, which works because updateWidget creates it before any task starts.
     */
    private WidgetAddressManager dataManager;
    /**
     * "C" or "F", and "12h" or "24h" below; these defaults hold until loadDisplaySettings runs,
     * which only onUpdate calls.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    /**
     * Running load tasks keyed by widget id, so a new update can cancel the pending one for the
     * same widget.
     */
    private SparseArray<WeatherLoadTask> tasks = new SparseArray<>();
    private PreferenceHelper preferences = new PreferenceHelper();

    /**
     * Stops WidgetService if it is running; any exception is dropped so super.onDisabled still
     * runs.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateStore.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {
        }

        super.onDisabled(context);
    }

    /**
     * Enqueues a service run with a bare intent, so it carries none of the refresh extras that
     * requestWidgetRefresh adds.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        try {
            Intent intent = new Intent(context, WidgetService.class);
            WidgetService.enqueueRefresh(context, intent);
        } catch (Exception e) {
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super goes first so the standard widget broadcasts still reach onUpdate, onEnabled and
        // onDisabled; the button actions below are read from extras.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String action = "";
            if (extras.containsKey("com.valmelin.live.weather.forecast.widgetWIDGET_ACTION")) {
                // String.valueOf together with the "" default keeps action non-null, so isEmpty
                // below is safe.
                action = String.valueOf(extras.getString("com.valmelin.live.weather.forecast.widgetWIDGET_ACTION", ""));
            }

            // Stays -1 when the broadcast carries no widget id; getInt gives 0 if the key is
            // present but not an int.
            int appWidgetId = -1;
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }

            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (this.dataManager == null) {
                    this.dataManager = new WidgetAddressManager();
                }

                // The three checks are independent ifs, but an action string can match at most
                // one.
                if (action.equals("WIDGET_NEXT")) {
                    this.dataManager.showNextAddress(context, appWidgetId);
                }

                if (action.equals("WIDGET_PREVIOUS")) {
                    this.dataManager.showPreviousAddress(context, appWidgetId);
                }

                if (action.equals("WIDGET_REFRESH")) {
                    // The key comes from the stored state for this widget id, not from the
                    // broadcast.
                    String addressId = WidgetStateStore.getAddressId(context, appWidgetId);
                    if (WidgetStateStore.refreshingWidgets.contains(addressId)) {
                        WidgetStateStore.refreshingWidgets.remove(addressId);
                    }

                    // Marked after the old entry is dropped and before the redraw below, so any
                    // render that the redraw triggers already sees the flag.
                    WidgetStateStore.setWidgetRefreshing(appWidgetId, addressId);
                    WeatherUtils.updateNewTransWidgets(context);
                    // Sends only the address key and a null Address, while renderWidget sends an
                    // Address and a null key.
                    this.requestWidgetRefresh(context, null, addressId);
                }
            }

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Settings are read once for the whole batch, before any widget is drawn.
        this.loadDisplaySettings(context);

        for (int widgetId : appWidgetIds) {

            try {
                // Each widget is in its own try, so one failure doesn't stop the others from
                // updating.
                this.updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (this.dataManager == null) {
            this.dataManager = new WidgetAddressManager();
        }

        this.preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // A null result selects the empty layout below.
        Address address = this.dataManager.loadAddressForWidget(context, 0, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_new_trans);
        if (address == null) {
            views = this.createEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            // The latitude/longitude key is the same one used for fetchWeatherData and for the
            // refreshingWidgets set.
            String addressId = WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // One task per widget id: a call cancels only the earlier task of the same widget, so
            // every id in the loop is drawn.
            WeatherLoadTask task = this.tasks.get(appWidgetId);
            if (task != null) {
                task.cancel(true);
            }

            task = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, addressId);
            this.tasks.put(appWidgetId, task);
            // The "" argument is ignored by doInBackground; the result comes back to renderWidget
            // on the main thread.
            task.execute("");
        }

    }

    /**
     * Fills the header (time, day, address) first, then the weather fields from the current
     * conditions, the matching hourly entry, or placeholders, and finally the click targets and
     * the refresh indicator.
     */
    private void renderWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressId, WeatherEntity weatherEntity) {
        String dayText = DateHelper.formatCurrentDateWithPattern(context, "EEE") + " " + DateHelper.formatShortDateLocalized(context);
        // The local offset in milliseconds is the raw offset plus DST savings when DST is in
        // effect. For example, a zone at +1h during DST with 1h of savings gives 3,600,000 +
        // 3,600,000 = 7,200,000.
        int zoneOffset = TimeZone.getDefault().getRawOffset();
        Date dateNow = Calendar.getInstance().getTime();
        if (TimeZone.getDefault().inDaylightTime(dateNow)) {
            zoneOffset += TimeZone.getDefault().getDSTSavings();
        }

        String time = DateHelper.formatCurrentDateInZone(zoneOffset, "HH:mm");
        if (this.timeFormat.equals("12h")) {
            time = DateHelper.formatCurrentDateInZone(zoneOffset, "hh:mm a");
        }

        views.setTextViewText(R.id.tv_date_time, time);
        views.setTextViewText(R.id.tv_day_widget, dayText);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        boolean needRefresh = false;
        if (weatherEntity != null) {
            int offset;
            try {
                // The forecast offset is in hours. For example, "5.5" gives 5.5 × 3600 × 1000 =
                // 19,800,000 ms, and text that fails to parse gives 0.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);
            } catch (Exception e) {
                DebugLog.loge(e);
                offset = 0;
            }

            // The device's own offset always wins over the forecast's offset
            if (offset != zoneOffset) {
                offset = zoneOffset;
            }

            time = DateHelper.formatCurrentDateInZone(offset, "HH:mm");
            if (this.timeFormat.equals("12h")) {
                time = DateHelper.formatCurrentDateInZone(offset, "hh:mm a");
            }

            // Both sides are formatted as yyMMddHH, so they match when they fall in the same clock
            // hour. Conditions stamped 14:10 still count at 14:50 but not at 15:05.
            String currentHour = DateHelper.formatCurrentDateInZone(offset, "yyMMddHH");
            String conditionsHour = DateHelper.formatDateInZone(1000L * weatherEntity.getCurrently().getTime(), offset, "yyMMddHH");
            if (conditionsHour == null || !currentHour.equals(conditionsHour)) {
                // The current conditions are not for this hour; use the matching hourly entry instead
                ArrayList<DataHour> hourlyList = weatherEntity.getHourly().getData();

                DataHour dataHour = null;
                boolean hourFound = false;
                // Null entries are skipped and the first entry for this hour wins.
                for (int i = 0; i < hourlyList.size(); ++i) {
                    DataHour hour = hourlyList.get(i);
                    if (hour != null) {
                        String dataHourDate = DateHelper.formatDateInZone(1000L * hour.getTime(), offset, "yyMMddHH");
                        if (currentHour.equals(dataHourDate)) {
                            dataHour = hour;
                            hourFound = true;
                            break;
                        }
                    }
                }

                // With no hourly entry for this hour, the summary, icon and temperature keep
                // whatever the layout already shows, and a refresh is requested as for old data.
                if (hourFound) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.localizeSummary(dataHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(dataHour.getIcon()));
                    if (this.temperatureUnit.equals("C")) {
                        // The values are treated as Fahrenheit: the temperature is rounded to a
                        // whole degree, converted, then rounded again for display.
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dataHour.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                }

                // Data older than 30 minutes triggers a background refresh
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                    this.requestWidgetRefresh(context, address, null);
                }
            } else {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.localizeSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(weatherEntity.getCurrently().getIcon()));
                if (this.temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
            }
        } else {
            // A refresh is requested only if no refresh for this address key is already listed,
            // and needRefresh then forces the spinner on.
            if (!WidgetStateStore.refreshingWidgets.contains(addressId)) {
                this.requestWidgetRefresh(context, address, null);
                needRefresh = true;
            }

            // Without data, the address also shows "--", replacing the text set above.
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // All three intents are rebuilt on every render, so the buttons always target this widget
        // id.
        PendingIntent nextIntent = this.createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent previousIntent = this.createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshIntent = this.createActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        // Next and previous stay hidden, although their click intents are still attached.
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));
        // The spinner and the refresh button are shown one at a time according to the stored
        // refreshing flag.
        if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Overrides the flag check above, so a refresh started in this render shows the spinner
        // even if the store has not marked the widget yet.
        if (needRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent aIntentLocated = new Intent(context, SettingActivity.class);
        // Every PendingIntent here uses request code 0. Using the widget id as the action makes
        // the intents differ per widget, so FLAG_UPDATE_CURRENT doesn't overwrite the extras of
        // another widget's intent.
        aIntentLocated.setAction(String.valueOf(appWidgetId));
        aIntentLocated.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        aIntentLocated.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent aPendingIntentLocated = PendingIntent.getActivity(context, 0, aIntentLocated, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, aPendingIntentLocated);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public void loadDisplaySettings(Context context) {
        // Both settings are stored as strings. parseBoolean is true only for "true" in any letter
        // case, so a missing or different value gives 24h and Celsius.
        boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (is12Hour) {
            this.timeFormat = "12h";
        } else {
            this.timeFormat = "24h";
        }

        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (isFahrenheit) {
            this.temperatureUnit = "F";
        } else {
            this.temperatureUnit = "C";
        }

    }

    /**
     * The time comes from the device clock through UtilsLib, not from the zone offset that
     * renderWidget uses. Tapping opens SettingActivity with the widget id as an extra.
     */
    public RemoteViews createEmptyViews(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String dayText = DateHelper.formatCurrentDateWithPattern(context, "EEE") + " " + DateHelper.formatShortDateLocalized(context);
        rv.setTextViewText(R.id.tv_day_widget_empty, dayText);
        if (this.timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            rv.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent aIntent = new Intent(context, SettingActivity.class);
        aIntent.setAction(String.valueOf(appWidgetId));
        aIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent aPendingIntent = PendingIntent.getActivity(context, 0, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.ll_widget_empty, aPendingIntent);
        return rv;
    }

    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // The broadcast comes back to this provider, where onReceive reads the widget id and the
        // action extra.
        Intent intent = new Intent(context, NewWidgetProviderTrans.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.valmelin.live.weather.forecast.widgetWIDGET_ACTION", action);
        // A distinct action per widget keeps the broadcasts from replacing each other
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers fill either the Address or the address key and leave the other null; the
     * WIDGET_REFRESH extra marks this as a refresh request.
     */
    public void requestWidgetRefresh(Context context, Address address, String addressId) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueueRefresh(context, intent);
    }

    /**
     * Loads the weather on a background thread and renders on the main thread. After cancel,
     * AsyncTask calls onCancelled instead of onPostExecute, so a superseded task doesn't draw.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String addressId;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // dataManager is shared with the provider; the task holds its context, views and
            // address until it finishes.
            return NewWidgetProviderTrans.this.dataManager.fetchWeatherData(this.context, this.addressId);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // A null result reaches renderWidget as well, which then shows placeholders and may
            // request a refresh.
            NewWidgetProviderTrans.this.renderWidget(this.context, this.appWidgetManager, this.widgetId, this.views, this.address, this.addressId, weatherEntity);
        }
    }
}
