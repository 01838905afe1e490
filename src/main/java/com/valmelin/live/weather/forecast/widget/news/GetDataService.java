/*
 * Shows the daily weather-news pop-up for the first saved address and attaches a banner ad to it.
 * onHandleWork moves the work to the main thread, where loadWeatherNews either uses cached weather
 * or starts a network request, and then starts the banner load. Both paths reach onSuccess, which
 * saves fresh data and opens a WeatherNewsDialog. The fields address, weatherEntity, adView and
 * weatherNewsDialog are shared between these steps and the ad callbacks. The service stops itself
 * when there is no address, on any error, or when the dialog is dismissed.
 */
package com.valmelin.live.weather.forecast.widget.news;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.app.JobIntentService;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.valmelin.live.weather.forecast.widget.BuildFlags;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.network.RequestCallback;
import com.valmelin.live.weather.forecast.widget.network.RequestType;
import com.valmelin.live.weather.forecast.widget.network.WeatherRequest;
import com.valmelin.live.weather.forecast.widget.util.AdHelper;
import com.valmelin.live.weather.forecast.widget.util.JsonHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class GetDataService extends JobIntentService implements RequestCallback, DialogInterface.OnDismissListener {
    private WeatherRequest weatherRequest;
    private Context context;

    private AdView adView;

    private WeatherEntity weatherEntity;
    private Address address;
    /**
     * Non-null only while a dialog created by showWeatherNews exists; onDismiss clears it, and the
     * ad callbacks check it before use.
     */
    private WeatherNewsDialog weatherNewsDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once here; onSuccess returns early while it is null.
        this.context = this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (weatherNewsDialog != null) {
            // Unbinds the dialog's views, then drops the reference so showWeatherNews's guard no
            // longer sees a dialog; release must not run twice on one dialog.
            weatherNewsDialog.release();
            weatherNewsDialog = null;
        }
        stopSelf();
    }

    /**
     * The work runs on the main thread: the dialog, the banner and the weather request's Handler
     * need its Looper.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // onHandleWork returns as soon as the task is posted, so all later steps run later on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(this::loadWeatherNews);
    }

    private void loadWeatherNews() {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            stopSelf();
            return;
        }
        try {
            // Only the first saved address is used.
            address = addressList.get(0);
            // The cached entity's updatedTime decides freshness. For example, data stamped 10
            // minutes ago is 600,000 ms old, within INTERVAL_FIFTEEN_MINUTES (900,000 ms), so the
            // cache is used; at 16 minutes (960,000 ms) a request is sent instead.
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            // cached data older than 15 minutes is fetched again
            if (weatherEntity == null || (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) > AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
                // A fresh result comes back through onSuccess or onError, which show the dialog
                // or stop the service.
                weatherRequest = new WeatherRequest(RequestType.WEATHER_REQUEST, this);
                weatherRequest.requestWeatherIfOld15(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0L);
            } else {
                // A cache hit is serialised back to JSON so it goes through the same onSuccess
                // path as a network response.
                String json = new Gson().toJson(weatherEntity);
                // This call runs synchronously, so on a cache hit the dialog opens before loadAd
                // starts, and the banner arrives later through onAdLoaded.
                onSuccess(RequestType.WEATHER_REQUEST, json, "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception, such as a missing geometry, stops the service and skips the ad load.
            stopSelf();
            return;
        }

        // On the request path this runs before the response arrives, so the banner may finish
        // first; showWeatherNews then hands over the stored adView.
        loadAd();
    }

    private void loadAd() {
        // With the flag off or no network, adView stays null and the dialog shows no banner.
        if (BuildFlags.networkLoadEnabled && UtilsLib.isNetworkConnect(context)) {
            adView = AdHelper.createDefaultLargeBanner(context, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (weatherNewsDialog != null) {
                        // Without an ad, the background keeps only its base height.
                        weatherNewsDialog.adjustBackgroundHeight(0);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        if (weatherNewsDialog != null) {
                            // If the dialog does not exist yet, the banner stays in adView until
                            // showWeatherNews passes it on.
                            weatherNewsDialog.setAdView(adView);
                        }
                    }
                }
            });
        }
    }

    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");

        // Guards against a second dialog when onSuccess runs more than once while one is still
        // showing.
        if (weatherNewsDialog != null && weatherNewsDialog.isShowing()) {
            return;
        }

        weatherNewsDialog = new WeatherNewsDialog();
        weatherNewsDialog.show(context, this);
        // adView may still be null here; setAdView ignores null.
        weatherNewsDialog.setAdView(adView);
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        if (context == null)
            return;
        // Other request types and empty responses are ignored, and the service is not stopped for
        // them.
        if (requestType.equals(RequestType.WEATHER_REQUEST) && response != null && !response.isEmpty()) {
            try {
                WeatherEntity weatherEntity = JsonHelper.fromJson(response, WeatherEntity.class);
                if (weatherEntity != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    // Only a fresh response (updatedTime 0) is stamped and saved; cached data keeps
                    // its time, so its 15-minute freshness window still runs out.
                    if (address != null && weatherEntity.getUpdatedTime() == 0) {
                        weatherEntity.setUpdatedTime(System.currentTimeMillis());
                        // written at once too: the dialog reads it from storage right below
                        PreferenceHelper.saveWeatherData(context, ApplicationModules.getAddressId(address), new Gson().toJson(weatherEntity));
                        ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(address), weatherEntity);
                    }
                    new Thread(() -> WeatherUtils.doNothing(context)).run();
                }
                // Runs even when parsing gave null: the dialog reads its data from storage itself
                // and dismisses itself if that fails.
                showWeatherNews();
            } catch (Exception ex) {
                ex.printStackTrace();
                stopSelf();
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int code, String exception) {
        // A failed request ends the service without showing anything.
        stopSelf();
    }

}
