/*
 * Static helpers for a weather app that turn forecast values (icon keys, condition text, mph, hPa,
 * Fahrenheit, compass bearings, epoch times) into localized labels, drawables and formatted
 * numbers, using the unit and format choices saved through PreferenceHelper. Other helpers send
 * ACTION_APPWIDGET_UPDATE broadcasts to the home-screen widget providers and wrap system services:
 * connectivity, GPS, overlay permission, the daily alarm, running services and the soft keyboard.
 * Saved places are looked up by "lat,lng" strings, which joinPair produces and findAddress parses.
 * compressAndEncode and decodeCompressed are a matched pair, so a change to the padding in one
 * must be made in the other. The only state shared between calls is the single tracked progress
 * dialog and the counter that throttles periodic widget refreshes.
 */
package com.valmelin.live.weather.forecast.widget.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.Precipitation;
import com.valmelin.live.weather.forecast.widget.models.Pressure;
import com.valmelin.live.weather.forecast.widget.models.WindSpeed;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.news.WeatherNewsSettings;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.news.ScreenStateReceiver;
import com.valmelin.live.weather.forecast.widget.service.ServiceLockScreen;
import com.valmelin.live.weather.forecast.widget.widgets.KWidgetProvider;
import com.valmelin.live.weather.forecast.widget.widgets.NewWidgetProviderTrans;
import com.valmelin.live.weather.forecast.widget.widgets.WidgetProvider;
import com.utility.DebugLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WeatherUtils {
    /**
     * The one dialog shown by showProgressDialog, kept so a later call or dismissProgressDialog
     * can close it; it holds its Context until it is dismissed.
     */
    private static ProgressDialog progressDialog;

    /**
     * Sizes the view as a share of the full display; -1 for either percent leaves that dimension
     * as it is.
     */
    public static void setViewSizePercent(Context paramContext, View view, int widthPercent, int heightPercent) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) paramContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        if (heightPercent != -1)
            view.getLayoutParams().height = screenHeight * heightPercent / 100;
        if (widthPercent != -1)
            view.getLayoutParams().width = screenWidth * widthPercent / 100;
    }

    public static boolean is12HourFormat(Context paramContext) {
        // The flag is stored as a string, and only "true" (in any case) reads as true, so null or
        // any other text means 24-hour format.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", paramContext));
    }

    /**
     * Matching is exact and case-sensitive; unknown conditions come back unchanged and a null
     * condition or context gives "".
     */
    public static String localizeCondition(String condition, Context paramContext) {
        if (condition == null || paramContext == null)
            return "";
        switch (condition) {
            case "Partly Cloudy":
                return paramContext.getString(R.string.txt_partly_cloudy);
            case "Overcast":
                return paramContext.getString(R.string.txt_overcast);
            case "Clear":
                return paramContext.getString(R.string.Clear);
            case "Mostly Cloudy":
                return paramContext.getString(R.string.txt_mostly_cloudy);
            case "Drizzle":
                return paramContext.getString(R.string.txt_dizzle);
            case "Light Rain":
                return paramContext.getString(R.string.txt_light_rain);
            case "Heavy Rain":
                return paramContext.getString(R.string.heavy_rain);
            case "Rain and Breezy":
                return paramContext.getString(R.string.txt_rain_breezy);
            case "Rain":
                return paramContext.getString(R.string.txt_rain);
            case "Humid":
                return paramContext.getString(R.string.Humid_str);
            case "Humid and Partly Cloudy":
                return paramContext.getString(R.string.Humid_cloud_str);
            case "Foggy":
                return paramContext.getString(R.string.Foggy_str);
            case "Breezy":
                return paramContext.getString(R.string.Breezy_str);
            default:
                return condition;
        }
    }

    /**
     * Uses the same table as localizeCondition, and also splits combined summaries on their first
     * "and" and translates each half.
     */
    public static String localizeSummary(String summary, Context paramContext) {
        if (summary == null || paramContext == null)
            return "";
        try {
            switch (summary) {
                case "Partly Cloudy":
                    return paramContext.getString(R.string.txt_partly_cloudy);
                case "Overcast":
                    return paramContext.getString(R.string.txt_overcast);
                case "Clear":
                    return paramContext.getString(R.string.Clear);
                case "Mostly Cloudy":
                    return paramContext.getString(R.string.txt_mostly_cloudy);
                case "Drizzle":
                    return paramContext.getString(R.string.txt_dizzle);
                case "Light Rain":
                    return paramContext.getString(R.string.txt_light_rain);
                case "Heavy Rain":
                    return paramContext.getString(R.string.heavy_rain);
                case "Rain and Breezy":
                    return paramContext.getString(R.string.txt_rain_breezy);
                case "Rain":
                    return paramContext.getString(R.string.txt_rain);
                case "Humid":
                    return paramContext.getString(R.string.Humid_str);
                case "Humid and Partly Cloudy":
                    return paramContext.getString(R.string.Humid_cloud_str);
                case "Foggy":
                    return paramContext.getString(R.string.Foggy_str);
                case "Breezy":
                    return paramContext.getString(R.string.Breezy_str);
                default:
                    // Text with no "and" is returned as it is; text containing "and" leaves the
                    // switch and goes on to the split below.
                    if (!summary.contains("and"))
                        return summary;
                    break;
            }
        } catch (Exception exception) {
            // A failing string lookup gives back the raw summary instead of throwing.
            exception.printStackTrace();
            return summary;
        }
        // Translate both halves of a combined summary such as "X and Y"
        try {
            int index = summary.indexOf("and");
            String first = summary.substring(0, index).trim();
            // The + 3 + 1 skips "and" and the space after it: for "Windy and Foggy", "and" is at
            // index 6, so the first half is "Windy" and the second starts at index 10 with
            // "Foggy". If the text ends in "and", substring throws, the catch below swallows it
            // and the summary comes back untranslated.
            String second = summary.substring(index + 3 + 1).trim();
            summary = localizeCondition(first, paramContext) + " & " + localizeCondition(second, paramContext);
        } catch (Exception exception) {
        }
        return summary;
    }

    /**
     * Maps a forecast icon key to a full-screen background; null or an unlisted key gives bg1.
     */
    public static int getBackgroundRes(String icon) {
        if (icon == null)
            return R.drawable.bg1;
        switch (icon) {
            case "night":
                return R.drawable.night_bg;
            case "cloudy":
                return R.drawable.cloudy_bg;
            case "clear-day":
                return R.drawable.clear_day_bg;
            case "clear-night":
                return R.drawable.clear_night_bg;
            case "fog":
                return R.drawable.fog_bg;
            case "wind":
                return R.drawable.wind_bg;
            case "partly-cloudy-day":
                return R.drawable.partly_cloudy_day_bg;
            case "partly-cloudy-night":
                return R.drawable.partly_cloudy_night_bg;
            case "sleet":
                return R.drawable.sleet_bg;
            case "snow":
                return R.drawable.snow_bg;
            case "rain":
                return R.drawable.rain_bg;
        }
        return R.drawable.bg1;
    }

    /**
     * Large icon for an icon key; "cloudy", "sleet", null and unknown keys all fall back to the
     * cloudy icon.
     */
    public static int getMaxIconRes(String icon) {
        if (icon == null)
            return R.drawable.ic_cloudy_max;
        switch (icon) {
            case "rain":
                return R.drawable.ic_rain_max;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day_max;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night_max;
            case "clear-day":
                return R.drawable.ic_sun_max;
            case "clear-night":
                return R.drawable.ic_sleep_max;
            case "fog":
                return R.drawable.ic_fog_max;
            case "wind":
                return R.drawable.ic_wind_max;
            case "snow":
                return R.drawable.ic_snow_max;
        }
        return R.drawable.ic_cloudy_max;
    }

    /**
     * Small counterpart of getMaxIconRes with the same keys and the same cloudy fallback.
     */
    public static int getMinIconRes(String icon) {
        if (icon == null)
            return R.drawable.ic_cloudy_min;
        switch (icon) {
            case "rain":
                return R.drawable.rain_min;
            case "partly-cloudy-day":
                return R.drawable.partly_day_min;
            case "partly-cloudy-night":
                return R.drawable.partly_night_min;
            case "clear-day":
                return R.drawable.ic_sun_min;
            case "clear-night":
                return R.drawable.sleep_min;
            case "fog":
                return R.drawable.ic_fog_min;
            case "wind":
                return R.drawable.wind_min;
            case "snow":
                return R.drawable.snow_min;
        }
        return R.drawable.ic_cloudy_min;
    }

    /**
     * Widget background for an icon key, with the same key set as getBackgroundRes and
     * default_bg_widget as the fallback.
     */
    public static int getWidgetBackgroundRes(String icon) {
        if (icon == null)
            return R.drawable.default_bg_widget;
        switch (icon) {
            case "night":
                return R.drawable.night_widget_bg;
            case "cloudy":
                return R.drawable.cloudy_widget_bg;
            case "clear-day":
                return R.drawable.clear_day_widget_bg;
            case "clear-night":
                return R.drawable.clear_night_widget_bg;
            case "fog":
                return R.drawable.fog_widget_bg;
            case "wind":
                return R.drawable.wind_widget_bg;
            case "partly-cloudy-day":
                return R.drawable.partly_cloudy_day_widget_bg;
            case "partly-cloudy-night":
                return R.drawable.partly_cloudy_night_widget_bg;
            case "sleet":
                return R.drawable.sleet_widget_bg;
            case "snow":
                return R.drawable.snow_widget_bg;
            case "rain":
                return R.drawable.rain_widget_bg;
        }
        return R.drawable.default_bg_widget;
    }

    public static String formatWindSpeed(Context paramContext, double speedMph) {
        StringBuilder stringBuilder = new StringBuilder();
        // The unit the settings save as key_wind_speed_unit: 0 = km/h (the default), 1 = mph,
        // any other value = m/s. Mph falls through to the last branch with no conversion. The
        // input is always in mph.
        int speedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", paramContext, 0);
        String windSpeedUnit = (speedUnit == 0) ? WindSpeed.Kmh.toString() : ((speedUnit == 1) ? WindSpeed.Mph.toString() : WindSpeed.Ms.toString());
        if (windSpeedUnit.equals(WindSpeed.Kmh.toString())) {
            // 10 mph becomes 10 / 0.62137 ≈ 16.09, rounded to 16 and followed by the distance_km
            // label.
            stringBuilder.append(String.valueOf(Math.round(milesToKm(speedMph))));
            stringBuilder.append(" ");
            stringBuilder.append(paramContext.getString(R.string.distance_km));
        } else if (windSpeedUnit.equals(WindSpeed.Ms.toString())) {
            // 10 mph becomes about 4.47 m/s, shown as 4.
            stringBuilder.append(String.valueOf(Math.round(mphToMs(speedMph))));
            stringBuilder.append(" ");
            stringBuilder.append(paramContext.getString(R.string.distance_ms));
        } else if (windSpeedUnit.equals(WindSpeed.Knot.toString())) {
            stringBuilder.append(String.valueOf(Math.round(mphToKnots(speedMph))));
            stringBuilder.append(" ");
            stringBuilder.append(paramContext.getString(R.string.distance_knot));
        } else if (windSpeedUnit.equals(WindSpeed.Fts.toString())) {
            stringBuilder.append(String.valueOf(Math.round(mphToFeetPerSecond(speedMph))));
            stringBuilder.append(" ");
            stringBuilder.append(paramContext.getString(R.string.distance_fts));
        } else {
            // The mph case: the input is only rounded, so 12.6 shows as 13.
            stringBuilder.append(String.valueOf(Math.round(speedMph)));
            stringBuilder.append(" ");
            stringBuilder.append(paramContext.getString(R.string.distance_mi));
        }
        // The trim only matters if a unit label is empty, since the space is always appended.
        return stringBuilder.toString().trim();
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        // 212 °F gives (212 - 32) / 1.8 = 100 °C, and 32 °F gives 0.
        return (fahrenheit - 32.0D) / 1.8D;
    }

    public static double inchesToMm(double inches) {
        // Dividing by 0.03937 in per mm gives about 25.4 mm for 1 inch.
        return inches / 0.03937D;
    }

    public static boolean isFahrenheit(Context paramContext) {
        // Stored as a string like the 12-hour flag, so anything other than "true" means Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", paramContext));
    }

    public static boolean isNetworkConnected(Context paramContext) {
        try {
            // Only the active network is checked; any exception (for example a missing service)
            // also gives false.
            ConnectivityManager connectivityManager = (ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected())
                return true;
        } catch (Exception exception) {
        }
        return false;
    }

    /**
     * Null or empty precipitation types count as not snow or sleet, so callers treat them like
     * rain.
     */
    public static boolean isNotSnowOrSleet(Context paramContext, String precipType) {
        if (paramContext == null || precipType == null || precipType.isEmpty())
            return true;
        switch (precipType) {
            case "snow":
            case "sleet":
                return false;
            default:
                return true;
        }
    }

    public static double mphToFeetPerSecond(double mph) {
        // 1 mph is 5280 ft / 3600 s ≈ 1.4667 ft/s.
        return mph * 1.46666667D;
    }

    public static double mphToKnots(double mph) {
        // 10 mph gives about 8.69 knots.
        return mph * 0.86897624190065D;
    }

    public static double mphToMs(double mph) {
        // Miles per hour to metres per second: 10 mph gives 10 / 3600 * 1609.344 ≈ 4.47 m/s.
        return mph / 3600.0D * 1609.344D;
    }

    public static double milesToKm(double miles) {
        // 10 miles gives about 16.09 km.
        return miles / 0.62137D;
    }

    public static double mphToKmh(double mph) {
        // Same factor as milesToKm, because a per-hour rate converts like a distance.
        return mph / 0.62137D;
    }

    public static double milesPerHourToMetersPerSecond(double mph) {
        // 1000 / 2236.932 ≈ 0.44704, so this gives the same result as mphToMs, about 4.47 m/s for
        // 10 mph.
        return mph * 1000.0D / 2236.932D;
    }

    /**
     * The key a search is saved and matched under: trimmed, lower case, without diacritics.
     */
    public static String toSearchKey(String text) {
        // A null text throws at trim; "  Hà Nội " becomes "ha noi".
        return removeDiacritics(text.trim().toLowerCase());
    }

    public static String removeDiacritics(String text) {
        try {
            // NFD splits accented letters into a base letter plus combining marks, so the later
            // regexes can strip the marks and keep the letters.
            text = Normalizer.normalize(text, Normalizer.Form.NFD);
            // đ and Đ have no decomposition under NFD, so they are mapped by hand before the
            // non-ASCII pass would delete them.
            text = text.replaceAll("đ", "d");
            text = text.replaceAll("Đ", "D");
            text = text.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
            // Any character still outside ASCII after this is dropped, not transliterated.
            text = text.replaceAll("[^\\p{ASCII}]", "");
            text = text.replaceAll("\\p{M}", "");
        } catch (Exception exception) {
        }
        // If a step throws, the text is returned as it stood after the last successful step.
        return text;
    }

    /**
     * Pads only 0 to 9: 7 gives "07", 12 gives "12", and negative numbers come back as they are,
     * so -3 gives "-3".
     */
    public static String twoDigits(long number) {
        String digits = String.valueOf(number);
        if (number < 10L && number >= 0L) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("0");
            stringBuilder.append(number);
            return stringBuilder.toString();
        }
        return digits;
    }

    /**
     * Null passes through, and a decoding failure returns the input unchanged.
     */
    public static String urlDecode(String text) {
        if (text != null)
            try {
                text = URLDecoder.decode(text, "utf-8");
            } catch (Exception e) {
            }
        return text;
    }

    public static String urlEncode(String text) {
        if (text != null)
            try {
                // Uses form encoding, so spaces become "+"; a failure leaves the text unencoded.
                text = URLEncoder.encode(text, "utf-8");
            } catch (Exception e) {
            }
        return text;
    }

    /**
     * Sends an update broadcast to NewWidgetProviderTrans carrying every placed widget id, and
     * only when at least one is placed; errors are logged, not thrown.
     */
    public static void updateTransWidgets(Context paramContext) {
        if (paramContext == null)
            return;
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(paramContext);
            int[] arrayOfInt = appWidgetManager.getAppWidgetIds(new ComponentName(paramContext, NewWidgetProviderTrans.class));
            if (arrayOfInt != null && arrayOfInt.length > 0) {
                Intent intent = new Intent(paramContext, NewWidgetProviderTrans.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, arrayOfInt);
                paramContext.sendBroadcast(intent);
            }
            return;
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return;
        }
    }

    public static void requestOverlayPermission(Context paramContext) {
        if (paramContext == null)
            return;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("package:");
            stringBuilder.append(paramContext.getPackageName());
            // The package: URI opens the overlay settings page for this app rather than the list
            // of all apps.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(stringBuilder.toString()));
            if (paramContext instanceof Activity) {
                ((Activity) paramContext).startActivityForResult(intent, 1102);
                return;
            }
            paramContext.startActivity(intent);
            return;
        } catch (Exception exception) {
            // Failures, such as no activity handling the settings action, are swallowed.
            return;
        }
    }

    /**
     * The alarm fires once a day at 13:30, from the next 13:30 on, with the PendingIntent
     * replacing any earlier one of the same request code (0, the one that
     * WeatherNewsSettings.setWeatherNewsEnabled cancels).
     */
    public static void scheduleAlarm(Context paramContext) {
        AlarmManager alarmManager = (AlarmManager) paramContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(paramContext, ScreenStateReceiver.class);
        intent.putExtra("seAlarmClock", "true");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(paramContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 30);
        // Milliseconds keep their current value, so the trigger time can lie up to a second past
        // 13:30:00.
        calendar.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void stopLockScreen(Context paramContext) {
        try {
            // The service is stopped only if the running-services list contains it; any exception
            // is swallowed.
            if (isServiceRunning(paramContext, ServiceLockScreen.class)) {
                Intent intent = new Intent(paramContext, ServiceLockScreen.class);
                paramContext.stopService(intent);
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Linear scan of this device's running app processes for an exact process-name match.
     */
    public static boolean isProcessRunning(Context paramContext, String processName) {
        ActivityManager activityManager = (ActivityManager) paramContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).processName.equals(processName))
                return true;
        }
        return false;
    }

    public static String formatMmHg(double hPa) {
        // Converts hPa to mmHg with 3 decimals: 1013.25 hPa gives "760.000". %.3f uses the default
        // locale, so the decimal separator can be a comma.
        return String.format("%.3f", hPa * 0.7500616D);
    }

    /**
     * Reads assets/cities/<country>.txt as UTF-8; a missing asset or read error is logged and
     * gives "".
     */
    public static String readCityAsset(Context paramContext, String country) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(paramContext.getAssets()
                    .open(String.format("cities/%s.txt", country)), "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line != null) {
                    // Lines are joined with no separator, so the file's line breaks vanish from
                    // the result.
                    stringBuilder.append(line);
                    continue;
                }
                break;
            }
            return stringBuilder.toString().trim();
        } catch (IOException iOException) {
            DebugLog.loge(iOException);
        } finally {
            // The reader is closed on both the success and the failure path.
            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (IOException iOException) {
                }
        }
        return "";
    }

    public static void showProgressDialog(Context paramContext, String message) {
        // Closes any earlier dialog first, so only one is ever tracked.
        dismissProgressDialog();
        try {
            progressDialog = new ProgressDialog(paramContext);
            progressDialog.setMessage(message);
            progressDialog.show();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Performs the same broadcast to NewWidgetProviderTrans as updateTransWidgets.
     */
    public static void updateNewTransWidgets(Context paramContext) {
        if (paramContext == null)
            return;
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(paramContext);
            int[] arrayOfInt = appWidgetManager.getAppWidgetIds(new ComponentName(paramContext, NewWidgetProviderTrans.class));
            if (arrayOfInt != null && arrayOfInt.length > 0) {
                Intent intent = new Intent(paramContext, NewWidgetProviderTrans.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, arrayOfInt);
                paramContext.sendBroadcast(intent);
            }
            return;
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return;
        }
    }

    /**
     * Broadcasts an update for every placed WidgetProvider widget, skipping the broadcast when
     * none is placed.
     */
    public static void updateWidgets(Context paramContext) {
        if (paramContext == null)
            return;
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(paramContext);
            int[] arrayOfInt = appWidgetManager.getAppWidgetIds(new ComponentName(paramContext, WidgetProvider.class));
            if (arrayOfInt != null && arrayOfInt.length > 0) {
                Intent intent = new Intent(paramContext, WidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, arrayOfInt);
                paramContext.sendBroadcast(intent);
            }
            return;
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return;
        }
    }

    /**
     * Process-wide counter for updateWidgetsPeriodically; it cycles from 0 to 5.
     */
    private static int updateCounter = 0;

    /**
     * Refreshes every widget family on the first call and then on every sixth call: counts 0, 6,
     * 12 and so on trigger, the rest only advance the counter.
     */
    public static void updateWidgetsPeriodically(Context paramContext) {
        if (updateCounter == 0) {
            updateWidgets(paramContext);
            updateTransWidgets(paramContext);
            updateNewTransWidgets(paramContext);
            updateKWidgets(paramContext);
        }
        updateCounter = (updateCounter + 1) % 6;
    }

    /**
     * Broadcasts an update for every placed KWidgetProvider widget; failures are logged.
     */
    public static void updateKWidgets(Context paramContext) {
        if (paramContext == null)
            return;
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(paramContext);
            int[] arrayOfInt = appWidgetManager.getAppWidgetIds(new ComponentName(paramContext, KWidgetProvider.class));
            if (arrayOfInt != null && arrayOfInt.length > 0) {
                Intent intent = new Intent(paramContext, KWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, arrayOfInt);
                paramContext.sendBroadcast(intent);
            }
            return;
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return;
        }
    }

    public static String toFractionString(double percent) {
        // Turns a percentage into a 3-decimal fraction: 45 gives "0.450", in the default locale's
        // number format.
        return String.format("%.3f", percent * 0.01D);
    }

    public static WeatherEntity parseWeather(String json) {
        try {
            Gson gson = new Gson();
            // Parses to a JsonObject first and then maps that tree onto WeatherEntity; malformed
            // JSON or a mapping error gives null.
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            return gson.fromJson(jsonObject, (new TypeToken<WeatherEntity>() {
            }).getType());
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static void loadImageResource(Context paramContext, int resId, ImageView imageView) {
        if (paramContext == null)
            return;
        try {
            // The same resource serves as placeholder and error image, so the view shows it while
            // Glide loads and even if loading fails; a null context does nothing.
            DrawableTypeRequest<Integer> request = Glide.with(paramContext).load(Integer.valueOf(resId));
            request.centerCrop();
            request.placeholder(resId);
            request.error(resId);
            request.into(imageView);
            return;
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return;
        }
    }

    public static String formatAtmosphere(double hPa) {
        // 1013.25 hPa × 0.000987 ≈ 1.00008, shown as "1.000" atm.
        return String.format("%.3f", hPa * 9.87E-4D);
    }

    /**
     * Formats an instant with a Joda pattern in the named zone: 0 ms, "Asia/Tokyo" and "HH:mm"
     * give "09:00".
     */
    public static String formatDateInZone(long timeInMillis, String zoneId, String pattern) {
        DateTime dateTime = new DateTime(timeInMillis);
        try {
            DateTimeZone dateTimeZone = DateTimeZone.forID(zoneId);
            dateTime = dateTime.withZone(dateTimeZone);
        } catch (Exception exception) {
            // An unknown zone id makes forID throw, and the device's default zone is used instead.
            TimeZone timeZone = TimeZone.getDefault();
            DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(timeZone);
            zoneId = dateTimeZone.toString();
            DateTimeZone dateTimeZone1 = DateTimeZone.forID(zoneId);
            dateTime = dateTime.withZone(dateTimeZone1);
        }
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(pattern);
        return dateTime.toString(dateTimeFormatter);
    }

    public static String formatDate(long timeInMillis, String pattern) {
        // Uses the device's default time zone and locale; the long is boxed and formatted as a
        // Number of milliseconds.
        return (new SimpleDateFormat(pattern)).format(timeInMillis);
    }

    /**
     * Builds the "first,second" form that findAddress splits, for example 21.0 and 105.8 give
     * "21.0,105.8"; null arguments appear as "null".
     */
    public static String joinPair(Object first, Object second) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(first);
            stringBuilder.append(",");
            stringBuilder.append(second);
            return stringBuilder.toString().trim();
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return "";
        }
    }

    /**
     * The Kmh case breaks out to the final return; a null windSpeed throws in the switch.
     */
    public static String getWindSpeedUnit(Context paramContext, WindSpeed windSpeed) {
        switch (windSpeed) {
            default:
                return "";
            case Fts:
                return paramContext.getString(R.string.distance_fts);
            case Knot:
                return paramContext.getString(R.string.distance_knot);
            case Ms:
                return paramContext.getString(R.string.distance_ms);
            case Mph:
                return paramContext.getString(R.string.distance_mi);
            case Kmh:
                break;
        }
        return paramContext.getString(R.string.distance_km);
    }

    /**
     * The in case leaves the switch and returns the inch label; any other constant gives "".
     */
    public static String getPrecipitationUnit(Context paramContext, Precipitation precipitation) {
        switch (precipitation) {
            default:
                return "";
            case mm:
                return paramContext.getString(R.string.unit_mm);
            case in:
                break;
        }
        return paramContext.getString(R.string.unit_in);
    }

    /**
     * The inHg case falls to the final return; a null pressure throws in the switch.
     */
    public static String getPressureUnit(Context paramContext, Pressure pressure) {
        switch (pressure) {
            default:
                return "";
            case hPa:
                return paramContext.getString(R.string.unit_hPa);
            case mmHg:
                return paramContext.getString(R.string.unit_mmHg);
            case mbar:
                return paramContext.getString(R.string.unit_mbar);
            case inHg:
                break;
        }
        return paramContext.getString(R.string.unit_inHg);
    }

    /**
     * latLng must be "lat,lng". A missing part or a non-numeric part throws before the try
     * block, so those errors reach the caller. Coordinates are compared with exact double
     * equality, so any rounding difference means no match.
     */
    public static Address findAddress(Context paramContext, String latLng) {
        String[] parts = latLng.split("\\,");
        double lat = Double.parseDouble(parts[0]);
        double lng = Double.parseDouble(parts[1]);
        try {
            PreferenceHelper preferenceHelper = new PreferenceHelper();
            // The current-location address is checked before the saved list, so it wins when both
            // hold the same coordinates.
            if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", paramContext)) {
                Address address = getCurrentAddress(paramContext);
                // When there is no saved current address, a blank one stands in. Its geometry is
                // null, so it matches nothing and the saved addresses are searched.
                if (address == null || address.getGeometry() == null) {
                    address = new Address();
                    address.isCurrentAddress = true;
                }
                if (address.getGeometry() != null && address.getGeometry().getLocation().getLat() == lat
                        && address.getGeometry().getLocation().getLng() == lng)
                    return address;
            }
            // Saved places are scanned in list order and the first exact match is returned.
            List<Address> list = Preference.getAddressList(paramContext);
            for (int i = 0; i < list.size(); i++) {
                // Entries with no geometry or location throw here and are skipped instead of
                // ending the search.
                try {
                    if (list.get(i).getGeometry().getLocation().getLat() == lat
                            && list.get(i).getGeometry().getLocation().getLng() == lng)
                        return list.get(i);
                } catch (Exception exception) {
                }
            }
            // No match in either source gives null; any other failure is logged and also gives
            // null.
            return null;
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return null;
        }
    }

    public static Address getCurrentAddress(Context paramContext) {
        try {
            // The current place is stored as JSON under KEY_OBJECT_ADDRESS; a read or parse error
            // is logged and gives null.
            return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", (new TypeToken<Address>() {
            }).getType(), paramContext);
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return null;
        }
    }

    /**
     * The time is in seconds and is scaled to milliseconds, and the weekday is taken in the given
     * zone, so a moment near midnight can fall on different days for different zones. Java maps an
     * unknown zone id to GMT.
     */
    public static String getDayName(long timeInSeconds, String timeZoneId, Context paramContext) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZoneId));
        calendar.setTimeInMillis(timeInSeconds * 1000L);
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SATURDAY:
                return paramContext.getString(R.string.day_saturday);
            case Calendar.FRIDAY:
                return paramContext.getString(R.string.day_friday);
            case Calendar.THURSDAY:
                return paramContext.getString(R.string.day_thursday);
            case Calendar.WEDNESDAY:
                return paramContext.getString(R.string.day_wednesday);
            case Calendar.TUESDAY:
                return paramContext.getString(R.string.day_tuesday);
            case Calendar.MONDAY:
                return paramContext.getString(R.string.day_monday);
            case Calendar.SUNDAY:
                return paramContext.getString(R.string.day_sunday);
            default:
                return "";
        }
    }

    public static String getLocalizedCompassDirection(double bearing, Context paramContext) {
        // Adding half a sector (11.25°) centres each 22.5° sector on its direction, so 0° to just
        // under 11.25° is N and 11.25° starts NNE.
        double shiftedBearing = bearing + 11.25D;
        String[] directions = new String[16];
        directions[0] = paramContext.getString(R.string.direction_north);
        directions[1] = paramContext.getString(R.string.direction_north_north_east);
        directions[2] = paramContext.getString(R.string.direction_north_east);
        directions[3] = paramContext.getString(R.string.direction_east_north_east);
        directions[4] = paramContext.getString(R.string.direction_east);
        directions[5] = paramContext.getString(R.string.direction_east_south_east);
        directions[6] = paramContext.getString(R.string.direction_south_east);
        directions[7] = paramContext.getString(R.string.direction_south_south_east);
        directions[8] = paramContext.getString(R.string.direction_south);
        directions[9] = paramContext.getString(R.string.direction_south_south_west);
        directions[10] = paramContext.getString(R.string.direction_south_west);
        directions[11] = paramContext.getString(R.string.direction_west_south_west);
        directions[12] = paramContext.getString(R.string.direction_west);
        directions[13] = paramContext.getString(R.string.direction_west_north_west);
        directions[14] = paramContext.getString(R.string.direction_north_west);
        directions[15] = paramContext.getString(R.string.direction_north_norh_west);
        // Example: 100° gives 111.25 / 22.5 = 4.94, so index 4 (east). For 348.75° and above the
        // quotient reaches 16, and % 16 wraps it back to north.
        int sector = (int) (shiftedBearing / 22.5D) % 16;
        return directions[sector];
    }

    public static void doNothing(Context paramContext) {
    }

    /**
     * Same sector arithmetic as getLocalizedCompassDirection with fixed English abbreviations; the
     * context is not used.
     */
    public static String getCompassDirection(double bearing, Context paramContext) {
        double shiftedBearing = bearing + 11.25D;
        String[] directions = new String[16];
        directions[0] = "N";
        directions[1] = "NNE";
        directions[2] = "NE";
        directions[3] = "ENE";
        directions[4] = "E";
        directions[5] = "ESE";
        directions[6] = "SE";
        directions[7] = "SSE";
        directions[8] = "S";
        directions[9] = "SSW";
        directions[10] = "SW";
        directions[11] = "WSW";
        directions[12] = "W";
        directions[13] = "WNW";
        directions[14] = "NW";
        directions[15] = "NNW";
        // 350° gives 361.25 / 22.5 = 16.05, so 16 % 16 = 0 and the result is "N".
        int sector = (int) (shiftedBearing / 22.5D) % 16;
        return directions[sector];
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context paramContext) {
        // Before API 23 the overlay permission comes with install, so the answer is true there; a
        // null context gives false.
        return (paramContext == null) ? false : ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(paramContext)));
    }

    public static boolean isServiceRunning(Context paramContext, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) paramContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole running-services list; matching is on the fully
        // qualified class name, and a match is logged.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(runningServiceInfo.service.getClassName());
                stringBuilder.append(" is running");
                DebugLog.loge(stringBuilder.toString());
                return true;
            }
        }
        return false;
    }

    public static void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // The field is cleared even when the dialog was no longer showing, so a later show
                // starts fresh.
                progressDialog = null;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static byte[] gzipCompress(String paramString) {
        byte[] arrayOfByte;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(paramString.length());
            // Closing the gzip stream writes its trailer, so toByteArray must come after close or
            // the data would be incomplete.
            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gZIPOutputStream.write(paramString.getBytes("UTF-8"));
            gZIPOutputStream.close();
            arrayOfByte = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return arrayOfByte;
        } catch (Exception exception) {
            // Any failure gives null instead of partial bytes.
            arrayOfByte = null;
        }
        return arrayOfByte;
    }

    private static String gzipDecompress(byte[] paramArrayOfByte) {
        String str = "";
        // Null or empty input gives "".
        if (paramArrayOfByte == null || paramArrayOfByte.length == 0)
            return str;
        try {
            // Data without the gzip header is decoded directly with the platform default charset
            // instead.
            if (isGzipData(paramArrayOfByte)) {
                GZIPInputStream gZIPInputStream = new GZIPInputStream(new ByteArrayInputStream(paramArrayOfByte));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gZIPInputStream, "UTF-8"));
                StringBuffer stringBuffer = new StringBuffer();
                while (true) {
                    String str1 = bufferedReader.readLine();
                    if (str1 != null) {
                        // Line breaks are dropped while reading, so multi-line content comes back
                        // as one line.
                        stringBuffer.append(str1);
                        continue;
                    }
                    break;
                }
                return stringBuffer.toString();
            }
            str = new String(paramArrayOfByte);
            return str;
        } catch (Exception exception) {
            // Errors give "", including input too short for the header check.
            return str;
        }
    }

    /**
     * Each character is drawn independently and uniformly from the 62 letters and digits.
     */
    private static String randomAlphanumeric(int paramInt) {
        SecureRandom secureRandom = new SecureRandom();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < paramInt; i++) {
            stringBuffer.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(secureRandom.nextInt(62)));
        }
        return stringBuffer.toString();
    }

    private static boolean isGzipData(byte[] paramArrayOfByte) {
        // Checks the first two bytes against the gzip header signature; a one-byte array throws,
        // and the caller catches that.
        return (paramArrayOfByte[0] == 31 && paramArrayOfByte[1] == -117);
    }

    /**
     * Gzips and Base64-encodes the text, inserts 5 random characters after the first 10 and adds 5
     * more at each end. For a 14-character Base64 string the result has 5 + 10 + 5 + 4 + 5 = 29
     * characters before URL encoding.
     */
    public static String compressAndEncode(String paramString) {
        String str1 = Base64.encodeToString(gzipCompress(paramString), 0);
        String str2 = str1.substring(0, 10);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(str2);
        stringBuilder.append(randomAlphanumeric(5));
        stringBuilder.append(str1.substring(10));
        str2 = stringBuilder.toString();
        stringBuilder = new StringBuilder();
        stringBuilder.append(randomAlphanumeric(5));
        stringBuilder.append(str2);
        stringBuilder.append(randomAlphanumeric(5));
        // Base64 flag 0 wraps long output with newlines, and they are removed here before URL
        // encoding.
        paramString = stringBuilder.toString().replace("\n", "");
        str1 = urlEncode(paramString);
        return str1;
    }

    public static String decodeCompressed(String paramString) {
        if (paramString == null || paramString.isEmpty())
            return null;
        try {
            // Undoes compressAndEncode's padding: dropping 5 characters from each end, then
            // skipping indexes 10 to 14, takes the 29-character example back to its original 14.
            // The input is not URL-decoded first; the urlDecode runs on the decompressed text.
            paramString = paramString.substring(0, paramString.length() - 5).substring(5);
            String str = paramString.substring(0, 10);
            String str1 = paramString.substring(15);
            paramString = str + str1;
            byte[] arrayOfByte = Base64.decode(paramString, 0);
            return urlDecode(gzipDecompress(arrayOfByte));
        } catch (Exception exception) {
            // Input too short for the substrings, or invalid Base64, gives null.
            return null;
        }
    }

    public static boolean isGpsEnabled(Context paramContext) {
        // Checks only the GPS provider, so network-based location being on does not count.
        return ((LocationManager) paramContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static MaterialDialog buildOkDialog(Context paramContext) {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(paramContext);
            builder.canceledOnTouchOutside(true);
            builder.positiveText(paramContext.getString(R.string.lbl_ok));
            // Builds a dialog with only an OK button that an outside touch also dismisses; callers
            // add title and content, and a build failure gives null.
            return builder.build();
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return null;
        }
    }

    /**
     * Saves whether the main screen shows a detail page (day list, hourly) over its pager.
     */
    public static void setInDetailScreen(Context paramContext, boolean inDetailScreen) {
        if (paramContext == null)
            return;
        new PreferenceHelper().saveBooleanSPR("KEY_IN_DETAIL_SCREEN", inDetailScreen, paramContext);
    }

    /**
     * Shows a plain colour in place of the weather picture (automatic background switched off).
     */
    public static void applyBackgroundColor(Context paramContext, int colorRes, ImageView imageView) {
        if (paramContext == null || imageView == null)
            return;
        // The image is cleared first, or it would cover the background colour.
        imageView.setImageDrawable(null);
        imageView.setBackgroundColor(ContextCompat.getColor(paramContext, colorRes));
    }

    /**
     * The overlay permission that the daily weather news asked for (request 1002) was granted:
     * the feature is switched on, which schedules its alarm.
     */
    public static void handleOverlayPermissionGranted(Context paramContext) {
        if (paramContext == null)
            return;
        WeatherNewsSettings.setWeatherNewsEnabled(paramContext, true);
    }

    /**
     * The saved places changed: every placed widget is redrawn at once.
     */
    public static void notifyAddressListChanged(Context paramContext) {
        updateWidgets(paramContext);
        updateNewTransWidgets(paramContext);
        updateKWidgets(paramContext);
    }

    public static void toggleKeyboard(Activity activity, boolean show) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Without a focused view nothing happens, because hiding needs that view's window token.
        if (activity.getCurrentFocus() != null) {
            if (show) {
                // SHOW_FORCED through toggleSoftInput toggles the keyboard's current state rather
                // than only opening it.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public static String getPrecipitationLabel(Context paramContext, String precipType) {
        if (paramContext == null || precipType == null || precipType.isEmpty())
            return paramContext.getString(R.string.txt_rain);
        switch (precipType) {
            case "snow":
                return paramContext.getString(R.string.txt_snow);
            case "sleet":
                return paramContext.getString(R.string.txt_sleet);
        }
        // Any type other than snow or sleet is also labelled as rain.
        return paramContext.getString(R.string.txt_rain);
    }
}
