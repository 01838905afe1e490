/*
 * Checks the daily weather pop-up end to end under Robolectric. Enabling the feature schedules a
 * repeating alarm, firing it while the app is paused shows a dialog built from the first saved
 * place's weather, and the dialog's links and the drawer switch act on it. Setup saves a single
 * place with metric units, grants the overlay permission and pauses BaseApplication; teardown
 * resumes it. fireNewsAlarm compares dialog counts before and after firing, so each call sees at
 * most one new pop-up. nextDay clears the shown-today flag so a test can fire the alarm again.
 */
package com.valmelin.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.google.gson.Gson;

import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.fragments.NavigationDrawerFragment;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.location.Geometry;
import com.valmelin.live.weather.forecast.widget.models.location.Location;
import com.valmelin.live.weather.forecast.widget.models.weather.Currently;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.network.BaseApplication;
import com.valmelin.live.weather.forecast.widget.network.UrlBuilder;
import com.valmelin.live.weather.forecast.widget.news.ScreenStateReceiver;
import com.valmelin.live.weather.forecast.widget.news.WeatherNewsSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import standin.Device;
import standin.StandInServer;

/**
 * Issue 13: the daily weather pop-up, from the alarm through ScreenStateReceiver,
 * DailyNewsDIalogActivity and GetDataService to WeatherNewsDialog, and the drawer's switch.
 */
public class WeatherNewsTest extends AppTest {
    /**
     * Fetched once in setup and used by every test to inspect and fire the scheduled alarms.
     */
    private AlarmManager alarms;

    @Before
    public void savePlaceAndLeaveApp() {
        // saveDataBase replaces the whole list, so Hanoi is the only and therefore the first
        // place.
        Address hanoi = new Address("Hanoi, Vietnam", false);
        hanoi.setGeometry(new Geometry(new Location(21.0285, 105.8542)));
        Preference.saveDataBase(app, Collections.singletonList(hanoi));
        // Units are set to m/s and Celsius so the dialog's conversions can be checked against the
        // cached Fahrenheit and mph values.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, app);   // m/s
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
        ShadowSettings.setCanDrawOverlays(true);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        BaseApplication.pause();
    }

    @After
    public void backToApp() {
        BaseApplication.resume();
    }

    /** Fires the news alarm, lets the app work, and returns the dialog it showed, or null. */
    private Dialog fireNewsAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The count is taken before firing so that dialogs left over from earlier steps are not
        // read as the new pop-up.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(alarms).fireAlarm(alarm);
        Device.settle();
        int added = ShadowDialog.getShownDialogs().size() - shown;
        // More than one new dialog fails the test, because each firing may show only one pop-up.
        assertTrue("one pop-up at most, got " + added, added <= 1);
        return added == 1 ? ShadowDialog.getLatestDialog() : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void alarmShowsFirstPlacesWeatherOnceADay() throws Exception {
        WeatherNewsSettings.setWeatherNewsEnabled(app, true);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The alarm is set for 13:30 local time. It must also lie in the future, so it falls on
        // the next day when that time has passed, and it repeats daily.
        assertEquals(13, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        Dialog dialog = fireNewsAlarm();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        Address place = ApplicationModules.getAddressList(app).get(0);
        Currently now = ApplicationModules.getInstants().getWeatherData(app,
                ApplicationModules.getAddressId(place)).getCurrently();
        assertEquals("Hanoi, Vietnam", text(dialog, R.id.tv_address_name));
        // The cached temperature is in Fahrenheit and the dialog shows Celsius, possibly with a
        // leading zero. For example, 35.6 °F gives (35.6 - 32) / 1.8 = 2, the dialog may show
        // "02", and stripping one leading zero gives "2".
        assertEquals(String.valueOf(Math.round((now.getTemperature() - 32) / 1.8)),
                text(dialog, R.id.tvTemperature).replaceFirst("^0(?=\\d)", ""));
        assertEquals("C", text(dialog, R.id.tvTypeTemperature));
        // Wind is cached in mph and shown in m/s. For example, 10 mph × 0.44704 = 4.47, so the
        // text starts with "4 " and the m/s label. A rain probability of 0.35 ends as "35%".
        assertTrue(text(dialog, R.id.tvWind).startsWith(Math.round(now.getWindSpeed() * 0.44704) + " "
                + app.getString(R.string.distance_ms)));
        assertTrue(text(dialog, R.id.tv_rain_probability).endsWith(Math.round(now.getPrecipProbability() * 100) + "%"));

        dialog.dismiss();
        // A second firing on the same day must add no dialog. Only nextDay's clearing of the flag
        // allows another pop-up.
        assertNull("a second broadcast the same day shows nothing", fireNewsAlarm());
    }

    /** The pop-up was not shown yet today (the day goes on). */
    private void nextDay() {
        // The whole preferences file holding the shown-today flag is cleared, not just one key.
        app.getSharedPreferences("FLAG_SHOW_WEATHER_NEWS_KEY", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void cachedWeatherKeepsItsTimeSoItIsFetchedAgainOnceOld() throws Exception {
        WeatherNewsSettings.setWeatherNewsEnabled(app, true);
        fireNewsAlarm().dismiss();
        String key = ApplicationModules.getAddressId(ApplicationModules.getAddressList(app).get(0));
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, key);
        long tenMinutesAgo = System.currentTimeMillis() - 10 * 60 * 1000;
        // The entry is written back with an update time of ten minutes ago. The next pop-up must
        // come from this cache and leave the stored time unchanged, so the time is kept through
        // loading rather than replaced by the load time.
        cached.setUpdatedTime(tenMinutesAgo);
        PreferenceHelper.saveWeatherData(app, key, new Gson().toJson(cached));

        nextDay();
        assertNotNull("shown from the cache", fireNewsAlarm());
        assertEquals(tenMinutesAgo, ApplicationModules.getInstants().getWeatherData(app, key).getUpdatedTime());
    }

    @Test
    public void gotItClosesMoreDetailsAndAppSettingsOpenTheMainScreen() throws Exception {
        WeatherNewsSettings.setWeatherNewsEnabled(app, true);
        Dialog dialog = fireNewsAlarm();
        dialog.findViewById(R.id.btn_got_it).performClick();
        assertFalse(dialog.isShowing());
        // "Got it" only closes the dialog and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        nextDay();
        dialog = fireNewsAlarm();
        dialog.findViewById(R.id.btn_more_details).performClick();
        assertFalse(dialog.isShowing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // "More details" opens MainActivity without the OPEN_APP_SETTINGS extra, which only the
        // settings link should carry.
        assertFalse(main.hasExtra("OPEN_APP_SETTINGS"));

        nextDay();
        dialog = fireNewsAlarm();
        dialog.findViewById(R.id.tv_link_app_settings).performClick();
        assertFalse(dialog.isShowing());
        View screen = Device.settle().getWindow().getDecorView();
        assertEquals(MainActivity.class, Device.current().getClass());
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The drawer's slide advances as frames are drawn, so each of the ten passes draws into a
        // bitmap and then idles 100 ms.
        for (int i = 0; i < 10; i++) {   // the drawer slides open as frames are drawn
            screen.draw(new Canvas(frame));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerSwitchOffCancelsTheAlarm_noOverlayPermissionTurnsTheFeatureOff() throws Exception {
        // The app is resumed so that launching MainActivity happens in the foreground. The feature
        // is on by default, so its alarm already exists.
        BaseApplication.resume();
        MainActivity main = (MainActivity) Device.launch(new Intent(app, MainActivity.class));
        Device.settle();
        assertNotNull("on by default, its alarm is set", shadowOf(alarms).peekNextScheduledAlarm());
        Switch newsSwitch = main.findViewById(R.id.sw_nav_weather_news);
        assertTrue(newsSwitch.isChecked());
        main.findViewById(R.id.ll_nav_weather_news).performClick();
        assertFalse(WeatherNewsSettings.isWeatherNewsEnabled(app));
        // Switching off must also cancel the alarm. Afterwards, even a direct broadcast with the
        // seAlarmClock extra, sent while paused, starts nothing.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        BaseApplication.pause();
        app.sendBroadcast(new Intent(app, ScreenStateReceiver.class).putExtra("seAlarmClock", "true"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the overlay permission withdrawn, turning the switch on checks it and shows the
        // permission dialog. The next alarm then shows nothing, turns the feature off, and leaves
        // no alarm scheduled, and the switch follows.
        ShadowSettings.setCanDrawOverlays(false);
        main.findViewById(R.id.ll_nav_weather_news).performClick();
        assertTrue(newsSwitch.isChecked());
        assertTrue("asks for the permission", ShadowDialog.getLatestDialog().isShowing());
        assertNull(fireNewsAlarm());
        assertFalse(WeatherNewsSettings.isWeatherNewsEnabled(app));
        assertFalse("the switch follows", newsSwitch.isChecked());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void otherBroadcastsAndFailedLoadsShowNothing() throws Exception {
        WeatherNewsSettings.setWeatherNewsEnabled(app, true);
        BaseApplication.resume();
        // A broadcast with no extras while the app is in front must start no activity.
        app.sendBroadcast(new Intent(app, ScreenStateReceiver.class));   // no extras, app in front
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());

        BaseApplication.pause();
        StandInServer.stop();
        assertNull("no weather, no dialog", fireNewsAlarm());
        // Port 0 lets the server pick a free port, and the base URL is pointed at it. The second
        // alarm has no nextDay before it, so the failed load must not have used up the day.
        UrlBuilder.baseUrl = "http://127.0.0.1:" + StandInServer.start(0);
        assertNotNull("the day is not used up", fireNewsAlarm());
    }
}
