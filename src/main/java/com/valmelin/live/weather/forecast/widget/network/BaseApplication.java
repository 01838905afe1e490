/*
 * Application subclass that installs multidex, keeps itself as a static instance, and owns one
 * lazily created Volley request queue that the network classes use. On creation it stores itself
 * as the instance, then unregisters and re-registers the widget clock receiver. Each of those two
 * steps has its own catch, so a failure is only printed. A static resumed flag, true by default,
 * is flipped by pause and resume for other code to read.
 */
package com.valmelin.live.weather.forecast.widget.network;

import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.valmelin.live.weather.forecast.widget.widgets.WidgetStateStore;

public class BaseApplication extends MultiDexApplication {
    public static final String TAG = BaseApplication.class.getSimpleName();
    private static boolean resumed = true;
    private static BaseApplication instance;
    private RequestQueue requestQueue;

    public static void pause() {
        resumed = false;
    }

    public static void resume() {
        resumed = true;
    }

    /**
     * Returns the instance stored in onCreate; the null branch runs only if no instance has been
     * stored yet.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null)
            instance = new BaseApplication();
        return instance;
    }

    public static boolean isResumed() {
        return resumed;
    }

    /**
     * Built on first use from the application context and reused afterwards, so every add and
     * every cancelAll by tag goes to the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so getInstance returns this framework-created object instead of building a
        // new one.
        instance = this;
        MultiDex.install(this);

        try {
            // Unregistering before registering, with separate catches, keeps a failed unregister
            // from blocking the registration below.
            WidgetStateStore.unregisterClockReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            WidgetStateStore.registerClockReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Requests a garbage collection when the system reports low memory; the VM treats this
        // only as a hint.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * TextUtils.isEmpty also treats null as empty, so a null tag gets TAG as well, and the tag is
     * what cancelAll later matches.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        getRequestQueue().add(req);
    }
}
