package com.valmelin.live.weather.forecast.widget.network;

/**
 * Result of a typed request: the response body with the caller's extra text, or an error code.
 */
public interface RequestCallback {
    void onSuccess(RequestType requestType, String response, String extra);

    /**
     * code is the HTTP status, or -1 when no response arrived.
     */
    void onError(RequestType requestType, int code, String message);
}
