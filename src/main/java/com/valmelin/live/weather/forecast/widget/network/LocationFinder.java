/*
 * Looks up the device's location from its IP address in up to two network steps. If no lookup key
 * is stored, it first fetches one, saves it through PreferenceHelper and then runs the lookup with
 * it. Each step posts a 10-second timeout on a Handler. That timeout cancels the step's tagged
 * Volley request and reports an error if the step's idle flag is still false, and each response
 * callback removes both timeout tasks. Results reach the RequestCallback as onSuccess with the raw
 * response text or as onError with code -101. The busy flag read by isBusy is raised when a step
 * starts.
 */
package com.valmelin.live.weather.forecast.widget.network;

import android.content.Context;
import android.os.Handler;

import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationFinder {

    /**
     * Echoed in every callback; nothing reassigns it, so it is always CURRENT_LOCATION_IP.
     */
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    private RequestCallback listener;
    /**
     * Shared by both timeouts: 10000 ms, that is 10 seconds.
     */
    private static int TIMEOUT_MS = 10000;
    /**
     * Set on the first key fetch and never reset, so a later call with a still-empty key goes
     * straight to the lookup with that empty key.
     */
    private boolean keyRequested = false;

    /**
     * These flags are volatile so that a read from another thread sees the latest write.
     */
    private volatile boolean busy = false;
    /**
     * keyIdle and networkIdle are false only while their step's request is outstanding. A timeout
     * task acts only while its flag is false, so a response that arrives first turns it into a
     * no-op.
     */
    private volatile boolean keyIdle = true;
    private volatile boolean networkIdle = true;

    private Handler handler;

    public LocationFinder(RequestCallback listener) {
        this.listener = listener;
        // The no-argument Handler binds to the constructing thread's Looper, so the timeouts run
        // on that thread and the finder must be built on a thread that has a Looper.
        this.handler = new Handler();
    }

    /**
     * Fetches the lookup key; on a usable answer it saves the key if it differs from the stored
     * one and continues straight into findLocation.
     */
    private void requestApiKey(final Context context) {
        keyRequested = true;
        keyIdle = false;
        busy = true;

        new VolleyRequester().requestString(UrlBuilder.ipKeyUrl(), "REQUEST_TAG_GET_KEY", true, new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, Object result) {
                keyIdle = true;

                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);

                if (isSuccess) {
                    String apiKey = String.valueOf(result);
                    DebugLog.logd("apiKey received");
                    // An empty result, or one containing "com.android.volley" or "Exception", is
                    // treated as a failed key fetch and is never saved.
                    if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
                        if (listener != null) {
                            busy = false;

                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                        return;
                    }
                    // Writes only when the key has changed, skipping a redundant preference save.
                    if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                        PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                    }
                    // The key is saved by now, and keyRequested is already true, so findLocation
                    // cannot loop back into requestApiKey.
                    findLocation(context);
                } else {
                    busy = false;

                    if (listener != null) {
                        listener.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });

        try {
            handler.removeCallbacks(networkTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            // Removing both tasks before posting leaves at most one timeout pending for this
            // finder.
            handler.postDelayed(keyTimeoutTask, TIMEOUT_MS);
        } catch (Exception ignore) {
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public void findLocation(final Context context) {
        // A null context returns without any callback.
        if (context == null) {
            return;
        }
        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        // With an empty key the first call only starts the key fetch and returns; requestApiKey
        // calls this method again after saving the key.
        if (apiKey.isEmpty() && !keyRequested) {
            requestApiKey(context);
            return;
        }
        DebugLog.logd("getAddressFromNetwork");
        networkIdle = false;
        busy = true;

        new VolleyRequester().requestWithContext(context, UrlBuilder.ipLookupUrl(apiKey), "GET_ADDRESS_FROM_NETWORK", true, new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, Object result) {
                // Both flags drop before the checks below, so a timeout that fires later finds
                // networkIdle true and does nothing.
                busy = false;
                networkIdle = true;

                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);

                if (isSuccess) {
                    DebugLog.logd("response: " + result);
                    // A successful request whose body lacks the text "country_code", for example
                    // "{}", is reported as a failed lookup.
                    if (result == null || String.valueOf(result).isEmpty() || !String.valueOf(result).contains("country_code")) {
                        if (listener != null) {
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                        return;
                    }

                    // Passes the raw response text unparsed, with an empty third argument.
                    listener.onSuccess(requestType, String.valueOf(result), "");

                } else {
                    if (listener != null) {
                        listener.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });
        try {
            handler.removeCallbacks(networkTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            // Restarts the 10-second window for the lookup and replaces any key timeout still
            // queued.
            handler.postDelayed(networkTimeoutTask, TIMEOUT_MS);
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs TIMEOUT_MS after the lookup is posted. If no response has set networkIdle back to true,
     * it cancels the request, clears busy and reports -101.
     */
    Runnable networkTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!networkIdle) {
                DebugLog.loge("Cancel get location from network");
                // Uses the same string literal as the tag passed to requestWithContext, and Java
                // interns literals, so an identity match in cancelAll sees one object.
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                busy = false;
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    /**
     * Counterpart for the key fetch: it acts only while keyIdle is false and cancels by the
     * REQUEST_TAG_GET_KEY literal used in requestApiKey.
     */
    Runnable keyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!keyIdle) {
                DebugLog.loge("Cancel get API key");
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                busy = false;
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };


}
