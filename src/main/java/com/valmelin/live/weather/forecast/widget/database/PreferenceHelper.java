/*
 * Wraps many SharedPreferences values, most groups in their own private file guarded by a lock on
 * one of the sync* strings. Most getters follow one migration pattern. They read from the new
 * file, and if the value is missing (null, a sentinel number, or no "_value" marker) they fall
 * back to an older store: the default shared preferences, a file named after the key, or
 * com.utility.SharedPreference. They then write the result into the new file so later reads find
 * it there. The save methods these getters call commit inside the same lock, which Java lets the
 * getter re-enter.
 */
package com.valmelin.live.weather.forecast.widget.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;

public class PreferenceHelper {
	private static String TAG = "PreferenceHelper";
	/**
	 * Per-instance cache of the WEATHER_BOOLEAN_SPR file, filled from whichever context first
	 * reaches one of the three boolean methods.
	 */
	SharedPreferences preferencesBooleanSPR = null;
	private static final String PREFERENCE_NAME = "preference";
	/**
	 * Except for syncSaveBooleanSPR, which is only a lock, each sync* string is both the monitor
	 * its methods synchronize on and the name of the private file those methods read and write.
	 */
	public static String syncWeatherData = "syncWeatherData";
	public static String syncKeyMapWeatherData = "syncKeyMapWeatherData";
	public static String syncHourlyWeatherData = "syncHourlyWeatherData";
	public static String syncKeyMapLastUpdateWeatherData = "syncKeyMapLastUpdateWeatherData";
	public static String syncKeyWeatherDataCurAllChange = "syncKeyWeatherDataCurAllChange";
	public static String syncWidgetIDUpdateDate = "syncWidgetIDUpdateDate";
	public static String syncSaveStringSPR = "syncSaveStringSPR";
	public static String syncSaveBooleanSPR = "syncSaveBooleanSPR";
	public static String syncSaveIntSPR = "syncSaveIntSPR";
	public static String syncSaveObjectSPR = "syncSaveObjectSPR";
	public static String syncSetRadarType = "syncSetRadarType";
	public static String syncSaveApiKeyFindLocation = "syncSaveApiKeyFindLocation";

	private static final String OPA_SHOW_TIME = "OPA_SHOW_TIME";
	private static final String GIFT_SHOW_TIME = "GIFT_SHOW_TIME";
	public static final String WEATHER_DATA_IS_NEED_UPDATE = "WEATHER_DATA_IS_NEED_UPDATE";
	private static final String WEATHER_DATA_KEY_MAP = "WEATHER_DATA_KEY_MAP";
	private static final String WEATHER_DATA_KEY_MAP_LAST_UPDATE = "WEATHER_DATA_KEY_MAP_LAST_UPDATE";
	private static final String WEATHER_DATA_IS_FIRST_TIME = "WEATHER_DATA_IS_FIRST_TIME";
	private static final String WEATHER_DATA_IS_FIRST_TIME_UPDATED = "WEATHER_DATA_IS_FIRST_TIME_UPDATED";
	private static final String WIDGET_APP_IDS = "com.valmelin.live.weather.forecast.widget.WIDGET_APP_IDS";
	private static final String WEATHER_BOOLEAN_SPR_KEY_UPDATE = "WEATHER_BOOLEAN_SPR_KEY_UPDATE";
	private static final String WEATHER_BOOLEAN_SPR = "WEATHER_BOOLEAN_SPR";
	private static final String RADAR_TYPE = "RADAR_TYPE";
	private static Context context;

	private static SharedPreferences getPreference() {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * When the new file has no API_KEY, copies the value from the default shared preferences, or
	 * "" if that also lacks it. Later calls therefore find the key in the new file.
	 */
	public static String getApiKeyFindLocation(Context context) {
		synchronized (syncSaveApiKeyFindLocation) {
			SharedPreferences preferences = context.getSharedPreferences(syncSaveApiKeyFindLocation, Context.MODE_PRIVATE);
			String key = preferences.getString("API_KEY", null);
			if (key == null) {
				SharedPreferences preferenceOld = PreferenceManager.getDefaultSharedPreferences(context);
				key = preferenceOld.getString("API_KEY", "");
				saveApiKeyFindLocation(context,key);
			}
			return key;
		}
	}
	public static void saveApiKeyFindLocation(Context context, String key) {
		synchronized (syncSaveApiKeyFindLocation) {
			SharedPreferences preferences = context
					.getSharedPreferences(syncSaveApiKeyFindLocation, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("API_KEY", key);
			editor.commit();
		}
	}
	/**
	 * Shares RADAR_TYPE in the same file with getRadarHomeScreenType. When it is missing and the
	 * default store has no value, whichever of the two runs first writes its own default ("WIND"
	 * here, "TEMPERATURE" there), and both then return that stored value.
	 */
	public static String getRadarType(Context context) {
		synchronized (syncSetRadarType) {
			SharedPreferences preferences = context.getSharedPreferences(syncSetRadarType, Context.MODE_PRIVATE);
			String key = preferences.getString(RADAR_TYPE, null);
			if (key == null) {
				SharedPreferences preferenceOld = PreferenceManager.getDefaultSharedPreferences(context);
				key = preferenceOld.getString(RADAR_TYPE, "WIND");
				PreferenceHelper.setRadarType(context,key);
			}
			return key;
		}
	}
	/**
	 * Same lookup as getRadarType but with "TEMPERATURE" as the fallback. Once either method has
	 * stored a value, this default no longer applies.
	 */
	public static String getRadarHomeScreenType(Context context) {
		synchronized (syncSetRadarType) {
			SharedPreferences preferences = context.getSharedPreferences(syncSetRadarType, Context.MODE_PRIVATE);
			String key = preferences.getString(RADAR_TYPE, null);
			if (key == null) {
				SharedPreferences preferenceOld = PreferenceManager.getDefaultSharedPreferences(context);
				key = preferenceOld.getString(RADAR_TYPE, "TEMPERATURE");
				PreferenceHelper.setRadarType(context,key);
			}

			return key;
		}
	}
	public static void setRadarType(Context context, String key) {
		synchronized (syncSetRadarType) {

			SharedPreferences preferences = context
					.getSharedPreferences(syncSetRadarType, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(RADAR_TYPE, key);
			editor.commit();
		}
	}
	/**
	 * Deserializes the JSON stored under key into type. A value found only in the default store is
	 * copied over when non-empty. An empty fallback is not stored, so the default store is checked
	 * again next time, and Gson turns "" into null. Malformed JSON also yields null, while other
	 * exceptions propagate.
	 */
	public static Object getObjectSPR(String key, Type type,
			Context context) {
		synchronized (syncSaveObjectSPR) {
			try {
				SharedPreferences preferences = context.getSharedPreferences(syncSaveObjectSPR, Context.MODE_PRIVATE);
				String jsonItem = preferences.getString(key, null);
				if (jsonItem == null) {
					SharedPreferences preferenceOld = PreferenceManager.getDefaultSharedPreferences(context);
					jsonItem = preferenceOld.getString(key, "");
					if (!jsonItem.equalsIgnoreCase("")) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString(key, jsonItem);
						editor.commit();
					}
				}

				Gson gson = new Gson();
				return gson.fromJson(jsonItem, type);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Ignores a null object or context. Any failure during serialization or writing is printed and
	 * swallowed, so callers get no signal that nothing was saved.
	 */
	public static void saveObjectSPR(Object obj, String key,
			Context context) {
		try {
			synchronized (syncSaveObjectSPR) {
				if (obj == null) {
					return;
				}
				if (context == null) {
					return;
				}
				SharedPreferences preferences = context
						.getSharedPreferences(syncSaveObjectSPR, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				Gson gson = new Gson();
				String jsonObj = gson.toJson(obj);
				if (jsonObj == null) {
					return;
				}
				editor.putString(key, jsonObj);
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void saveIntSPR(String key, int item,
			Context context) {
		synchronized (syncSaveIntSPR) {
			SharedPreferences preferences = context
					.getSharedPreferences(syncSaveIntSPR, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(key, item);
			editor.commit();
		}
	}

	/**
	 * -10001 stands for "absent in the new file". A miss copies the default-store value, or 0 if
	 * it is absent there, into the new file. A stored -10001 reads the same as a miss: with the
	 * key absent from the default store, the call returns 0 and overwrites it with 0.
	 */
	public static int getIntSPR(String key, Context context) {
		synchronized (syncSaveIntSPR) {
			SharedPreferences preferences = context.getSharedPreferences(syncSaveIntSPR, Context.MODE_PRIVATE);
			int item = preferences.getInt(key, -10001);
			if (item == -10001) {
				SharedPreferences preferenceOld = PreferenceManager.getDefaultSharedPreferences(context);
				item = preferenceOld.getInt(key, 0);
				saveIntSPR(key,item,context);
			}
			return item;
		}
	}
	/**
	 * Same as the two-argument version, except valueDefault replaces 0 when the key is in neither
	 * store. That default is then persisted, so a later call with a different valueDefault still
	 * gets the first one.
	 */
	public static int getIntSPR(String key, Context context,int valueDefault) {
		synchronized (syncSaveIntSPR) {
			SharedPreferences preferences = context.getSharedPreferences(
					syncSaveIntSPR, Context.MODE_PRIVATE);
			int item = preferences.getInt(key, -10001);
			if (item == -10001) {
				SharedPreferences preferenceOld = PreferenceManager
						.getDefaultSharedPreferences(context);
				item = preferenceOld.getInt(key, valueDefault);
				saveIntSPR(key,item,context);
			}
			return item;
		}
	}
	/**
	 * An instance method because it uses the cached preferencesBooleanSPR. A null context returns
	 * false without touching any store. Without the marker, it reads the old value from a file
	 * named after the key itself, and saveBooleanSPR stores it with the marker, so that file is
	 * consulted once per key.
	 */
	public boolean getBooleanSPR(String key, Context context) {
		synchronized (syncSaveBooleanSPR) {
			if (context == null)
				return false;
			if(preferencesBooleanSPR == null)
				preferencesBooleanSPR = context
				.getSharedPreferences(WEATHER_BOOLEAN_SPR, Context.MODE_PRIVATE);
			// "<key>_value" marks that the key has already been moved into this store
			boolean haveConfig = preferencesBooleanSPR.getBoolean(key+"_value", false);
			if (haveConfig) {
				return preferencesBooleanSPR
						.getBoolean(key, false);
			}
			SharedPreferences preferenceOld = context.getSharedPreferences(key,Context.MODE_PRIVATE);
			boolean value = preferenceOld.getBoolean(key, false);
			saveBooleanSPR(key,value,context);
			return value;
		}
	}
	
	/**
	 * Same migration, with valueDefault used when either file lacks the key. A null context
	 * returns valueDefault.
	 */
	public boolean getBooleanSPR(String key, Context context,boolean valueDefault) {
		synchronized (syncSaveBooleanSPR) {
			if (context == null)
				return valueDefault;
			if(preferencesBooleanSPR == null)
				preferencesBooleanSPR = context
				.getSharedPreferences(WEATHER_BOOLEAN_SPR, Context.MODE_PRIVATE);
			boolean haveConfig = preferencesBooleanSPR.getBoolean(key+"_value", false);
			if (haveConfig) {
				return preferencesBooleanSPR
						.getBoolean(key, valueDefault);
			}
			SharedPreferences preferenceOld = context.getSharedPreferences(
					key, Context.MODE_PRIVATE);
			boolean value = preferenceOld.getBoolean(key, valueDefault);
			saveBooleanSPR(key,value,context);
			return value;
		}
	}

	/**
	 * Writes the value and its "_value" marker in one commit, so a stored false is told apart from
	 * a missing key and is not re-read from the old file.
	 */
	public void saveBooleanSPR(String key, boolean value,
			Context context) {
		synchronized (syncSaveBooleanSPR) {
			if (context == null)
				return;
			if(preferencesBooleanSPR == null)
				preferencesBooleanSPR = context
				.getSharedPreferences(WEATHER_BOOLEAN_SPR, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferencesBooleanSPR
					.edit();
			editor.putBoolean(key, value);
			editor.putBoolean(key+"_value", true);
			editor.commit();
		}
	}
	/**
	 * If neither store has the key, the literal "fail" is returned and also saved to the new file.
	 * Later calls then return "fail" without checking the default store.
	 */
	public static String getStringKey(String key, Context context) {
		synchronized (syncSaveStringSPR) {
			SharedPreferences preferences = context.getSharedPreferences(syncSaveStringSPR, Context.MODE_PRIVATE);
			String item = preferences.getString(key, null);
			if (item == null) {
				SharedPreferences preferenceOld = PreferenceManager.getDefaultSharedPreferences(context);
				item = preferenceOld.getString(key, "fail");
				saveStringSPR(key,item,context);
			}
			return item;
		}

	}

	public static void saveStringSPR(String key, String item,
			Context context) {
		synchronized (syncSaveStringSPR) {
			if (context == null) {
				return;
			}
			SharedPreferences preferences = context
					.getSharedPreferences(syncSaveStringSPR, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, item);
			editor.commit();
		}
	}

	/**
	 * The old value comes from SharedPreference under the same WIDGET_APP_IDS key, with "" as the
	 * default. That result is stored, so even an empty string ends the fallback.
	 */
	public static String getWidgetIDUpdateDate(Context context) {
		synchronized (syncWidgetIDUpdateDate) {
			SharedPreferences preferences = context
					.getSharedPreferences(syncWidgetIDUpdateDate, Context.MODE_PRIVATE);
			String item = preferences.getString(WIDGET_APP_IDS, null);
			if (item == null) {
				item = SharedPreference.getString(context, WIDGET_APP_IDS, "");
				saveWidgetIDUpdateDate(context,item);
			}
			return item;
		}
	}

	public static void saveWidgetIDUpdateDate(Context context,
			String item) {
		synchronized (syncWidgetIDUpdateDate) {
			if (context == null) {
				return;
			}
			SharedPreferences preferences = context
					.getSharedPreferences(syncWidgetIDUpdateDate, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(WIDGET_APP_IDS, item);
			editor.commit();
		}
	}
	/**
	 * Uses a separate file named after the package and takes no lock. The key is converted with
	 * String.valueOf, so Integer 5 and "5" address the same entry. A read error, such as a non-int
	 * value making getInt throw ClassCastException, is logged and defaultValue is returned.
	 */
	public static Integer getInt(Context context, Object key,
			Integer defaultValue) {
		if (context == null)
			return defaultValue;
		SharedPreferences settings = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		try {
			return settings.getInt(String.valueOf(key), defaultValue);
		} catch (Exception e) {
			DebugLog.loge(e);
		}
		return defaultValue;
	}
	/**
	 * Writes with apply, so the change is visible in memory at once but reaches disk
	 * asynchronously, unlike the commit calls elsewhere. A null value fails on unboxing inside the
	 * try and is only logged.
	 */
	public static void setInt(Context context, Object key,
			Integer value) {
		if (context == null)
			return;
		try {
			SharedPreferences settings = context.getSharedPreferences(
					context.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(String.valueOf(key), value);
			editor.apply();
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}
	public static void saveHourlyWeatherData(String key, String json,
			Context context) {
		synchronized (syncHourlyWeatherData) {
			if (context == null) {
				return;
			}
			SharedPreferences preferences = context
					.getSharedPreferences(syncHourlyWeatherData, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, json);
			editor.commit();
		}
	}

	/**
	 * Removes every key in the hourly file, not a single entry, in one commit.
	 */
	public static void clearHourlyWeatherData(Context context) {
		synchronized (syncHourlyWeatherData) {
			if (context == null) {
				return;
			}
			SharedPreferences preferences = context
					.getSharedPreferences(syncHourlyWeatherData, Context.MODE_PRIVATE);
			preferences.edit().clear().commit();
		}
	}

	/**
	 * Has no fallback to an older store, so it returns null for a key never saved or one removed
	 * by clearHourlyWeatherData.
	 */
	public static String getHourlyWeatherData(String key, Context context) {
		synchronized (syncHourlyWeatherData) {
			SharedPreferences preferences = context
					.getSharedPreferences(syncHourlyWeatherData, Context.MODE_PRIVATE);
			return preferences.getString(key, null);
		}
	}

	public static void saveKeyWeatherDataCurAllChange(Context context,
			int item) {
		synchronized (syncKeyWeatherDataCurAllChange) {
			if (context == null) {
				return;
			}
			SharedPreferences preferences = context
					.getSharedPreferences(syncKeyWeatherDataCurAllChange, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(WEATHER_DATA_IS_NEED_UPDATE, item);
			editor.commit();
		}
	}

	/**
	 * On a miss, the SharedPreference value (default 0) is saved. This is the same entry that
	 * Preference.saveDataBase sets after each address change.
	 */
	public static int getKeyWeatherDataCurAllChange(Context context) {
		synchronized (syncKeyWeatherDataCurAllChange) {

			SharedPreferences preferences = context
					.getSharedPreferences(syncKeyWeatherDataCurAllChange, Context.MODE_PRIVATE);
			// 9014 marks a value not yet moved from the old store
			int item = preferences.getInt(WEATHER_DATA_IS_NEED_UPDATE, 9014);
			if (item == 9014){
				item = SharedPreference.getInt(context,WEATHER_DATA_IS_NEED_UPDATE,0);
				saveKeyWeatherDataCurAllChange(context,item);
			}
			return item;
		}
	}

	public static void saveKeyMapWeatherData(Context context, String item) {
		synchronized (syncKeyMapWeatherData) {
			if (context == null) {
				return;
			}
			SharedPreferences preferences = context
					.getSharedPreferences(syncKeyMapWeatherData, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(WEATHER_DATA_KEY_MAP, item);
			editor.commit();
		}
	}

	/**
	 * Falls back to SharedPreference with "{}" as the default, so a first read yields empty JSON
	 * object text rather than null, and that text is persisted.
	 */
	public static String getKeyMapWeatherData(Context context) {
		synchronized (syncKeyMapWeatherData) {

			SharedPreferences preferences = context
					.getSharedPreferences(syncKeyMapWeatherData, Context.MODE_PRIVATE);
			String item = preferences.getString(WEATHER_DATA_KEY_MAP, null);
			if (item == null) {
				item = SharedPreference.getString(context, WEATHER_DATA_KEY_MAP, "{}");
				saveKeyMapWeatherData(context,item);
			}
			return item;
		}
	}
	
	/**
	 * 99123 is compared in the same way as the 9014 sentinel. The fallback default 0 is then
	 * saved, so later calls read the new file unless 99123 itself is stored.
	 */
	public static long getKeyLastUpdateMapWeatherData(Context context) {
		synchronized (syncKeyMapLastUpdateWeatherData) {
			SharedPreferences preferences = context
					.getSharedPreferences(syncKeyMapLastUpdateWeatherData, Context.MODE_PRIVATE);
			long item = preferences.getLong(WEATHER_DATA_KEY_MAP_LAST_UPDATE, 99123);
			if (item == 99123){
				item = SharedPreference.getLong(context, WEATHER_DATA_KEY_MAP_LAST_UPDATE, 0);
				saveKeyMapLastUpdateWeatherData(context,item);
			}
			return item;
		}
	}
	public static void saveKeyMapLastUpdateWeatherData(Context context,
			long time) {
		synchronized (syncKeyMapLastUpdateWeatherData) {
			if (context == null) {
				return;
			}
			SharedPreferences preferences = context
					.getSharedPreferences(syncKeyMapLastUpdateWeatherData, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(WEATHER_DATA_KEY_MAP_LAST_UPDATE, time);
			editor.commit();
		}
	}


	/**
	 * The fallback result is copied only when non-null. A key missing from both stores therefore
	 * returns null and is looked up in SharedPreference again on every call.
	 */
	public static String getWeatherData(Context context, String key) {
		synchronized (syncWeatherData) {
			SharedPreferences preferences = context
					.getSharedPreferences(syncWeatherData, Context.MODE_PRIVATE);
			String jsonWeatherData = preferences.getString(key, null);
			if (jsonWeatherData == null){
				jsonWeatherData = SharedPreference.getString(context, key, null);
				if (jsonWeatherData != null)
					saveWeatherData(context, key,jsonWeatherData);
			}
			return jsonWeatherData;
		}
	}

	public static void saveWeatherData(Context context, String key,
			String json) {
		synchronized (syncWeatherData) {
			if (context == null) {
				return;
			}
			SharedPreferences preferences = context
					.getSharedPreferences(syncWeatherData, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, json);
			editor.commit();
		}
	}

	/**
	 * Allows the ad once more than 6*60*60*1000 = 21,600,000 ms have passed since the time saved
	 * by saveTimeShowAdsOPA. For example, a save at T gives false at T+5 h and true at T+6 h plus
	 * 1 ms. With no saved time and the 0 default, the difference is the whole current time, so it
	 * returns true.
	 */
	public static boolean canShowAdsOPA(Context context) {
		long time = SharedPreference.getLong(context,OPA_SHOW_TIME,0);
		return (System.currentTimeMillis() - time) > 6 * 60 * 60 * 1000;
	}

	public static void saveTimeShowAdsOPA(Context context, long timeLong) {
		SharedPreference.setLong(context,OPA_SHOW_TIME,timeLong);
	}

	public static void saveTimeShowAdsGift(Context context, long timeLong) {
		SharedPreference.setLong(context,GIFT_SHOW_TIME,timeLong);
	}

	/**
	 * Same check for the gift ad with a 2*60*1000 = 120,000 ms window, so a save at T allows it
	 * again only after T+120 s.
	 */
	public static boolean canShowAdsGift(Context context) {
		long time = SharedPreference.getLong(context,GIFT_SHOW_TIME,0);
		return (System.currentTimeMillis() - time) > 2 * 60 * 1000;
	}


}
