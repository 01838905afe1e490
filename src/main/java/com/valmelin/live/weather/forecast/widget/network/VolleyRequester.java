package com.valmelin.live.weather.forecast.widget.network;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Sends GET requests through the application's Volley queue, under the caller's tag so that
 * cancelAll(tag) finds them, and hands the body or the failure to the caller's callback.
 */
public class VolleyRequester {

    /**
     * Success gives onResult(true, body); failure gives onResult(false, message).
     */
    public void requestString(String url, String tag, boolean shouldCache, final ResultCallback callback) {
        // Always uses the queue of the BaseApplication singleton.
        send(BaseApplication.getInstance(), url, tag, shouldCache, callback);
    }

    /**
     * As requestString, on the queue of the context's application.
     */
    public void requestWithContext(Context context, String url, String tag, boolean shouldCache, final ResultCallback callback) {
        // A null context, or an application that is not a BaseApplication, falls back to the
        // singleton.
        Context app = context == null ? null : context.getApplicationContext();
        send(app instanceof BaseApplication ? (BaseApplication) app : BaseApplication.getInstance(), url, tag, shouldCache, callback);
    }

    /**
     * Success gives onSuccess(type, body, url); failure gives onError(type, status, message) and,
     * when the callback is also a Volley ErrorListener, onErrorResponse(error).
     */
    public void requestTyped(String url, String tag, boolean shouldCache, RequestCallback callback, RequestType type) {
        // The URL itself comes back as extra.
        requestTypedWithTag(url, tag, shouldCache, callback, type, url);
    }

    /**
     * As requestTyped, with extra handed back as the third argument of onSuccess.
     */
    public void requestTypedWithTag(String url, String tag, boolean shouldCache, final RequestCallback callback, final RequestType type, final String extra) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null callback is accepted: the request still runs and its result is dropped.
                if (callback != null) {
                    callback.onSuccess(type, response, extra);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // The message is the error's toString; the code is -1 for failures without a
                    // response, such as timeouts.
                    callback.onError(type, statusCode(error), String.valueOf(error));
                }
                // A callback that is also an ErrorListener gets both calls, onError first.
                if (callback instanceof Response.ErrorListener) {
                    ((Response.ErrorListener) callback).onErrorResponse(error);
                }
            }
        });
        // With shouldCache false, Volley neither stores this response nor serves it from its
        // cache.
        request.setShouldCache(shouldCache);
        // Always the singleton's queue, unlike requestWithContext.
        BaseApplication.getInstance().addToRequestQueue(request, tag);
    }

    private void send(BaseApplication application, String url, String tag, boolean shouldCache, final ResultCallback callback) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (callback != null) {
                    callback.onResult(true, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(false, String.valueOf(error));
                }
            }
        });
        request.setShouldCache(shouldCache);
        application.addToRequestQueue(request, tag);
    }

    /**
     * The HTTP status of a failed request, or -1 when no response arrived.
     */
    private static int statusCode(VolleyError error) {
        // Volley leaves networkResponse null when no HTTP response arrived, for example without a
        // connection.
        NetworkResponse response = error.networkResponse;
        return response == null ? -1 : response.statusCode;
    }
}
