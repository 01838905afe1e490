/*
 * Refreshes the weather shown by widgets for one place at a time, as queued JobIntentService work.
 * onHandleWork takes an Address from the intent, either serialized or found by id.
 * refreshForAddress then checks that the network is up and the screen is on; it either starts a
 * location lookup for a current-location entry without coordinates, or runs CoordinateWeatherTask
 * on the place's "lat,lng" key. That task reads cached weather and, when it is missing or 30
 * minutes old, sends a WeatherRequest whose results return through onSuccess, handled by
 * ResponseTask, or onError, handled by WeatherTask. Separately, a Handler message with what 22
 * triggers a widget update every 30 minutes while the service lives.
 */
package com.valmelin.live.weather.forecast.widget.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.LocationNetwork;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.location.Geometry;
import com.valmelin.live.weather.forecast.widget.models.location.Location;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.network.LocationFinder;
import com.valmelin.live.weather.forecast.widget.network.RequestCallback;
import com.valmelin.live.weather.forecast.widget.network.RequestType;
import com.valmelin.live.weather.forecast.widget.network.WeatherRequest;
import com.valmelin.live.weather.forecast.widget.util.PermissionHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.widgets.WidgetStateStore;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WidgetService extends androidx.core.app.JobIntentService implements RequestCallback, Handler.Callback {
    private Context appContext;
    private ResponseTask requestTask;
    /**
     * Last coordinate lookup started; kept so that a repeat refresh of the same key can cancel it.
     */
    CoordinateWeatherTask addressTask = null;
    WeatherTask weatherTask = null;

    private LocationFinder locationFinder;
    private WeatherRequest weatherApi;
    private Handler handler;
    /**
     * Key of the last place worked on, written from the intent's id extra in onHandleWork and as
     * "lat,lng" before each weather request; onError reads whichever value was written last.
     */
    String addressId;

    @Override
    public boolean onStopCurrentWork() {
        // Returning true tells JobIntentService the interrupted work should be rescheduled; the
        // pending periodic message is dropped first.
        cancelScheduledRefresh();
        return true;
    }

    public void cancelScheduledRefresh() {
        if (handler != null) {
            // 22 is the what code of the periodic refresh message, the only message code this
            // handler uses.
            handler.removeMessages(22);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == 22) {
            WeatherUtils.updateWidgetsPeriodically(appContext);

            // Reschedule the next periodic refresh in 30 minutes
            if (appContext != null) {
                // scheduleRefresh removes any pending 22 first, so at most one refresh stays
                // queued.
                this.scheduleRefresh(1800000L);
            }
        }

        // False lets the Handler's own handleMessage run too, which does nothing for a plain
        // Handler.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;
        locationFinder = new LocationFinder(this);

        // 1800000 ms is 30 × 60 × 1000, so the first periodic update comes 30 minutes after
        // creation.
        this.scheduleRefresh(1800000L);

        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Drops the pending refresh so the handler does not fire after the service is gone.
            cancelScheduledRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public static void enqueueRefresh(Context context, Intent intent) {
        try {
            // JobIntentService needs the same job id for every enqueue of the same class, so
            // 103400 must stay fixed.
            androidx.core.app.JobIntentService.enqueueWork(context, WidgetService.class, 103400, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        try {
            Bundle extras = intent.getExtras();
            // Only WIDGET_REFRESH work is handled; intents with other extras are ignored.
            if (extras.containsKey("WIDGET_REFRESH")) {
                Address address = (Address) extras
                        .getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    // Also stores the id in the field, where onError may read it later.
                    addressId = extras.getString("ADDRESS_ENTITY_ID");
                    address = WeatherUtils.findAddress(appContext, addressId);
                }
                if (address != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: "
                            + address.getFormatted_address());
                    refreshForAddress(address);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void refreshForAddress(Address address) {
        // Without network nothing happens and no refreshing mark is cleared.
        if(!UtilsLib.isNetworkConnect(appContext)) {
            return;
        }

        if (address == null) {
            return;
        }

        DebugLog.logd("address_id: " + address.getFormatted_address());

        // Only refresh while the screen is on
        boolean screenOn = true;
        // Defaults to on, so if PowerManager cannot be read the refresh still goes ahead.
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // isInteractive replaces the deprecated isScreenOn from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                screenOn = powerManager.isInteractive();
            } else {
                screenOn = powerManager.isScreenOn();
            }
        } catch (Exception e) {
        }
        if (screenOn) {
            // A current-location entry without coordinates cannot be looked up yet, so this call
            // only starts finding the device location and fetches no weather.
            if (address.isCurrentAddress && address.getGeometry() == null) {
                locationFinder.findLocation(appContext);

                if (PermissionHelper.getInstance().hasLocationPermission(appContext)) {
                    Intent intent = new Intent(appContext, LocationService.class);
                    LocationService.enqueueWork(appContext, intent);
                }
            } else {
                double latitude = address.getGeometry().getLocation().getLat();
                double longitude = address.getGeometry().getLocation().getLng();

                // Only one coordinate lookup runs at a time for a place; a newer refresh of the same
                // place cancels its pending one, while another place's lookup goes on to its fetch.
                if(addressTask != null && addressTask.location.equals(latitude + "," + longitude)) {
                    addressTask.cancel(true);
                }

                // Doubles join with Java's default formatting, e.g. 21.03 and 105.85 give
                // "21.03,105.85"; the same string keys the cache and the request.
                String key = latitude + "," + longitude;
                addressTask = new CoordinateWeatherTask(this, key, latitude, longitude);
                // The String argument is ignored; doInBackground reads the cache and onPostExecute
                // decides whether to fetch.
                addressTask.execute("");
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String jsonData, String id) {
        // id is the key the request was sent with, so only a pending parse for the same place is
        // cancelled.
        if (requestTask != null && TextUtils.equals(requestTask.key, id)) {
            requestTask.cancel(true);
            requestTask = null;
        }

        // Parsing and saving run off the main thread; an earlier parse of the same key still
        // pending is cancelled first.
        requestTask = new ResponseTask(requestType, this, jsonData, id);
        requestTask.execute("");
    }

    private LocationNetwork parseLocation(String jsonData) {
        Gson gson;
        try {
            gson = new Gson();
            // Parses in two steps, text to JsonObject and then to LocationNetwork; malformed input
            // is printed and null is returned.
            return gson.fromJson(gson.fromJson(jsonData, JsonObject.class), new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onError(RequestType type, int statusCode, String message) {
        // Only weather request failures are handled; failures of other request types are ignored.
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
            }
            // The message is always empty; the place's key is the one the request was sent for.
            weatherTask = new WeatherTask(this, addressId);
            // WeatherTask rereads whatever is cached for that key and then redraws.
            weatherTask.execute("");
        }
    }

    public void scheduleRefresh(long timeMillis) {
        if (handler == null) {
            // Handler(Callback) binds to the creating thread's looper and routes each message to
            // handleMessage.
            handler = new Handler(this);
        }

        handler.removeMessages(22);
        Message msg = new Message();
        msg.what = 22;
        handler.sendMessageDelayed(msg, timeMillis);
    }

    /**
     * Runs after a failed weather request: it reads the cache for the key in the background, then
     * on the main thread updates the refreshing marks and notifies the address list.
     */
    private class WeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String location;

        public WeatherTask(Context context, String location) {
            this.context = context;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            if (weather == null) {
                // With nothing cached, the key is added to refreshingWidgets before
                // clearWidgetRefreshing is called for it; a cached result skips the add.
                WidgetStateStore.refreshingWidgets.add(location);
            }

            WidgetStateStore.clearWidgetRefreshing(location);
            WeatherUtils.notifyAddressListChanged(appContext);
        }
    }

    /**
     * Handles a successful response off the main thread. Weather JSON is parsed and saved under
     * its key, while an IP location response becomes the current address and is refreshed in turn.
     */
    private class ResponseTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity weather = null;
        private RequestType requestType;
        private String payload;
        private String key;
        private Context context;
        ResponseTask(RequestType type, Context context, String data, String key) {
            requestType = type;
            payload = data;
            this.key = key;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = WeatherUtils.parseWeather(payload);
                if (weather != null) {
                    // This stamp is what CoordinateWeatherTask later compares against the
                    // 30-minute limit.
                    weather.setUpdatedTime(System.currentTimeMillis());
                    // With a null key the marks below are still cleared, but nothing is saved.
                    if (key != null) {
                        ApplicationModules.getInstants().saveWeatherData(appContext, key, weather);
                    }

                    WidgetStateStore.clearWidgetRefreshing(key);
                    if (WidgetStateStore.refreshingWidgets.contains(key)) {
                        WidgetStateStore.refreshingWidgets.remove(key);
                    }
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // A parse failure gives null, so the getters below throw. The catch then labels
                // the address with a fallback string and leaves it without geometry, which sends
                // refreshForAddress down the location-lookup path.
                LocationNetwork networkLocation = parseLocation(payload);
                final Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(networkLocation.getCity() + "," + networkLocation.getCountry());
                    address.setGeometry(new Geometry(new Location(networkLocation.getLatitude(), networkLocation.getLongitude())));
                    // The address and the update flag are saved only when every field was set
                    // without error.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception ex) {
                    address.setFormatted_address(context.getString(R.string.txt_advertisement));
                }

                refreshForAddress(address);
            }

            // The result is always true, and onPostExecute ignores it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws once the new weather is saved and the spinner mark cleared.
            WeatherUtils.notifyAddressListChanged(appContext);
        }
    }

    /**
     * Reads cached weather for one "lat,lng" key, then on the main thread either sends a new
     * weather request or, when the cache is fresh, clears the refreshing mark and redraws a second
     * later.
     */
    private class CoordinateWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String location;
        private double latitude;
        private double longitude;

        public CoordinateWeatherTask(Context context, String location, double latitude, double longitude) {
            this.context = context;
            this.location = location;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            // A zero latitude or longitude skips everything; e.g. (0.0, 105.85) sends no request
            // and clears no mark.
            if ((this.latitude != 0.0 && this.longitude != 0.0)) {
                // Request fresh data when nothing is cached or the cache is 30 minutes old
                if ((weather == null)
                        || System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000L) {

                    // The stored address string must match the key that onSuccess later receives
                    // as id, so the parsed result is saved under the same key.
                    // Each fetch has its own request, which hands back its own place's key.
                    addressId = latitude + "," + longitude;
                    // The service itself is the callback, so the response arrives at onSuccess or
                    // onError.
                    weatherApi = new WeatherRequest(WidgetService.this);
                    weatherApi.setAddress(addressId);
                    weatherApi
                            .requestWeatherIfOld30(this.latitude, this.longitude, 0L);
                } else {
                    // E.g. data saved 10 minutes ago is 600000 ms old, under 1800000, so no
                    // request is made and only the mark is cleared.
                    WidgetStateStore.clearWidgetRefreshing(WeatherUtils.joinPair(latitude, longitude));
                    // Created on the main thread inside onPostExecute, so the Handler posts to the
                    // main looper, here with a one-second delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WeatherUtils.notifyAddressListChanged(appContext);
                        }
                    }, 1000);
                }
            }
        }
    }
}
