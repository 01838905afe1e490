package com.valmelin.live.weather.forecast.widget.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.adapters.LockScreenPagerAdapter;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.util.NotificationHelper;
import com.valmelin.live.weather.forecast.widget.util.ShareHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.weather.ItemClickListener;
import com.valmelin.live.weather.forecast.widget.weather.WeatherListener;
import com.utility.DebugLog;

import java.util.List;

/**
 * The lock-screen service. While it runs it listens for the screen turning on (through
 * LockScreenReceiver, which restarts it with that action); started for screen-on or boot, it shows
 * the current (or first saved) place's cached weather in an overlay window with the two pages of
 * LockScreenPagerAdapter, and removes the window on unlock and when it stops.
 */
public class ServiceLockScreen extends Service implements ItemClickListener, WeatherListener,
        LockScreenPagerAdapter.LockScreenListener {
    private final PreferenceHelper preferences = new PreferenceHelper();
    private LockScreenReceiver lockScreenReceiver;
    private WindowManager windowManager;
    private ViewPager viewPager;
    private LockScreenPagerAdapter adapter;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        lockScreenReceiver = new LockScreenReceiver();
        registerReceiver(lockScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            showLockScreen();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(lockScreenReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        removeLockScreen();
        super.onDestroy();
    }

    private void showLockScreen() {
        if (viewPager != null || !WeatherUtils.canDrawOverlays(this)) {
            return;
        }
        Address address = getAddress();
        WeatherEntity weather = null;
        String addressName = "";
        if (address != null && address.getGeometry() != null
                && address.getGeometry().getLocation() != null) {
            addressName = address.getFormatted_address();
            weather = ApplicationModules.getInstants().getWeatherData(this,
                    address.getGeometry().getLocation().getLat() + ","
                            + address.getGeometry().getLocation().getLng());
        }

        viewPager = new ViewPager(this);
        viewPager.setBackgroundColor(Color.rgb(20, 40, 70));
        adapter = new LockScreenPagerAdapter(this, weather, addressName, this, this, this,
                new NotificationHelper(this), viewPager);
        viewPager.setAdapter(adapter);

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        try {
            windowManager.addView(viewPager, params);
        } catch (Exception e) {
            DebugLog.loge(e);
            removeLockScreen();
        }
    }

    /**
     * The current place when the current-location setting is on, otherwise the first saved place.
     */
    private Address getAddress() {
        if (preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            Address current = ApplicationModules.getCurrentAddress(this);
            if (current != null && current.getGeometry() != null) {
                return current;
            }
        }
        List<Address> addresses = Preference.getAddressList(this);
        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0);
        }
        return null;
    }

    private void removeLockScreen() {
        if (adapter != null) {
            adapter.unregisterTimeReceiver();
            adapter = null;
        }
        if (viewPager != null) {
            try {
                windowManager.removeView(viewPager);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            viewPager = null;
        }
    }

    @Override
    public void onUnlock() {
        removeLockScreen();
    }

    @Override
    public void onUnlockTouch() {
    }

    /**
     * The camera, share and rate buttons leave the lock screen for what they open.
     */
    @Override
    public void onItemClick(View view, boolean longClick) {
        int id = view.getId();
        try {
            if (id == R.id.iv_camera_lock) {
                Intent camera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                camera.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(camera);
                removeLockScreen();
            } else if (id == R.id.iv_share_details_lock) {
                ShareHelper.shareApp(this);
                removeLockScreen();
            } else if (id == R.id.iv_rate_details_lock) {
                ShareHelper.rateApp(this);
                removeLockScreen();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
