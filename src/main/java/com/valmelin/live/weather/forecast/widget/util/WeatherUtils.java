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
    private static ProgressDialog progressDialog;

    /**
     * Percentages are of the full display, not of the parent view. Pass -1 to leave that dimension
     * unchanged. Example: 50% of a 1080-pixel width gives 540. The view must already have layout
     * params, and they are changed without a relayout request.
     */
    public static void setViewSizePercent(Context paramContext, View paramView, int paramInt1, int paramInt2) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) paramContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        int i = displayMetrics.heightPixels;
        int j = displayMetrics.widthPixels;
        if (paramInt2 != -1)
            paramView.getLayoutParams().height = i * paramInt2 / 100;
        if (paramInt1 != -1)
            paramView.getLayoutParams().width = j * paramInt1 / 100;
    }

    public static boolean is12HourFormat(Context paramContext) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", paramContext));
    }

    /**
     * Matching is exact and case-sensitive. Unknown text is returned as is, and a null input or
     * context gives "".
     */
    public static String localizeCondition(String paramString, Context paramContext) {
        if (paramString == null || paramContext == null)
            return "";
        switch (paramString) {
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
                return paramString;
        }
    }

    public static String localizeSummary(String paramString, Context paramContext) {
        if (paramString == null || paramContext == null)
            return "";
        try {
            switch (paramString) {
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
                    // A summary with no "and" that matches no case is returned untranslated.
                    if (!paramString.contains("and"))
                        return paramString;
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return paramString;
        }
        // Translate both halves of a combined summary such as "X and Y"
        try {
            // indexOf finds the first "and" anywhere, even inside a word. Skipping index + 3 + 1
            // assumes one space follows "and". Example: "Rain and Windy" gives "Rain" and "Windy".
            // If "and" ends the string, substring throws and the original text is kept.
            int index = paramString.indexOf("and");
            String first = paramString.substring(0, index).trim();
            String second = paramString.substring(index + 3 + 1).trim();
            paramString = localizeCondition(first, paramContext) + " & " + localizeCondition(second, paramContext);
        } catch (Exception exception) {
        }
        return paramString;
    }

    /**
     * Icon keys are matched exactly. Null or unknown keys get the default background.
     * getWidgetBackgroundRes follows the same rule.
     */
    public static int getBackgroundRes(String paramString) {
        if (paramString == null)
            return R.drawable.bg1;
        switch (paramString) {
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
     * "sleet" and "cloudy" have no entry here and get the cloudy icon, the same as unknown keys.
     */
    public static int getMaxIconRes(String paramString) {
        if (paramString == null)
            return R.drawable.ic_cloudy_max;
        switch (paramString) {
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

    public static int getMinIconRes(String paramString) {
        if (paramString == null)
            return R.drawable.ic_cloudy_min;
        switch (paramString) {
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

    public static int getWidgetBackgroundRes(String paramString) {
        if (paramString == null)
            return R.drawable.default_bg_widget;
        switch (paramString) {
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

    public static String formatWindSpeed(Context paramContext, double paramDouble) {
        StringBuilder stringBuilder = new StringBuilder();
        // The unit the settings save as key_wind_speed_unit: 0 = km/h (the default), 1 = mph,
        // any other value = m/s. Mph falls through to the last branch with no conversion. The
        // input is always in mph.
        int speedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", paramContext, 0);
        String windSpeedUnit = (speedUnit == 0) ? WindSpeed.Kmh.toString() : ((speedUnit == 1) ? WindSpeed.Mph.toString() : WindSpeed.Ms.toString());
        if (windSpeedUnit.equals(WindSpeed.Kmh.toString())) {
            stringBuilder.append(String.valueOf(Math.round(milesToKm(paramDouble))));
            stringBuilder.append(" ");
            stringBuilder.append(paramContext.getString(R.string.distance_km));
        } else if (windSpeedUnit.equals(WindSpeed.Ms.toString())) {
            stringBuilder.append(String.valueOf(Math.round(mphToMs(paramDouble))));
            stringBuilder.append(" ");
            stringBuilder.append(paramContext.getString(R.string.distance_ms));
        } else if (windSpeedUnit.equals(WindSpeed.Knot.toString())) {
            stringBuilder.append(String.valueOf(Math.round(mphToKnots(paramDouble))));
            stringBuilder.append(" ");
            stringBuilder.append(paramContext.getString(R.string.distance_knot));
        } else if (windSpeedUnit.equals(WindSpeed.Fts.toString())) {
            stringBuilder.append(String.valueOf(Math.round(mphToFeetPerSecond(paramDouble))));
            stringBuilder.append(" ");
            stringBuilder.append(paramContext.getString(R.string.distance_fts));
        } else {
            stringBuilder.append(String.valueOf(Math.round(paramDouble)));
            stringBuilder.append(" ");
            stringBuilder.append(paramContext.getString(R.string.distance_mi));
        }
        // Values are rounded to whole numbers. Example: 10 mph gives "16 km" via 10 / 0.62137 =
        // 16.09.
        return stringBuilder.toString().trim();
    }

    /**
     * Example: 212 F becomes 100 C.
     */
    public static double fahrenheitToCelsius(double paramDouble) {
        return (paramDouble - 32.0D) / 1.8D;
    }

    /**
     * Example: 1 in becomes 25.4 mm.
     */
    public static double inchesToMm(double paramDouble) {
        return paramDouble / 0.03937D;
    }

    public static boolean isFahrenheit(Context paramContext) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", paramContext));
    }

    /**
     * Any failure, such as a missing service, counts as offline.
     */
    public static boolean isNetworkConnected(Context paramContext) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected())
                return true;
        } catch (Exception exception) {
        }
        return false;
    }

    /**
     * A missing context or key counts as "not snow or sleet".
     */
    public static boolean isNotSnowOrSleet(Context paramContext, String paramString) {
        if (paramContext == null || paramString == null || paramString.isEmpty())
            return true;
        switch (paramString) {
            case "snow":
            case "sleet":
                return false;
            default:
                return true;
        }
    }

    public static double mphToFeetPerSecond(double paramDouble) {
        return paramDouble * 1.46666667D;
    }

    public static double mphToKnots(double paramDouble) {
        return paramDouble * 0.86897624190065D;
    }

    /**
     * Example: 10 mph becomes 10 / 3600 * 1609.344 = 4.47 m/s.
     */
    public static double mphToMs(double paramDouble) {
        return paramDouble / 3600.0D * 1609.344D;
    }

    /**
     * Example: 10 becomes 16.09. mphToKmh uses the same factor.
     */
    public static double milesToKm(double paramDouble) {
        return paramDouble / 0.62137D;
    }

    public static double mphToKmh(double paramDouble) {
        return paramDouble / 0.62137D;
    }

    /**
     * This equals mphToMs, because 1000 / 2236.932 is about 0.44704.
     */
    public static double milesPerHourToMetersPerSecond(double paramDouble) {
        return paramDouble * 1000.0D / 2236.932D;
    }

    /**
     * The key a search is saved and matched under: trimmed, lower case, without diacritics.
     */
    public static String toSearchKey(String paramString) {
        return removeDiacritics(paramString.trim().toLowerCase());
    }

    /**
     * Splitting with NFD first lets the accent-removal regexes strip marks. The separate đ/Đ
     * replacements are needed because NFD does not decompose them. Everything non-ASCII is dropped
     * afterwards. On error the input is returned as far as it was processed.
     */
    public static String removeDiacritics(String paramString) {
        try {
            paramString = Normalizer.normalize(paramString, Normalizer.Form.NFD);
            paramString = paramString.replaceAll("đ", "d");
            paramString = paramString.replaceAll("Đ", "D");
            paramString = paramString.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
            paramString = paramString.replaceAll("[^\\p{ASCII}]", "");
            paramString = paramString.replaceAll("\\p{M}", "");
        } catch (Exception exception) {
        }
        return paramString;
    }

    /**
     * Pads only 0 to 9. Negative values and values of 10 or more are returned as plain digits.
     */
    public static String twoDigits(long paramLong) {
        String str = String.valueOf(paramLong);
        if (paramLong < 10L && paramLong >= 0L) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("0");
            stringBuilder.append(paramLong);
            return stringBuilder.toString();
        }
        return str;
    }

    /**
     * A malformed escape leaves the string as it was. Null passes through.
     */
    public static String urlDecode(String paramString) {
        if (paramString != null)
            try {
                paramString = URLDecoder.decode(paramString, "utf-8");
            } catch (Exception e) {
            }
        return paramString;
    }

    /**
     * Spaces become '+'. Null passes through.
     */
    public static String urlEncode(String paramString) {
        if (paramString != null)
            try {
                paramString = URLEncoder.encode(paramString, "utf-8");
            } catch (Exception e) {
            }
        return paramString;
    }

    /**
     * No broadcast is sent when no widget of this provider is placed. The other update* methods
     * follow the same rule for their own providers.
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

    /**
     * From an Activity the result comes back to onActivityResult with request code 1102. Otherwise
     * the intent starts without a task flag. Any failure is ignored.
     */
    public static void requestOverlayPermission(Context paramContext) {
        if (paramContext == null)
            return;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("package:");
            stringBuilder.append(paramContext.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(stringBuilder.toString()));
            if (paramContext instanceof Activity) {
                ((Activity) paramContext).startActivityForResult(intent, 1102);
                return;
            }
            paramContext.startActivity(intent);
            return;
        } catch (Exception exception) {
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
        PendingIntent pendingIntent = PendingIntent.getBroadcast(paramContext, 0, intent, 134217728);
        Calendar calendar = Calendar.getInstance();
        calendar.set(11, 13);
        calendar.set(12, 30);
        calendar.set(13, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Errors while checking or stopping are ignored.
     */
    public static void stopLockScreen(Context paramContext) {
        try {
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
     * getRunningAppProcesses can return null, and a null list throws here.
     */
    public static boolean isProcessRunning(Context paramContext, String paramString) {
        ActivityManager activityManager = (ActivityManager) paramContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).processName.equals(paramString))
                return true;
        }
        return false;
    }

    /**
     * The input is in hPa. Example: 1013.25 becomes "760.002". The decimal separator follows the
     * default locale.
     */
    public static String formatMmHg(double paramDouble) {
        return String.format("%.3f", new Object[]{Double.valueOf(paramDouble * 0.7500616D)});
    }

    /**
     * Reads assets/cities/<name>.txt with lines joined and no separators. A missing file gives "".
     */
    public static String readCityAsset(Context paramContext, String paramString) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(paramContext.getAssets()
                    .open(String.format("cities/%s.txt", new Object[]{paramString})), "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                String str = bufferedReader.readLine();
                if (str != null) {
                    stringBuilder.append(str);
                    continue;
                }
                break;
            }
            return stringBuilder.toString().trim();
        } catch (IOException iOException) {
            DebugLog.loge(iOException);
        } finally {
            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (IOException iOException) {
                }
        }
        return "";
    }

    /**
     * Only one dialog is kept, so any earlier one is dismissed first. Failures such as a
     * non-Activity context are ignored.
     */
    public static void showProgressDialog(Context paramContext, String paramString) {
        dismissProgressDialog();
        try {
            progressDialog = new ProgressDialog(paramContext);
            progressDialog.setMessage(paramString);
            progressDialog.show();
            return;
        } catch (Exception exception) {
            return;
        }
    }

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

    private static int updateCounter = 0;

    /**
     * The update runs on the first call and then on every sixth call. The counter goes 0, then
     * 1..5, and when it is 5 it wraps back to 0 on the next call. The counter is static and
     * unsynchronized, and it resets when the process restarts.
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

    /**
     * Example: 85 becomes "0.850". Output uses the default locale's decimal separator.
     */
    public static String toFractionString(double paramDouble) {
        return String.format("%.3f", new Object[]{Double.valueOf(paramDouble * 0.01D)});
    }

    /**
     * Returns null for malformed JSON. An empty or null string also ends as null or a thrown error
     * that is caught.
     */
    public static WeatherEntity parseWeather(String paramString) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(paramString, JsonObject.class);
            return gson.fromJson(jsonObject, (new TypeToken<WeatherEntity>() {
            }).getType());
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static void loadImageResource(Context paramContext, int paramInt, ImageView paramImageView) {
        if (paramContext == null)
            return;
        try {
            DrawableTypeRequest<Integer> request = Glide.with(paramContext).load(Integer.valueOf(paramInt));
            request.centerCrop();
            request.placeholder(paramInt);
            request.error(paramInt);
            request.into(paramImageView);
            return;
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return;
        }
    }

    /**
     * The input is in hPa. Example: 1013.25 becomes about "1.000".
     */
    public static String formatAtmosphere(double paramDouble) {
        return String.format("%.3f", new Object[]{Double.valueOf(paramDouble * 9.87E-4D)});
    }

    /**
     * An unknown zone id falls back to the device default zone. The pattern uses Joda syntax, and
     * an invalid pattern throws to the caller.
     */
    public static String formatDateInZone(long paramLong, String paramString1, String paramString2) {
        DateTime dateTime = new DateTime(paramLong);
        try {
            DateTimeZone dateTimeZone = DateTimeZone.forID(paramString1);
            dateTime = dateTime.withZone(dateTimeZone);
        } catch (Exception exception) {
            TimeZone timeZone = TimeZone.getDefault();
            DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(timeZone);
            paramString1 = dateTimeZone.toString();
            DateTimeZone dateTimeZone1 = DateTimeZone.forID(paramString1);
            dateTime = dateTime.withZone(dateTimeZone1);
        }
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(paramString2);
        return dateTime.toString(dateTimeFormatter);
    }

    /**
     * The time is in milliseconds and formatted in the device default zone and locale.
     */
    public static String formatDate(long paramLong, String paramString) {
        return (new SimpleDateFormat(paramString)).format(Long.valueOf(paramLong));
    }

    /**
     * Example: (1.5, 2.5) becomes "1.5,2.5". Null parts appear as "null".
     */
    public static String joinPair(Object paramObject1, Object paramObject2) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(paramObject1);
            stringBuilder.append(",");
            stringBuilder.append(paramObject2);
            return stringBuilder.toString().trim();
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return "";
        }
    }

    /**
     * Km/h reaches the label after the switch via break. Other enums in this file use the same
     * layout.
     */
    public static String getWindSpeedUnit(Context paramContext, WindSpeed paramWindSpeed) {
        switch (paramWindSpeed) {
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

    public static String getPrecipitationUnit(Context paramContext, Precipitation paramPrecipitation) {
        switch (paramPrecipitation) {
            default:
                return "";
            case mm:
                return paramContext.getString(R.string.unit_mm);
            case in:
                break;
        }
        return paramContext.getString(R.string.unit_in);
    }

    public static String getPressureUnit(Context paramContext, Pressure paramPressure) {
        switch (paramPressure) {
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
     * paramString must be "lat,lng". A missing part or a non-numeric part throws before the try
     * block, so those errors reach the caller. Coordinates are compared with exact double
     * equality, so any rounding difference means no match.
     */
    public static Address findAddress(Context paramContext, String paramString) {
        String[] arrayOfString = paramString.split("\\,");
        double d1 = Double.parseDouble(arrayOfString[0]);
        double d2 = Double.parseDouble(arrayOfString[1]);
        try {
            PreferenceHelper preferenceHelper = new PreferenceHelper();
            if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", paramContext)) {
                Address address = getCurrentAddress(paramContext);
                // When there is no saved current address, a blank one stands in. Its geometry is
                // null, so it matches nothing and the saved addresses are searched.
                if (address == null || address.getGeometry() == null) {
                    address = new Address();
                    address.isCurrentAddress = true;
                }
                // The current-location address wins over a saved address with the same
                // coordinates.
                if (address.getGeometry() != null && address.getGeometry().getLocation().getLat() == d1
                        && address.getGeometry().getLocation().getLng() == d2)
                    return address;
            }
            List<Address> list = Preference.getAddressList(paramContext);
            for (int i = 0; i < list.size(); i++) {
                // Entries with missing geometry are skipped rather than aborting the search.
                try {
                    if (((Address) list.get(i)).getGeometry().getLocation().getLat() == d1
                            && ((Address) list.get(i)).getGeometry().getLocation().getLng() == d2)
                        return (Address) list.get(i);
                } catch (Exception exception) {
                }
            }
            return null;
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return null;
        }
    }

    public static Address getCurrentAddress(Context paramContext) {
        try {
            return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", (new TypeToken<Address>() {
            }).getType(), paramContext);
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return null;
        }
    }

    /**
     * The time is in seconds here, unlike formatDate, so it is multiplied by 1000. An unknown zone
     * id makes TimeZone fall back to GMT.
     */
    public static String getDayName(long paramLong, String paramString, Context paramContext) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(paramString));
        calendar.setTimeInMillis(paramLong * 1000L);
        // Day-of-week values run from 1 (Sunday) to 7 (Saturday).
        switch (calendar.get(7)) {
            case 7:
                return paramContext.getString(R.string.day_saturday);
            case 6:
                return paramContext.getString(R.string.day_friday);
            case 5:
                return paramContext.getString(R.string.day_thursday);
            case 4:
                return paramContext.getString(R.string.day_wednesday);
            case 3:
                return paramContext.getString(R.string.day_tuesday);
            case 2:
                return paramContext.getString(R.string.day_monday);
            case 1:
                return paramContext.getString(R.string.day_sunday);
            default:
                return "";
        }
    }

    public static String getLocalizedCompassDirection(double paramDouble, Context paramContext) {
        double d = paramDouble + 11.25D;
        String[] arrayOfString = new String[16];
        arrayOfString[0] = paramContext.getString(R.string.direction_north);
        arrayOfString[1] = paramContext.getString(R.string.direction_north_north_east);
        arrayOfString[2] = paramContext.getString(R.string.direction_north_east);
        arrayOfString[3] = paramContext.getString(R.string.direction_east_north_east);
        arrayOfString[4] = paramContext.getString(R.string.direction_east);
        arrayOfString[5] = paramContext.getString(R.string.direction_east_south_east);
        arrayOfString[6] = paramContext.getString(R.string.direction_south_east);
        arrayOfString[7] = paramContext.getString(R.string.direction_south_south_east);
        arrayOfString[8] = paramContext.getString(R.string.direction_south);
        arrayOfString[9] = paramContext.getString(R.string.direction_south_south_west);
        arrayOfString[10] = paramContext.getString(R.string.direction_south_west);
        arrayOfString[11] = paramContext.getString(R.string.direction_west_south_west);
        arrayOfString[12] = paramContext.getString(R.string.direction_west);
        arrayOfString[13] = paramContext.getString(R.string.direction_west_north_west);
        arrayOfString[14] = paramContext.getString(R.string.direction_north_west);
        arrayOfString[15] = paramContext.getString(R.string.direction_north_norh_west);
        // Adding 11.25 (half of a 22.5-degree sector) centres each sector on its direction.
        // Example: 350 becomes 361.25, which divided by 22.5 gives 16, and 16 % 16 = 0, so the
        // result is north. A negative bearing below -11.25 gives a negative index and throws.
        int i = (int) (d / 22.5D) % 16;
        return arrayOfString[i];
    }

    public static void doNothing(Context paramContext) {
    }

    public static String getCompassDirection(double paramDouble, Context paramContext) {
        double d = paramDouble + 11.25D;
        String[] arrayOfString = new String[16];
        arrayOfString[0] = "N";
        arrayOfString[1] = "NNE";
        arrayOfString[2] = "NE";
        arrayOfString[3] = "ENE";
        arrayOfString[4] = "E";
        arrayOfString[5] = "ESE";
        arrayOfString[6] = "SE";
        arrayOfString[7] = "SSE";
        arrayOfString[8] = "S";
        arrayOfString[9] = "SSW";
        arrayOfString[10] = "SW";
        arrayOfString[11] = "WSW";
        arrayOfString[12] = "W";
        arrayOfString[13] = "WNW";
        arrayOfString[14] = "NW";
        arrayOfString[15] = "NNW";
        // Same sector maths as the localized version. Example: 100 becomes 111.25, divided by 22.5
        // gives 4, so "E".
        int i = (int) (d / 22.5D) % 16;
        return arrayOfString[i];
    }

    /**
     * Before API 23 the overlay permission is granted at install, so this returns true.
     */
    @TargetApi(23)
    public static boolean canDrawOverlays(Context paramContext) {
        return (paramContext == null) ? false : ((Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(paramContext)));
    }

    /**
     * Matches on the full class name of every running service the system reports.
     */
    public static boolean isServiceRunning(Context paramContext, Class<?> paramClass) {
        ActivityManager activityManager = (ActivityManager) paramContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (paramClass.getName().equals(runningServiceInfo.service.getClassName())) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(runningServiceInfo.service.getClassName());
                stringBuilder.append(" is running");
                DebugLog.loge(stringBuilder.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * The reference is cleared even when the dialog was not showing, so the next show starts
     * fresh.
     */
    public static void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Returns null on any I/O or encoding error instead of throwing. The buffer size is only an
     * initial capacity hint.
     */
    private static byte[] gzipCompress(String paramString) {
        byte[] arrayOfByte;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(paramString.length());
            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gZIPOutputStream.write(paramString.getBytes("UTF-8"));
            gZIPOutputStream.close();
            arrayOfByte = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return arrayOfByte;
        } catch (Exception exception) {
            arrayOfByte = null;
        }
        return arrayOfByte;
    }

    /**
     * Returns "" for null or empty input and on any read error. Data without a gzip header is
     * returned as a platform-charset string, so plain text passes through unchanged.
     */
    private static String gzipDecompress(byte[] paramArrayOfByte) {
        String str = "";
        if (paramArrayOfByte == null || paramArrayOfByte.length == 0)
            return str;
        try {
            if (isGzipData(paramArrayOfByte)) {
                GZIPInputStream gZIPInputStream = new GZIPInputStream(new ByteArrayInputStream(paramArrayOfByte));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gZIPInputStream, "UTF-8"));
                StringBuffer stringBuffer = new StringBuffer();
                while (true) {
                    // readLine drops line terminators, so decompressed multi-line text comes back
                    // joined with no separators.
                    String str1 = bufferedReader.readLine();
                    if (str1 != null) {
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
            return str;
        }
    }

    /**
     * Each char is drawn uniformly from the 62 listed characters, so nextInt(62) must match that
     * string's length.
     */
    private static String randomAlphanumeric(int paramInt) {
        SecureRandom secureRandom = new SecureRandom();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < paramInt; i++) {
            stringBuffer.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(secureRandom.nextInt(62)));
        }
        return stringBuffer.toString();
    }

    /**
     * Checks the two gzip magic header bytes. The caller has already rejected empty arrays, but a
     * one-byte array throws here and gzipDecompress turns that into "".
     */
    private static boolean isGzipData(byte[] paramArrayOfByte) {
        return (paramArrayOfByte[0] == 31 && paramArrayOfByte[1] == -117);
    }

    /**
     * Builds 5 random + first 10 Base64 chars + 5 random + rest of Base64 + 5 random, then
     * URL-encodes the result. decodeCompressed depends on these exact offsets, so change both
     * together. A payload of Base64 length N gives N + 15 chars before URL encoding.
     */
    public static String compressAndEncode(String paramString) {
        String str1 = Base64.encodeToString(gzipCompress(paramString), 0);
        // If compression failed, gzipCompress returns null and the encoding step throws. A Base64
        // string shorter than 10 chars makes this substring throw.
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
        // The Base64 flag 0 wraps lines with '\n'. The breaks are dropped only after the random
        // chars are inserted, so the offset 10 still lands inside the first line.
        paramString = stringBuilder.toString().replace("\n", "");
        str1 = urlEncode(paramString);
        return str1;
    }

    /**
     * Reverses compressAndEncode. It drops the 5 leading and 5 trailing padding chars, then
     * removes the 5 chars inserted after the first 10 Base64 chars. The input is expected
     * URL-decoded already, since only the gzip output is URL-decoded here. Any input too short for
     * these cuts, or any bad Base64, gives null.
     */
    public static String decodeCompressed(String paramString) {
        if (paramString == null || paramString.isEmpty())
            return null;
        try {
            // Strip the outer padding first, so the offsets 10 and 15 below count from the start
            // of the real Base64 payload.
            paramString = paramString.substring(0, paramString.length() - 5).substring(5);
            String str = paramString.substring(0, 10);
            String str1 = paramString.substring(15);
            paramString = str + str1;
            byte[] arrayOfByte = Base64.decode(paramString, 0);
            return urlDecode(gzipDecompress(arrayOfByte));
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Reports only the "gps" provider setting, not whether a fix exists.
     */
    public static boolean isGpsEnabled(Context paramContext) {
        return ((LocationManager) paramContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled("gps");
    }

    public static MaterialDialog buildOkDialog(Context paramContext) {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(paramContext);
            builder.canceledOnTouchOutside(true);
            builder.positiveText(paramContext.getString(R.string.lbl_ok));
            return builder.build();
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return null;
        }
    }

    /**
     * Saves whether the main screen shows a detail page (day list, hourly) over its pager.
     */
    public static void setInDetailScreen(Context paramContext, boolean paramBoolean) {
        if (paramContext == null)
            return;
        new PreferenceHelper().saveBooleanSPR("KEY_IN_DETAIL_SCREEN", paramBoolean, paramContext);
    }

    /**
     * Shows a plain colour in place of the weather picture (automatic background switched off).
     */
    public static void applyBackgroundColor(Context paramContext, int paramColorRes, ImageView paramImageView) {
        if (paramContext == null || paramImageView == null)
            return;
        paramImageView.setImageDrawable(null);
        paramImageView.setBackgroundColor(ContextCompat.getColor(paramContext, paramColorRes));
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

    /**
     * Does nothing when no view has focus.
     */
    public static void toggleKeyboard(Activity paramActivity, boolean paramBoolean) {
        InputMethodManager inputMethodManager = (InputMethodManager) paramActivity.getSystemService(
                "input_method");
        if (paramActivity.getCurrentFocus() != null) {
            if (paramBoolean) {
                inputMethodManager.toggleSoftInput(2, 1);
            } else {
                inputMethodManager.hideSoftInputFromWindow(paramActivity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Rain is the fallback label. A null context with a null or empty key still throws here.
     */
    public static String getPrecipitationLabel(Context paramContext, String paramString) {
        if (paramContext == null || paramString == null || paramString.isEmpty())
            return paramContext.getString(R.string.txt_rain);
        switch (paramString) {
            case "snow":
                return paramContext.getString(R.string.txt_snow);
            case "sleet":
                return paramContext.getString(R.string.txt_sleet);
        }
        return paramContext.getString(R.string.txt_rain);
    }
}
