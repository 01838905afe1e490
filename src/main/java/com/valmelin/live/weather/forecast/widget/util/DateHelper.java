/*
 * Formats instants as strings for display, each method catching every exception and returning ""
 * instead. Most methods take a zone as a fixed UTC offset in milliseconds, which Joda turns into a
 * zone; for example, 25200000 becomes +07:00. The localized variants use the first configured
 * locale from the resources. formatUserDate applies the user's DATE_FORMAT preference or the
 * system date format.
 */
package com.valmelin.live.weather.forecast.widget.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateHelper {

  /**
   * An invalid pattern, or an offset outside Joda's allowed range, lands in the catch and yields
   * "".
   */
  public static String formatDateInZone(long timeInMillis, int timeZone, String pattern) {
    try {
      DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
      DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZone);
      return formatter.print(new DateTime(timeInMillis, dateTimeZone));
    } catch (Exception e) {
      DebugLog.loge(e);
    }
    return "";
  }

  public static String formatCurrentDateInZone(int timeZoneOffset, String pattern) {
    try {
      DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
      DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZoneOffset);
      return formatter.print(new DateTime(System.currentTimeMillis(), dateTimeZone));
    } catch (Exception e) {
      DebugLog.loge(e);
    }
    return "";
  }

  /**
   * The weekday comes from Joda's "EEE" in the default locale. It is prefixed with ", " unless the
   * user-format date already starts with it. If formatting the weekday fails, it is "", every
   * string starts with "", and so no prefix is added.
   */
  public static String formatDateWithWeekday(Context context, int timezone) {
    StringBuilder builder = new StringBuilder();
    String weekday = formatDateInZone(System.currentTimeMillis(), timezone, "EEE");
    String date = formatUserDate(context, System.currentTimeMillis(), timezone);
    if (!date.startsWith(weekday)) {
      builder.append(weekday).append(", ");
    }
    return builder.append(date).toString().trim();
  }

  public static String formatLongDateLocalized(long timeInMillis, int timeZone, Context context) {
    try {
      Locale locale;
      // getLocales is available only from API 24 (N); older releases fall back to the single
      // deprecated locale field.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        locale = context.getResources().getConfiguration().getLocales().get(0);
      } else {
        locale = context.getResources().getConfiguration().locale;
      }
      // longDate is Joda's localized long date style, with no time part.
      DateTimeFormatter formatter = DateTimeFormat.longDate().withLocale(locale);
      DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZone);
      DateTime dateTime = new DateTime(timeInMillis, dateTimeZone);
      return formatter.print(dateTime);
    } catch (Exception e) {
      DebugLog.loge(e);
    }
    return "";
  }

  public static String formatDateLocalized(long timeInMillis, int timeZone, String pattern,
      Context context) {
    try {
      Locale locale;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        locale = context.getResources().getConfiguration().getLocales().get(0);
      } else {
        locale = context.getResources().getConfiguration().locale;
      }
      DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern).withLocale(locale);
      DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZone);
      DateTime dateTime = new DateTime(timeInMillis, dateTimeZone);
      return formatter.print(dateTime);
    } catch (Exception e) {
      DebugLog.loge(e);
    }
    return "";
  }

  /**
   * Style "M-" means a medium date with no time. No zone is set, so the device's default zone
   * applies.
   */
  public static String formatShortDateLocalized(Context context) {
    try {
      Locale locale;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        locale = context.getResources().getConfiguration().getLocales().get(0);
      } else {
        locale = context.getResources().getConfiguration().locale;
      }
      // This is simply the current time in milliseconds.
      long millis = Calendar.getInstance().getTime().getTime();
      DateTimeFormatter formatter = DateTimeFormat.forStyle("M-").withLocale(locale);
      return formatter.print(millis);
    } catch (Exception e) {
      DebugLog.loge(e);
    }
    return "";
  }

  /**
   * Takes the current time in the device's default zone, since no zone is set on the formatter.
   */
  public static String formatCurrentDateWithPattern(Context context, String pattern) {
    try {
      Locale locale;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        locale = context.getResources().getConfiguration().getLocales().get(0);
      } else {
        locale = context.getResources().getConfiguration().locale;
      }
      long millis = Calendar.getInstance().getTime().getTime();
      DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern).withLocale(locale);
      return formatter.print(millis);
    } catch (Exception e) {
      DebugLog.loge(e);
    }
    return "";
  }

  /**
   * An empty DATE_FORMAT or "SYSTEM_DATE_FORMAT" selects the system's "date_format" setting, read
   * as a java.text pattern, or else the context's medium date format. Any other stored value is
   * used as a Joda pattern in the given offset zone.
   */
  public static String formatUserDate(Context context, long timeInMillis, int timeZone) {
    try {
      DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZone);
      BaseDateTime dateTime = new DateTime(timeInMillis, dateTimeZone);
      String userFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
      if (userFormat.isEmpty() || userFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
        String envSystem = Settings.System.getString(context.getContentResolver(), "date_format");
        java.text.DateFormat dateFormat;
        if (!TextUtils.isEmpty(envSystem)) {
          dateFormat = new SimpleDateFormat(envSystem);
        } else {
          dateFormat = DateFormat.getMediumDateFormat(context.getApplicationContext());
        }

        // Only the instant's millis reach the java.text formatter, which uses the device's default
        // zone. The offset therefore affects only the Joda branch.
        return dateFormat.format(dateTime.getMillis()).trim();
      } else {
        DateTimeFormatter formatter = DateTimeFormat.forPattern(userFormat);
        return formatter.print(dateTime);
      }
    } catch (Exception e) {
      DebugLog.loge(e);
    }
    return "";
  }
}
