/*
 * Decides, on each broadcast it receives, whether the lock screen service should run. When
 * phone-state permission is granted, it first copies the current call state into the two flags. It
 * then restarts ServiceLockScreen only if all of these hold: the network is up, the broadcast is
 * screen-on or boot-completed, no call is ringing or active, and the KEY_LOCK_SCREEN preference is
 * on. In every other case it asks WeatherUtils to stop the lock screen.
 */
package com.valmelin.live.weather.forecast.widget.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.util.PermissionHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * Both flags start false and change only when permission allows reading the call state;
     * without permission they keep their last values for this instance.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isInCall = false;

    private PreferenceHelper preferences;

    public LockScreenReceiver() {
        preferences = new PreferenceHelper();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isInCall = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isInCall = true;
                    isRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    // Ringing leaves isInCall as it was, so a call already in progress still
                    // blocks the lock screen.
                    isRinging = true;
                    break;
            }
        }

        if (WeatherUtils.isNetworkConnected(context) && isNeedStartLockScreen(action) && !isInCall && !isRinging && preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                Intent startLockScreenIntent = new Intent(context, ServiceLockScreen.class);
                // The action tells the service to show the lock screen now.
                startLockScreenIntent.setAction(action);

                // Stopping first means a service that is already running is restarted and gets
                // this action afresh.
                context.stopService(startLockScreenIntent);
                startLockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(startLockScreenIntent);
            }catch (Exception ex) {
                DebugLog.loge(ex);
            }
        } else {
            WeatherUtils.stopLockScreen(context);
        }
    }

    private boolean isNeedStartLockScreen(String action) {
        // Expects a non-null action; any other broadcast, such as screen-off, falls to the stop
        // branch in onReceive.
        return action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED);
    }
}
