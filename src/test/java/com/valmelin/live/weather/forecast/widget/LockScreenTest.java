/*
 * Tests the lock-screen weather overlay under Robolectric. firstRun sets the lock toggle on the
 * first-run settings and presses Done. screenOn broadcasts ACTION_SCREEN_ON and settles, and
 * overlay finds the lock screen as a ViewPager among the views added to the window manager. The
 * tests check the overlay's content against the cached forecast, unlocking by dragging the unlock
 * bar, the settings dialog's notification and lock toggles with their alarms and service stop,
 * refusal of the overlay permission, and screen-on and boot with and without a call in progress.
 * ShadowSettings.setCanDrawOverlays is set before any launch, because the settings screen asks for
 * the permission when it is missing.
 */
package com.valmelin.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.weather.Currently;
import com.valmelin.live.weather.forecast.widget.service.AlarmService;
import com.valmelin.live.weather.forecast.widget.service.ServiceLockScreen;
import com.valmelin.live.weather.forecast.widget.weather.UnlockBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.Calendar;
import java.util.TimeZone;

import standin.Device;

/**
 * Issue 12: the lock-screen weather, from the first-run settings' toggle through MainActivity,
 * ServiceLockScreen, LockScreenReceiver and LockScreenPagerAdapter.
 */
public class LockScreenTest extends AppTest {

    /** Runs the first-run settings with the lock-screen toggle as given, then the main screen. */
    private void firstRun(boolean lockScreen) throws Exception {
        // On first run, launchApp returns the settings screen rather than MainActivity.
        Activity settings = Device.launchApp();
        ((CompoundButton) settings.findViewById(R.id.tgLock_settings)).setChecked(lockScreen);
        settings.findViewById(R.id.tvDone).performClick();
        Device.settle();
    }

    /** The screen turns on; returns the lock screen's overlay, or null. */
    private ViewPager screenOn() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Device.settle();
        return overlay();
    }

    private ViewPager overlay() {
        // Returns the first ViewPager added to the window manager. Null means no overlay is
        // showing.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof ViewPager) {
                return (ViewPager) view;
            }
        }
        return null;
    }

    private Currently cachedWeather() {
        Address place = ApplicationModules.getCurrentAddress(app);
        // The cache key is latitude and longitude joined by a comma, the same form HomePageTest
        // uses for PLACE.
        return ApplicationModules.getInstants().getWeatherData(app, place.getGeometry().getLocation().getLat()
                + "," + place.getGeometry().getLocation().getLng()).getCurrently();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x) {
        // A single-pointer event with zero down and event times, at x and at the view's vertical
        // middle.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Events from obtain are pooled, so each one is recycled after dispatch.
        event.recycle();
    }

    @Test
    public void lockScreenOnShowsTheWeatherOnScreenOn_unlockRemovesIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        firstRun(true);
        assertFalse("the service listens for screen-on",
                shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());

        ViewPager lock = screenOn();
        assertNotNull(lock);
        Currently now = cachedWeather();
        String celsius = String.valueOf(Math.round((now.getTemperature() - 32) / 1.8));
        // The overlay may pad a one-digit temperature with a zero. The lookahead strips one
        // leading zero only when another digit follows, so "07" becomes "7" while "0" stays "0".
        assertEquals(celsius, text(lock, R.id.tv_temperature_lock).replaceFirst("^0(?=\\d)", ""));
        assertFalse(text(lock, R.id.tv_summary_lock).isEmpty());
        assertTrue(text(lock, R.id.tv_temperature_max_lock).startsWith(app.getString(R.string.max_temperature)));
        // The clock must show a two-digit hour and minute, as in 09:05.
        assertTrue(text(lock, R.id.tv_time_hour_lock).matches("\\d\\d:\\d\\d"));
        assertTrue(((RecyclerView) lock.findViewById(R.id.rv_hour_weather)).getAdapter().getItemCount() > 0);

        UnlockBar bar = lock.findViewById(R.id.iv_unlock);
        // The bar is wider than it is tall, so a drag along x covers its length.
        assertTrue(bar.getWidth() > bar.getHeight());
        // Drags from x = 1 to the bar's full width, then lifts. Idling the main looper lets posted
        // work run before the overlay is checked.
        touch(bar, MotionEvent.ACTION_DOWN, 1);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth());
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth());
        ShadowLooper.idleMainLooper();
        assertFalse(lock.isAttachedToWindow());
    }

    /**
     * Counts scheduled alarms whose saved PendingIntent targets AlarmService, so other alarms are
     * left out of the daily-notification count.
     */
    private int dailyAlarms() {
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            count += AlarmService.class.getName().equals(intent.getComponent().getClassName()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void detailsPageInChosenUnits_settingsDialogTurnsLockAndNotificationOff() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        firstRun(true);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, app);   // mph
        PreferenceHelper.saveIntSPR("key_pressure_unit", 0, app);     // mmHg
        ViewPager lock = screenOn();
        Currently now = cachedWeather();
        assertEquals(String.valueOf(Math.round(now.getTemperature())), text(lock, R.id.tv_temperature_lock_details));
        // Fahrenheit shows as a lower-case "f" on the details page.
        assertEquals("f", text(lock, R.id.tv_type_temperature_details));
        assertEquals(Math.round(now.getWindSpeed()) + " " + app.getString(R.string.distance_mi),
                text(lock, R.id.tv_wind_speed_details));
        assertTrue(text(lock, R.id.tvPressureLock).endsWith(app.getString(R.string.mmhg_str)));

        lock.findViewById(R.id.iv_setting_lock).performClick();
        Dialog menu = null;
        // Keeps the last shown dialog that holds tvDoneLock, skipping any other dialogs shown
        // earlier.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            menu = shown.findViewById(R.id.tvDoneLock) != null ? shown : menu;
        }
        assertTrue(menu.isShowing());
        CompoundButton notification = menu.findViewById(R.id.tg_notifi_screen_menu);
        boolean wasOn = notification.isChecked();
        notification.performClick();
        // Turning notifications on schedules three AlarmService alarms, and turning them off
        // cancels all three. The count therefore flips between 3 and 0 whichever way the toggle
        // started.
        assertEquals(wasOn ? 0 : 3, dailyAlarms());
        assertEquals(!wasOn, Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app)));
        notification.performClick();
        assertEquals(wasOn ? 3 : 0, dailyAlarms());

        CompoundButton lockToggle = menu.findViewById(R.id.tg_lock_screen_menu);
        assertTrue(lockToggle.isChecked());
        // Drains stop records left by earlier steps, so the next read returns only the stop caused
        // by the lock toggle.
        while (shadowOf(app).getNextStoppedService() != null) {
            // earlier stops
        }
        lockToggle.performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ServiceLockScreen.class.getName(), stopped.getComponent().getClassName());
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", app));
    }

    @Test
    public void dailyNotificationsTurnedOnInTheEveningStartFromTomorrow() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now 23 o'clock, after the 6, 12 and 18 o'clock notifications
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 23 − utcHour folded into −12..+11. At 10 UTC, (59 − 10) % 24 − 12 = −11,
        // giving "GMT-11:00" and a local hour of 23. %+03d keeps the sign and two digits, as in
        // "+05".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (59 - utcHour) % 24 - 12)));
        try {
            ShadowSettings.setCanDrawOverlays(true);
            firstRun(true);
            // Stored as off so the single click below turns notifications on.
            PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", app);
            screenOn().findViewById(R.id.iv_setting_lock).performClick();
            Dialog menu = null;
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                menu = shown.findViewById(R.id.tvDoneLock) != null ? shown : menu;
            }
            menu.findViewById(R.id.tg_notifi_screen_menu).performClick();
            assertEquals(3, dailyAlarms());
            for (ShadowAlarmManager.ScheduledAlarm alarm :
                    shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                boolean daily = AlarmService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
                // Every AlarmService alarm must trigger after now. With the local hour at 23, all
                // three fall on the next day.
                assertTrue(!daily || alarm.getTriggerAtMs() > System.currentTimeMillis());
            }
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void noOverlayPermissionLeavesItOff_thenScreenOnShowsNothing() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        Activity settings = Device.launchApp();
        CompoundButton toggle = settings.findViewById(R.id.tgLock_settings);
        toggle.setChecked(true);
        // Without overlay permission, checking the toggle starts the system overlay-permission
        // screen for a result.
        Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // Cancelling that screen must uncheck the toggle, so KEY_LOCK_SCREEN stays false after
        // Done.
        shadowOf(settings).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertFalse(toggle.isChecked());
        settings.findViewById(R.id.tvDone).performClick();
        Device.settle();
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", app));

        // Even after a boot broadcast, screen-on shows no overlay when the lock screen was left
        // off.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(screenOn());
    }

    @Test
    public void bootShowsTheLockScreen_notDuringACall() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        firstRun(true);
        // READ_PHONE_STATE is granted so the call state set next can be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // An off-hook call keeps the overlay from showing on screen-on.
        assertNull(screenOn());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Once the call is idle, a boot broadcast alone brings the overlay up, with no further
        // screen-on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.settle();
        assertNotNull(overlay());
    }
}
