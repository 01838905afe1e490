/*
 * Shows an ongoing weather notification for one place, but only when the HOUR_OF_DAY extra equals
 * the current hour. The place is either the current-location address stored in preferences or the
 * first saved address. Cached weather for that place is shown at once. When the cache is at least
 * 15 minutes old and a network is up, fresh weather is requested, and onSuccess hands it to
 * WeatherParseTask, which parses it off the main thread, stores it under the same "lat,lng" key
 * and posts the notification again. The fields address, weatherData and addressName are shared by
 * refreshWeather, showNotification and the parse task, and notification id 1100 is used both to
 * post and to cancel.
 */
package com.valmelin.live.weather.forecast.widget.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.valmelin.live.weather.forecast.widget.MainActivity;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.weather.Currently;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.network.RequestCallback;
import com.valmelin.live.weather.forecast.widget.network.RequestType;
import com.valmelin.live.weather.forecast.widget.network.WeatherRequest;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener,
		RequestCallback {
	/**
	 * Place being reported; reset at the start of each refresh and read later by WeatherParseTask
	 * to build the storage key.
	 */
	private Address address = new Address();
	/**
	 * Last weather known for the place; it is only replaced by non-null results, so a failed
	 * lookup or parse still shows the earlier data.
	 */
	private WeatherEntity weatherData;
	/**
	 * Title of the notification and name of its channel, taken from the chosen address.
	 */
	private String addressName;
	private PreferenceHelper preferences = new PreferenceHelper();

	public AlarmService() {
		super("AlarmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents without the HOUR_OF_DAY extra are ignored, since there is no hour to compare
		// against.
		if (intent == null
				|| intent.getExtras() == null
				|| !intent.getExtras().containsKey("HOUR_OF_DAY")) {
			return;
		}
		int hour = intent.getExtras().getInt("HOUR_OF_DAY");
		// The "HH" pattern gives the hour from 0 to 23, so at 07:45 currentHour is 7 and an alarm
		// carrying hour 7 goes on.
		int currentHour = Integer.parseInt(UtilsLib.getDateTime(
				System.currentTimeMillis(), "HH"));
		int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(
				System.currentTimeMillis(), "mm"));

		DebugLog.loge("hour: " + hour);
		DebugLog.loge("currentHour: " + currentHour);
		DebugLog.loge("currentMinutes: " + currentMinutes);

		// Acts in the requested hour, at whatever minute the scheduler chose; an alarm set for an
		// hour already past today fires at once and does nothing.
		if (hour == currentHour) {
			refreshWeather();
		}
		
	}

	/**
	 * ham refresh thoi tiet khi chay notification
	 * */
	private void refreshWeather() {
		boolean isCurrentLocation = preferences.getBooleanSPR(
				"KEY_CURRENT_LOCATION", this);
		final Type addressType = new TypeToken<Address>() {
		}.getType();
		// Cleared first so that, when neither source yields a place, the address left from an
		// earlier intent is not used.
		address = null;
		if (isCurrentLocation) {
			address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType,
					this);
		} else {
			final List<Address> addresses = Preference
					.getAddressList(this);
			if (addresses != null && addresses.size() != 0) {
				address = addresses.get(0);
			}
		}

		// With no place, any notification posted earlier under id 1100 is removed.
		if (address == null) {
			NotificationManagerCompat.from(this).cancel(1100);
		}
		if (address != null && address.getGeometry() != null
				&& address.getGeometry().getLocation() != null) {
			addressName = address.getFormatted_address();
			double lat = address.getGeometry().getLocation().getLat();
			double lng = address.getGeometry().getLocation().getLng();
			// Cache key, e.g. lat 21.03 and lng 105.85 give "21.03,105.85"; WeatherParseTask
			// builds its save key the same way, so both refer to the same entry.
			String key = lat + "," + lng;
			WeatherEntity weatherEntity = ApplicationModules.getInstants()
					.getWeatherData(this, key);

			if (weatherEntity != null) {
				weatherData = weatherEntity;
			}
			// The cached data is shown before any network call, so the notification appears even
			// if the request later fails.
			showNotification();
			if (weatherEntity != null) {
				long timeDiff = System.currentTimeMillis()
						- weatherEntity.getUpdatedTime();
				/* - Moi 15p update 1 lan */
				if (timeDiff < 15 * 60 * 1000) {
					DebugLog.loge("\nUse data in DB - Data updated: "
							+ UtilsLib.getDateTime(
									weatherEntity.getUpdatedTime(),
									"dd-MM-yyyy HH:mm:ss"));
					return;
				}
			}
			if (WeatherUtils.isNetworkConnected(this)) {
				WeatherRequest weatherRequest = new WeatherRequest(RequestType.NOTIFI_WEATHER, this);
				// The response comes back through onSuccess or onError of this service.
				weatherRequest.requestWeatherIfOld15(lat, lng, 0L);
			}			
		}
	}

	/**
	 * Posts nothing while weatherData is null; otherwise builds the title from addressName and the
	 * text from the current conditions.
	 */
	private void showNotification() {
		Intent newIntent = new Intent(this, MainActivity.class);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (weatherData != null) {
			Currently currently = weatherData.getCurrently();
			// The default text rounds the value from fahrenheitToCelsius and appends "°C" and the
			// localized summary; the Fahrenheit preference below replaces it with the rounded raw
			// temperature.
			String temp = (Math.round(WeatherUtils.fahrenheitToCelsius(currently
					.getTemperature())) + "°C"
					+ " (" + WeatherUtils.localizeSummary(
						currently.getSummary(), this) + ")");
			// The setting is stored as a string; parseBoolean is true only for "true" in any case,
			// so a missing or other value keeps Celsius.
			boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper
					.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
			if (isFahrenheit) {
				temp = Math.round(currently.getTemperature()) + "°F" + " ("
						+ WeatherUtils.localizeSummary(
								currently.getSummary(), this) + ")";
			}
			int iconId = WeatherUtils.getMaxIconRes(currently.getIcon());
			final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// From Android O a notification must belong to a channel, so one is created here;
			// older versions use the builder without a channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = addressName;
				try {
					final List<NotificationChannel> notificationChannels = notificationManager
							.getNotificationChannels();
					// Removes every channel whose id differs from the one used below; a failure
					// during this cleanup is only printed, so the notification is still posted.
					for (final NotificationChannel notificationChannel : notificationChannels) {
						if (!"com.valmelin.live.weather.forecast.widget_Notification_weather_1.63.245"
								.equals(notificationChannel.getId())) {
							notificationManager
									.deleteNotificationChannel(notificationChannel
											.getId());
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
				final NotificationChannel channel = new NotificationChannel(
						"com.valmelin.live.weather.forecast.widget_Notification_weather_1.63.245", name,
						NotificationManager.IMPORTANCE_LOW);
				builder = new Notification.Builder(this,
						"com.valmelin.live.weather.forecast.widget_Notification_weather_1.63.245");
				notificationManager.createNotificationChannel(channel);
			} else {
				builder = new Notification.Builder(this);
			}

			// Tapping opens MainActivity; FLAG_CANCEL_CURRENT cancels any earlier PendingIntent
			// for request code 0 and makes a new one.
			Notification notification = builder
					.setContentIntent(PendingIntent.getActivity(this, 0, newIntent,
							PendingIntent.FLAG_CANCEL_CURRENT))
					.setContentTitle(addressName).setContentText(temp)
					.setDefaults(Notification.DEFAULT_ALL).setSmallIcon(iconId).build();
			// Posting under the same id 1100 replaces the earlier notification instead of adding
			// another.
			notificationManager.notify(1100, notification);
		}
	}

	/**
	 * Failures leave the notification showing the cached data already posted.
	 */
	@Override
	public void onError(RequestType requestType, int statusCode, String error) {
		/**
		 * Ignore error!
		 */
	}

	@Override
	public void onSuccess(RequestType requestType, String dataWeather,
			String extra) {
		// Only NOTIFI_WEATHER responses are parsed; a running parse is cancelled first, so the
		// notification is not updated by its onPostExecute and only the newest result is applied.
		if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
			if (weatherTask != null) {
				weatherTask.cancel(true);
				weatherTask = null;
			}
			weatherTask = new WeatherParseTask(this, dataWeather);
			weatherTask.execute("");
		}
	}

	/**
	 * Most recent parse task, kept so that onSuccess can cancel it before starting the next one.
	 */
	private WeatherParseTask weatherTask;

	// AsyncTask xử lý parse dataWeather thời tiết
	private class WeatherParseTask extends
			AsyncTask<String, Void, Boolean> {
		Context context;
		String json;
		WeatherEntity weatherResult = null;

		WeatherParseTask(Context context, String json) {
			this.json = json;
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			weatherResult = WeatherUtils
					.parseWeather(json);
			// Stamped with the current time, so the 15-minute check in refreshWeather measures
			// from this save.
			if (weatherResult != null) {
				weatherResult.setUpdatedTime(System.currentTimeMillis());
				if (address != null) {
					weatherResult.setAddressFormatted(address
							.getFormatted_address());
					try {
						// The key must match the one refreshWeather reads; any exception here,
						// such as a missing geometry, skips the save but the parsed result is
						// still shown.
						String key = address.getGeometry().getLocation()
								.getLat()
								+ ","
								+ address.getGeometry().getLocation().getLng();
						ApplicationModules.getInstants().saveWeatherData(
								context, key, weatherResult);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Always true; onPostExecute does not use the value.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (weatherResult != null) {
				weatherData = weatherResult;
			}
			// Runs even when parsing failed, and then reposts the previous weatherData.
			showNotification();
		}
	}

	/**
	 * Volley errors are ignored in the same way as onError.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {

	}
}
