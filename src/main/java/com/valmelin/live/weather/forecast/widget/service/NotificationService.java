package com.valmelin.live.weather.forecast.widget.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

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

import java.util.List;

/**
 * Ongoing notification with the current (or first saved) place's cached weather, built like
 * AlarmService's notification and posted on its channel. Started by its 30-minute alarm, it
 * fetches the place again when the cache is 15 minutes old or more; it removes the notification
 * when the setting is off or the service stops.
 */
public class NotificationService extends Service implements RequestCallback {
    // AlarmService deletes every other channel, so this notification shares its channel.
    private static final String CHANNEL_ID = "com.valmelin.live.weather.forecast.widget_Notification_weather_1.63.245";
    private static final int NOTIFICATION_ID = 1101;
    private final PreferenceHelper preferences = new PreferenceHelper();
    private WeatherRequest weatherRequest;
    private String addressName;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        refreshWeather();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    private void refreshWeather() {
        Address address = null;
        if (preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            address = ApplicationModules.getCurrentAddress(this);
        } else {
            List<Address> addresses = Preference.getAddressList(this);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        }
        if (address == null || address.getGeometry() == null
                || address.getGeometry().getLocation() == null) {
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            return;
        }
        addressName = address.getFormatted_address();
        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();
        String key = lat + "," + lng;
        WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(this, key);
        showNotification(weatherEntity);

        if ((weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 15 * 60 * 1000)
                && WeatherUtils.isNetworkConnected(this)) {
            weatherRequest = new WeatherRequest(RequestType.NOTIFI_WEATHER, this);
            weatherRequest.setAddress(key);
            weatherRequest.requestWeatherIfOld15(lat, lng, 0L);
        }
    }

    private void showNotification(WeatherEntity weatherData) {
        if (weatherData == null || weatherData.getCurrently() == null) {
            return;
        }
        Currently currently = weatherData.getCurrently();
        String summary = WeatherUtils.localizeSummary(currently.getSummary(), this);
        String temp = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C" + " (" + summary + ")";
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
            temp = Math.round(currently.getTemperature()) + "°F" + " (" + summary + ")";
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, addressName,
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        Intent newIntent = new Intent(this, MainActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification notification = builder
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, newIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentTitle(addressName).setContentText(temp)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setSmallIcon(WeatherUtils.getMaxIconRes(currently.getIcon())).build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onSuccess(RequestType requestType, String dataWeather, String key) {
        if (requestType == RequestType.NOTIFI_WEATHER) {
            new WeatherParseTask(key, addressName).execute(dataWeather);
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String error) {
        // The cached weather stays shown until the next run.
    }

    /**
     * Parses and saves the fetched weather off the main thread, then shows it.
     */
    private class WeatherParseTask extends AsyncTask<String, Void, WeatherEntity> {
        private final String key;
        private final String name;

        WeatherParseTask(String key, String name) {
            this.key = key;
            this.name = name;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            WeatherEntity weatherResult = WeatherUtils.parseWeather(params[0]);
            if (weatherResult != null) {
                weatherResult.setUpdatedTime(System.currentTimeMillis());
                weatherResult.setAddressFormatted(name);
                ApplicationModules.getInstants().saveWeatherData(NotificationService.this, key, weatherResult);
            }
            return weatherResult;
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherResult) {
            if (weatherResult != null && preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", NotificationService.this)) {
                showNotification(weatherResult);
            }
        }
    }
}
