/*
 * Drives a home-screen weather widget. On each update it loads the address assigned to a widget,
 * fetches weather for that address on a background task, and writes current, daily and six hourly
 * readings into a RemoteViews layout. When no address is set, it shows an empty layout instead.
 * Taps on next, previous and refresh return to this provider as broadcasts that carry an action
 * extra and the widget id, and refreshes are handed to WidgetService. onReceive, fillWidgetViews
 * and onDisabled share the refreshing state kept in WidgetStateStore. Unit and clock settings are
 * read once per onUpdate into two fields that the drawing methods then consult.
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
import com.valmelin.live.weather.forecast.widget.models.weather.DataDay;
import com.valmelin.live.weather.forecast.widget.models.weather.DataHour;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class KWidgetProvider extends AppWidgetProvider {
    /**
     * Created lazily by updateWidget and onReceive. WeatherUpdateTask reads it from its background
     * thread, so it must be set before a task starts.
     */
    private WidgetAddressManager weatherRepository;
    /**
     * Either "C" or "F", set by loadUnitPreferences. Any value other than "C" draws Fahrenheit.
     */
    private String temperatureUnit = "C";
    /**
     * Either "12h" or "24h". Any value other than "12h" formats times as HH:mm.
     */
    private String timeFormat = "12h";

    /**
     * Holds at most one pending weather task per widget id, so a newer update can cancel the task
     * still running for the same widget.
     */
    private SparseArray<WeatherUpdateTask> updateTasks = new SparseArray<>();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget is removed. It clears saved widget state and stops the service
        // if it is running. Any failure is swallowed so that super.onDisabled is still reached.
        try {
            WidgetStateStore.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception ignored) {
        }

        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Intent intent = null;
        try {
            // Runs when the first widget is placed. This intent carries none of the refresh extras
            // that requestRefresh adds.
            intent = new Intent(context, WidgetService.class);
            WidgetService.enqueueRefresh(context, intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // The action comes from a package-prefixed extra set by createActionIntent. Broadcasts
            // without it, such as system update broadcasts already passed to super.onReceive,
            // leave the action empty and do nothing more here.
            String action = bundle.containsKey("com.valmelin.live.weather.forecast.widgetWIDGET_ACTION") ? String.valueOf(bundle.getString("com.valmelin.live.weather.forecast.widgetWIDGET_ACTION", "")) : "";
            // A missing widget id gives -1. A present one falls back to 0 only if its value cannot
            // be read as an int.
            int appWidgetId = bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID) ? bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) : -1;

            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);

                // Init repository for this widget
                if (weatherRepository == null) {
                    weatherRepository = new WidgetAddressManager();
                }

                if (action.equals("WIDGET_NEXT")) {
                    weatherRepository.showNextAddress(context, appWidgetId);
                }

                if (action.equals("WIDGET_PREVIOUS")) {
                    weatherRepository.showPreviousAddress(context, appWidgetId);
                }

                if (action.equals("WIDGET_REFRESH")) {
                    String addressId = WidgetStateStore.getAddressId(context, appWidgetId);
                    // If this address is marked as refreshing, clear the mark and reload again
                    if (WidgetStateStore.refreshingWidgets.contains(addressId)) {
                        WidgetStateStore.refreshingWidgets.remove(addressId);
                    }
                    // The widget and address are recorded before the redraw, because the redraw
                    // asks WidgetStateStore about this widget to choose between the refresh icon
                    // and its animation.
                    WidgetStateStore.setWidgetRefreshing(appWidgetId, addressId);
                    // Redraws at once so the spinner shows while the refresh below runs.
                    WeatherUtils.updateKWidgets(context);
                    // Only the address id is passed here; the address object is null on this path.
                    requestRefresh(context, null, addressId);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Units are loaded before the loop so every widget in this batch is drawn with the same
        // settings.
        loadUnitPreferences(context);

        for (int appWidgetId : appWidgetIds) {
            // Each widget is guarded on its own, so an exception for one id does not stop the
            // others from updating.
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ignore) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Init repository for this widget
        if (weatherRepository == null) {
            weatherRepository = new WidgetAddressManager();
        }

        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);

        // A null address means no address is assigned to this widget. In that case the empty
        // layout with a tap-to-set-up target replaces the weather layout.
        Address address = weatherRepository.loadAddressForWidget(context, 0, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_kwidget);

        if (address == null) {
            RemoteViews emptyViews = buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, emptyViews);
            return;
        }

        // The latitude and longitude are joined into one string, which serves as the key for the
        // weather cache and the refresh state.
        String addressId = WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

        // Check last task of this widget not complete yet, cancel this
        WeatherUpdateTask updateTask = updateTasks.get(appWidgetId);
        if (updateTask != null) {
            // cancel(true) interrupts the older task's background fetch. A cancelled AsyncTask
            // also skips onPostExecute, so its stale result is never drawn over the newer one.
            updateTask.cancel(true);
        }

        // Start load weather and update UI
        updateTask = new WeatherUpdateTask(context, appWidgetManager, appWidgetId, views, address, addressId);
        updateTasks.put(appWidgetId, updateTask);
        // The string argument is ignored by doInBackground.
        updateTask.execute("");
    }

    /**
     * Fetches weather for one widget off the main thread, then draws it on the main thread in
     * onPostExecute. A null result leads fillWidgetViews to request a refresh and show
     * placeholders.
     */
    private class WeatherUpdateTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherUpdateTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return weatherRepository.fetchWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            fillWidgetViews(context, appWidgetManager, widgetId, views, address, locationKey, weatherEntity);
        }
    }

    private void fillWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressId, WeatherEntity weatherEntity) {
        String distWeekAndDayNameToday = DateHelper.formatCurrentDateWithPattern(context, "EEE") + " " + DateHelper.formatShortDateLocalized(context);

        //Current Hour
        int timeZoneOffsetForAppWidget = TimeZone.getDefault().getRawOffset();
        // The device offset in ms is the raw offset plus DST savings when daylight time is in
        // effect. For example, a raw offset of 3600000 in summer with 3600000 of savings gives
        // 7200000.
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            timeZoneOffsetForAppWidget += TimeZone.getDefault().getDSTSavings();
        }

        DateHelper.formatCurrentDateInZone(timeZoneOffsetForAppWidget, "HH:mm");

        views.setTextViewText(R.id.tv_day_widget, distWeekAndDayNameToday);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        boolean isProgressVisible = false;

        if (weatherEntity != null) {
            // Humidity is stored as a fraction: 0.634 becomes 63.4, which rounds to 63%.
            views.setTextViewText(R.id.hudimity, Math.round(weatherEntity.getCurrently().getHumidity() * 100.0) + "%");
            // Precipitation unit 0 shows millimetres with up to six decimals and no trailing
            // zeros. Any other value shows the stored intensity with the inch label.
            int valuePrec = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
            if (valuePrec == 0) {
                DecimalFormat format = new DecimalFormat("#.######");
                views.setTextViewText(R.id.precipitation, String.valueOf(format.format(WeatherUtils.inchesToMm(weatherEntity.getCurrently().getPrecipIntensity())) + " " + context.getString(R.string.mm_str)));
            } else {
                views.setTextViewText(R.id.precipitation, weatherEntity.getCurrently().getPrecipIntensity() + context.getString(R.string.inch_str));
            }
            int entityOffset;
            try {
                // The entity's offset is hours as text, converted to ms: "5.5" gives 5.5 × 3600000
                // = 19800000. Text that will not parse falls back to 0.
                entityOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);
            } catch (Exception e) {
                DebugLog.loge(e);
                entityOffset = 0;
            }
            if (entityOffset == timeZoneOffsetForAppWidget) {
                timeZoneOffsetForAppWidget = entityOffset;
            }

            // The update stamp follows the clock setting, for example 02:05 PM in 12h mode or
            // 14:05 in 24h mode.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.updated_time, UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "hh:mm a").toUpperCase());
            } else {
                views.setTextViewText(R.id.updated_time, UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "HH:mm").toUpperCase());
            }

            // Hourly times are formatted with the same offset used for the current-hour comparison
            // below.
            fillHourlyViews(views, weatherEntity, timeZoneOffsetForAppWidget);

            // Compare the current hour with the hour of the current conditions
            String currentHourValueZoneDefault = DateHelper.formatCurrentDateInZone(timeZoneOffsetForAppWidget, "yyMMddHH");
            // Both times are cut down to year, month, day and hour. So a reading from 14:05 and a
            // clock at 14:50 on the same day count as the same hour.
            String currentHourValueZone = DateHelper.formatDateInZone(weatherEntity.getCurrently().getTime() * 1000L, timeZoneOffsetForAppWidget, "yyMMddHH");

            // When the current conditions come from another hour, or cannot be formatted, the
            // matching hourly forecast is shown instead. The min and max temperature views are not
            // set on this path.
            if (currentHourValueZone == null || !currentHourValueZoneDefault.equals(currentHourValueZone)) {
                // Find the hourly entry for the current hour
                DataHour cHour = null;
                boolean hourFound = false;

                List<DataHour> list = weatherEntity.getHourly().getData();
                // Null hourly entries are skipped; if no entry matches the current hour, the
                // summary, icon and temperature views are left as they are in the layout and a
                // refresh is queued as for old data.
                for (int i = 0; i < list.size(); i++) {
                    DataHour dataHour = list.get(i);
                    if (dataHour == null) continue;

                    String dataHourValueZone = DateHelper.formatDateInZone(dataHour.getTime() * 1000L, timeZoneOffsetForAppWidget, "yyMMddHH");
                    if (currentHourValueZoneDefault.equals(dataHourValueZone)) {
                        cHour = list.get(i);
                        hourFound = true;
                        break;
                    }
                }

                if (hourFound) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.localizeSummary(cHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(cHour.getIcon()));

                    if (temperatureUnit.equals("C")) {
                        // Temperatures are stored in Fahrenheit and rounded both before and after
                        // conversion, so a reading of 71.6 is first rounded to 72.
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(cHour.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "\u00b0 C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(cHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "\u00b0 F");
                    }
                }

                long currentTime = System.currentTimeMillis();
                // Whether or not an hour matched, the refresh fires on this path only when the
                // cached data is at least 1800000 ms old.
                long cacheRefreshTime = 1800000; //30 minutes
                // For example, data updated 40 minutes ago gives 2400000, which passes the 1800000
                // check.
                long difference = currentTime - weatherEntity.getUpdatedTime();

                // Let get new weather
                if (difference >= cacheRefreshTime) {
                    requestRefresh(context, address, null);
                }
            } else {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.localizeSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(weatherEntity.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "\u00b0 C");

                    // Index 0 of the daily list is taken as today, so that list must not be empty.
                    DataDay today = weatherEntity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(today.getTemperatureMin()))) + "°C");
                    views.setTextViewText(R.id.max_temp, Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(today.getTemperatureMax()))) + "°C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "\u00b0 F");

                    DataDay today = weatherEntity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, Math.round(today.getTemperatureMin()) + "°F");
                    views.setTextViewText(R.id.max_temp, Math.round(today.getTemperatureMax()) + "°F");
                }
            }

            // The UV index is written exactly as the entity returns it, with no unit or rounding.
            views.setTextViewText(R.id.uv_index, weatherEntity.getCurrently().getUvIndex());
        } else {
            // A refresh is requested only when none is recorded for this address, so repeated
            // redraws do not queue one job per pass. The spinner is forced on only when this pass
            // asked for a refresh.
            if (!WidgetStateStore.refreshingWidgets.contains(addressId)) {
                requestRefresh(context, address, null);
                isProgressVisible = true;
            }

            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Register event for action prev, next, refresh
        PendingIntent actionNext = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent actionPrevious = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent actionRefresh = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, actionNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, actionPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, actionRefresh);

        // Next and previous keep their click targets but are hidden from view.
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));

        // Animation refresh icon
        if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // This overrides the check above, so the spinner shows even when WidgetStateStore has not
        // marked this widget.
        if (isProgressVisible) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        //set click view main
        Intent clickIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes the activity intent differ per widget. With
        // request code 0 and FLAG_UPDATE_CURRENT, each widget then keeps its own pending intent
        // instead of overwriting another's location extra.
        clickIntent.setAction(String.valueOf(appWidgetId));
        clickIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.main_view, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public void loadUnitPreferences(Context context) {
        // Boolean.parseBoolean is true only for the text "true" in any case. A missing or
        // different value therefore gives 24h and Celsius, replacing the field defaults of 12h and
        // C.
        boolean isFormat12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (isFormat12Hour) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (isFahrenheit) {
            this.temperatureUnit = "F";
        } else {
            this.temperatureUnit = "C";
        }
    }

    /**
     * Builds the layout shown when a widget has no address: today's date, the current clock time
     * in the chosen format, and a tap target that opens the settings screen.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String distWeekAndDayNameToday = DateHelper.formatCurrentDateWithPattern(context, "EEE") + " " + DateHelper.formatShortDateLocalized(context);

        views.setTextViewText(R.id.tv_day_widget_empty, distWeekAndDayNameToday);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        // set click view empty
        Intent clickIntent = new Intent(context, SettingActivity.class);
        clickIntent.setAction(String.valueOf(appWidgetId));
        // Unlike the full layout's click target, this intent carries the widget id extra and
        // leaves out FLAG_ACTIVITY_CLEAR_TASK.
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return views;
    }

    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // Builds a broadcast back to this provider, which onReceive decodes into the action and
        // the widget id.
        Intent intent = new Intent(context, KWidgetProvider.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.valmelin.live.weather.forecast.widgetWIDGET_ACTION", action);

        // Unique action per widget so the pending intents stay distinct
        intent.setAction(action + String.valueOf(appWidgetId));

        // Every action intent shares request code 0, so telling them apart rests on the action
        // string. FLAG_UPDATE_CURRENT replaces the extras of a matching intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Queues a refresh job. Callers pass either the address (the redraw paths) or only its id (the
     * refresh tap), leaving the other null.
     */
    public void requestRefresh(Context context, Address address, String addressId) {
        Intent i = new Intent(context, WidgetService.class);
        i.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        i.putExtra("ADDRESS_ENTITY", address);
        i.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueueRefresh(context, i);
    }

    /**
     * Fills six fixed slots from the first six hourly entries. The hourly list therefore needs at
     * least six items, and none of them may be null.
     */
    private void fillHourlyViews(RemoteViews views, WeatherEntity weatherEntity, int timeZoneOffsetForAppWidget) {
        int[] hourlyImages = new int[]{R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5, R.id.img_6};
        int[] hourlyTimes = new int[]{R.id.time_1, R.id.time_2, R.id.time_3, R.id.time_4, R.id.time_5, R.id.time_6};
        int[] hourlyTemperatures = new int[]{R.id.temp_1, R.id.temp_2, R.id.temp_3, R.id.temp_4, R.id.temp_5, R.id.temp_6};
        ArrayList<DataHour> hourlyData = weatherEntity.getHourly().getData();

        for (int i = 0; i < hourlyImages.length; i++) {
            if (timeFormat.equals("12h")) {
                views.setTextViewText(hourlyTimes[i], DateHelper.formatDateInZone((hourlyData.get(i).getTime() * 1000L), timeZoneOffsetForAppWidget, "hh:mm a").toUpperCase());
            } else {
                // In 24-hour mode any periods are stripped from the formatted time before it is
                // upper-cased.
                views.setTextViewText(hourlyTimes[i], DateHelper.formatDateInZone((hourlyData.get(i).getTime() * 1000L), timeZoneOffsetForAppWidget, "HH:mm").replaceAll("\\.", "").toUpperCase());
            }

            if (temperatureUnit.equals("C")) {
                // Unlike the main temperature, the hourly value is converted without rounding
                // first, so 71.6 is converted as 71.6 and only the result is rounded.
                views.setTextViewText(hourlyTemperatures[i], String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourlyData.get(i).getTemperature()))) + "°C");
            } else {
                views.setTextViewText(hourlyTemperatures[i], String.valueOf(Math.round(hourlyData.get(i).getTemperature())) + "°F");
            }

            views.setImageViewResource(hourlyImages[i], WeatherUtils.getMinIconRes(hourlyData.get(i).getIcon()));
        }
    }
}
