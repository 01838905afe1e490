/*
 * Keeps a home-screen weather widget up to date. On each update it picks the address assigned to
 * the widget, loads that address's stored weather on a background task, fills a RemoteViews layout
 * and pushes it to the AppWidgetManager. Taps on the widget come back as broadcasts to onReceive,
 * which handles next, previous and refresh. Refresh state is shared with the rest of the app
 * through WidgetStateStore, and network fetching is handed to WidgetService through
 * startRefreshService. loadPreferences must run before any binding, because the unit and
 * clock-format fields it sets are read when the views are filled.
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
import java.util.TimeZone;

public class WidgetProvider extends AppWidgetProvider {


    /**
     * Created lazily by onReceive and updateWidget. WeatherLoadTask.doInBackground uses it without
     * a null check, so it relies on updateWidget having set it before the task started.
     */
    private WidgetAddressManager addressNavigator;

    /**
     * These defaults stay in force until loadPreferences runs. Both fields are only ever compared
     * with equals, against "C" and "12h".
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";

    /**
     * Holds the latest load task for each widget id, so updateWidget can cancel an older load for
     * the same widget.
     */
    private SparseArray<WeatherLoadTask> loadTasks = new SparseArray<>();

    private PreferenceHelper preferenceHelper = new PreferenceHelper();


    /**
     * Clears the stored widget state and stops WidgetService if it is running. Any exception is
     * swallowed so that super.onDisabled still runs.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateStore.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                Intent intent = new Intent(context, WidgetService.class);
                context.stopService(intent);
            }
        } catch (Exception ignored) {
        }

        super.onDisabled(context);
    }

    /**
     * Queues a refresh with a bare intent that carries no address or id extras.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent intentService = new Intent(context, WidgetService.class);
            WidgetService.enqueueRefresh(context, intentService);
        } catch (Exception ignored) {
        }
    }

    /**
     * The custom action travels in an extra, not in the intent action. If that extra is missing,
     * type stays empty and only super.onReceive handles the broadcast. If the id extra is missing,
     * widgetId stays -1.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && intent.getExtras() != null) {

            Bundle bundle = intent.getExtras();
            String type = "";
            int widgetId = -1;

            if (bundle.containsKey("com.valmelin.live.weather.forecast.widgetWIDGET_ACTION")) {
                type = String.valueOf(bundle.getString("com.valmelin.live.weather.forecast.widgetWIDGET_ACTION", ""));
            }

            if (bundle.containsKey(
                    AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = bundle.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            if (!type.isEmpty()) {

                DebugLog.loge("[" + widgetId + "]: " + type);

                if (addressNavigator == null) {
                    addressNavigator = new WidgetAddressManager();
                }

                if (type.equals("WIDGET_NEXT")) {
                    addressNavigator.showNextAddress(context, widgetId);

                }

                if (type.equals("WIDGET_PREVIOUS")) {
                    addressNavigator.showPreviousAddress(context, widgetId);
                }

                if (type.equals("WIDGET_REFRESH")) {


                    // Looks up the address id stored for this widget. This is the same key that
                    // bindWeatherViews later checks in refreshingWidgets.
                    String assignedId = WidgetStateStore.getAddressId(context, widgetId);


                    // Drops any existing entry for this address before the widget is marked as
                    // refreshing below.
                    if (WidgetStateStore.refreshingWidgets.contains(assignedId)) {
                        WidgetStateStore.refreshingWidgets.remove(assignedId);
                    }

                    WidgetStateStore.setWidgetRefreshing(widgetId, assignedId);
                    // Redraws at once so the spinner shows while the refresh below runs.
                    WeatherUtils.updateWidgets(context);

                    // Passes only the id and a null Address, so the service has to work from the
                    // id alone.
                    startRefreshService(context, null, assignedId);
                }

            }

        }

        super.onReceive(context, intent);
    }

    /**
     * Updates each widget on its own. A failure on one widget is swallowed, so the remaining
     * widgets still get updated.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ignored) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (addressNavigator == null) {
            addressNavigator = new WidgetAddressManager();
        }
        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        int addressIndex = 0;
        // Always asks for index 0. Which address each widget actually gets is decided inside
        // WidgetAddressManager for the given widget id.
        Address address = addressNavigator.loadAddressForWidget(context, addressIndex, appWidgetId);


        // Built here but filled later, on the main thread, when the load task calls
        // bindWeatherViews.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget);

        // With no address, the empty layout is shown. loadPreferences runs first so that
        // createEmptyViews picks the right clock pattern.
        if (address == null) {
            loadPreferences(context);
            RemoteViews rv = createEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        } else {
            // Uses the address's latitude and longitude as its key, both for fetchWeatherData and
            // for the refreshingWidgets check.
            String assignedId = WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Only the latest load per widget id is kept. An earlier unfinished task for the same
            // widget is cancelled so it cannot bind stale data after this one.
            WeatherLoadTask loadTask = loadTasks.get(appWidgetId);
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, assignedId);
            loadTasks.put(appWidgetId, loadTask);
            // doInBackground ignores the string argument passed here.
            loadTask.execute("");
        }
    }


    /**
     * Runs from onPostExecute on the main thread. It first computes the device offset: the raw
     * offset plus the DST savings when now falls in daylight time. For example, a raw offset of
     * 3600000 with 3600000 of savings gives 7200000 ms.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String assignedId, WeatherEntity weatherEntity) {
        String weekdayDate = DateHelper.formatCurrentDateWithPattern(context, "EEE") + " " + DateHelper.formatShortDateLocalized(context);
        int offsetTime = TimeZone.getDefault().getRawOffset();
        Calendar calendar = Calendar.getInstance();
        boolean isDaylightSavingTime = TimeZone.getDefault().inDaylightTime(calendar.getTime());
        if (isDaylightSavingTime) {
            offsetTime = offsetTime + TimeZone.getDefault().getDSTSavings();
        }
        String timeFormatClock;
        // Starts from the 24-hour pattern, which is replaced when timeFormat is "12h".
        timeFormatClock = DateHelper.formatCurrentDateInZone(offsetTime, "HH:mm");

        if (timeFormat.equals("12h")) {
            timeFormatClock = DateHelper.formatCurrentDateInZone(offsetTime, "hh:mm a");
        }

        remoteViews.setTextViewText(R.id.tv_date_time, timeFormatClock);
        remoteViews.setTextViewText(R.id.tv_day_widget, weekdayDate);
        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        // Sets a default background first. The branches below overwrite it when weather data
        // matches the current hour.
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        // Set only when this call itself enqueues a refresh, so that the spinner shows even if the
        // store has not yet marked this widget.
        boolean setLoading = false;

        if (weatherEntity == null) {

            // Skips enqueueing when this address is already in refreshingWidgets, so a refresh
            // that is already under way is not queued a second time.
            if (!WidgetStateStore.refreshingWidgets.contains(assignedId)) {
                startRefreshService(context, address, null);
                setLoading = true;
            }

            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            // An empty icon key asks WeatherUtils for its placeholder icon and background.
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackgroundRes(""));

            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");
        } else {
            int timeZoneOffset = 0;
            try {
                // The forecast offset is given in hours and converted to ms. For example, "5.5"
                // gives 5.5 × 3600000 = 19800000. A parse failure is logged and leaves 0.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }

            // The device's own offset always wins over the forecast's offset
            if (timeZoneOffset != offsetTime) {
                timeZoneOffset=offsetTime;
            }

            String showHours = DateHelper.formatCurrentDateInZone(timeZoneOffset, "HH:mm");


            if (timeFormat.equals("12h")) {
                showHours = DateHelper.formatCurrentDateInZone(timeZoneOffset, "hh:mm a");
            }

            // Builds a key with hour precision. At 14:37 local time the key ends in "14", so any
            // timestamp within that same hour produces an equal string.
            String matchDateString = DateHelper.formatCurrentDateInZone(timeZoneOffset, "yyMMddHH");


            // The currently time is in seconds, so it is multiplied by 1000 to get milliseconds
            // before formatting with the same offset and pattern.
            String currentlyTimeParsed = DateHelper.formatDateInZone(weatherEntity.getCurrently().getTime() * 1000L, timeZoneOffset, "yyMMddHH");

            // Current conditions are shown only when their timestamp lies in the present hour.
            // Otherwise the hourly list is searched instead.
            if (currentlyTimeParsed != null && currentlyTimeParsed != null && matchDateString.equals(currentlyTimeParsed)) {
                remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.localizeSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackgroundRes(weatherEntity.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    // Stored temperatures are treated as Fahrenheit. The value is rounded,
                    // converted, then rounded again. For example, 71.6 becomes 72, converts to
                    // about 22.2, and shows as 22.
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }

                // Clears any bitmap on the background image view, leaving the drawable background
                // set above.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

            } else {


                ArrayList<DataHour> dataHourArrayList = weatherEntity.getHourly().getData();
                DataHour dataHour = null;
                boolean isHourFound = false;

                // The first non-null hourly entry in the current hour wins. If none matches, the
                // views keep the defaults set above and a refresh is started as for old data.
                for (int i = 0; i < dataHourArrayList.size(); i++) {
                    DataHour d = dataHourArrayList.get(i);
                    if (d != null) {
                        String date = DateHelper.formatDateInZone(d.getTime() * 1000L, timeZoneOffset, "yyMMddHH");
                        if (matchDateString.equals(date)) {
                            isHourFound = true;
                            dataHour = d;
                            break;
                        }
                    }
                }

                // If no hour matched, dataHour stays null and this block is skipped, so the
                // default views remain.
                if (isHourFound) {

                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.localizeSummary(dataHour.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(dataHour.getIcon()));
                    remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackgroundRes(dataHour.getIcon()));

                    if (temperatureUnit.equals("C")) {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dataHour.getTemperature()))));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                    remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

                }

                // Refresh when the stored forecast is at least 30 minutes old
                if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L) {
                    startRefreshService(context, address, null);
                }

            }

        }


        // All three use request code 0. Each has an action that includes the widget id, so every
        // widget gets its own PendingIntents, and FLAG_UPDATE_CURRENT does not overwrite another
        // widget's extras.
        PendingIntent nextView = addNextIntentFunction(context, appWidgetId);
        PendingIntent previousView = addPreviousIntentFunction(context, appWidgetId);
        PendingIntent refreshView = addRefreshIntentFunction(context, appWidgetId);

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextView);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousView);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshView);

        // Next and previous are wired up but hidden, so they cannot be tapped.
        remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);


        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));

        // Shows either the refresh button or its animation, following the per-widget flag in
        // WidgetStateStore.
        if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }


        if (setLoading) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        // Tapping the widget opens SettingActivity with the formatted address. The action is set
        // to the widget id so that each widget keeps a separate PendingIntent.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Both settings are stored as strings. Boolean.parseBoolean returns true only for "true" in
     * any letter case, so a missing or null value gives 24h and Celsius.
     */
    public void loadPreferences(Context context) {

        boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

        if (is12h) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));


        if (isFahrenheit) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

    }

    /**
     * Builds the layout for a widget with no address. Its clock uses the device time through
     * UtilsLib. Unlike the full layout, its settings intent carries the widget id extra and does
     * not clear the task.
     */
    public RemoteViews createEmptyViews(Context context, int appWidgetId) {

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        String weekdayDate =
                DateHelper.formatCurrentDateWithPattern(context, "EEE") + " " + DateHelper.formatShortDateLocalized(context);

        rv.setTextViewText(R.id.tv_day_widget_empty, weekdayDate);
        rv.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);

        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            rv.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);

        return rv;
    }


    /**
     * The next, previous and refresh builders differ only in the action extra that onReceive
     * reads. Each broadcasts back to this provider.
     */
    private PendingIntent addNextIntentFunction(Context context, int appWidgetId) {
        Intent intentR = new Intent(context, WidgetProvider.class);
        intentR.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentR.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentR.putExtra("com.valmelin.live.weather.forecast.widgetWIDGET_ACTION", "WIDGET_NEXT");
        intentR.setAction("WIDGET_NEXT" + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intentR, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent addPreviousIntentFunction(Context context, int appWidgetId) {
        Intent serviceIntent = new Intent(context, WidgetProvider.class);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.putExtra("com.valmelin.live.weather.forecast.widgetWIDGET_ACTION", "WIDGET_PREVIOUS");
        serviceIntent.setAction("WIDGET_PREVIOUS" + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent addRefreshIntentFunction(Context context, int appWidgetId) {
        Intent serviceIntent = new Intent(context, WidgetProvider.class);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.putExtra("com.valmelin.live.weather.forecast.widgetWIDGET_ACTION", "WIDGET_REFRESH");
        serviceIntent.setAction("WIDGET_REFRESH" + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Callers here set either address or addressId and leave the other null. The WIDGET_REFRESH
     * extra is added whichever one is used.
     */
    public void startRefreshService(Context context, Address address, String addressId) {
        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        serviceIntent.putExtra("ADDRESS_ENTITY", address);
        serviceIntent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueueRefresh(context, serviceIntent);
    }

    /**
     * Captures everything bindWeatherViews needs, so that the binding can happen after the
     * background load finishes.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String assignedId;


        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String assignedId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.assignedId = assignedId;

        }

        /**
         * Loads preferences here, before fetching, so the unit and clock fields are set by the
         * time onPostExecute binds the views.
         */
        @Override
        protected WeatherEntity doInBackground(String... strings) {

            loadPreferences(context);

            return addressNavigator.fetchWeatherData(context, assignedId);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            bindWeatherViews(context, appWidgetManager, appWidgetId, remoteViews, address, assignedId, weatherEntity);
        }
    }
}
