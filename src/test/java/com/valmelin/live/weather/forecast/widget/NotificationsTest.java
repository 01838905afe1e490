/*
 * Robolectric tests that drive the app's screens through the Device helper, then check what the
 * app scheduled with the shadow AlarmManager and what it posted to the shadow NotificationManager.
 * Before each test, savePlace leaves exactly one saved place, at 21.03,105.85, with Celsius
 * selected. The helpers read the weather cached for that place and build the expected notification
 * text from it with the app's own WeatherUtils conversions, so the assertions follow whatever
 * weather was fetched rather than fixed numbers. Alarms are told apart by the service their
 * PendingIntent starts and by its request code, and notifications by id: 1100 for the morning
 * alarm's post and 1101 for the ongoing one.
 */
package com.valmelin.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.valmelin.live.weather.forecast.widget.activities.NotificationSetting;
import com.valmelin.live.weather.forecast.widget.activities.SettingActivity;
import com.valmelin.live.weather.forecast.widget.adapters.WeatherPagerAdapter;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.location.Geometry;
import com.valmelin.live.weather.forecast.widget.models.location.Location;
import com.valmelin.live.weather.forecast.widget.models.weather.Currently;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.service.AlarmService;
import com.valmelin.live.weather.forecast.widget.service.NotificationService;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import standin.Device;

/** Units re-entry, notification times, and the daily and ongoing weather notifications. */
public class NotificationsTest extends AppTest {
    /**
     * Cache key of the saved place, as "lat,lng". It matches the coordinates savePlace stores and
     * is used both to read the cached weather and to overwrite it with OLD.
     */
    private static final String HANOI = "21.03,105.85";
    /**
     * Cached weather whose updatedTime is 0, so it is far more than a minute old; writing it
     * forces the app to fetch again before waitForFreshWeatherIn can pass.
     */
    private static final String OLD = "{\"currently\":{\"temperature\":-40,\"summary\":\"Old\",\"icon\":\"clear-day\"},\"updatedTime\":0}";

    /**
     * Runs before each test: turns off current-location use, stores the Celsius choice, and saves
     * Hanoi as the only address, so every screen and service works on this one place.
     */
    @Before
    public void savePlace() {
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        // The flag is stored as the string "false", which keeps the "°C" format that expectedText
        // assumes until a test changes the units.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
        Address hanoi = new Address("Hanoi, Vietnam", false);
        hanoi.setGeometry(new Geometry(new Location(21.03, 105.85)));
        Preference.saveDataBase(app, Collections.singletonList(hanoi));
    }

    private WeatherEntity weather() {
        return ApplicationModules.getInstants().getWeatherData(app, HANOI);
    }

    /**
     * Math.round gives the nearest whole degree and rounds halves up, so 21.5 becomes 22, the
     * whole number the screens and notifications are expected to show.
     */
    private static long celsius(double fahrenheit) {
        return Math.round(WeatherUtils.fahrenheitToCelsius(fahrenheit));
    }

    /** The notification text that the app builds for the cached weather, in °C. */
    private String expectedText() {
        // Reads the cache on every call, so after a refetch the expected text follows the new
        // data.
        Currently now = weather().getCurrently();
        return celsius(now.getTemperature()) + "°C (" + WeatherUtils.localizeSummary(now.getSummary(), app) + ")";
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The scheduled alarms that start the service, with the request code given (any when -1). */
    private List<ScheduledAlarm> alarms(Class<?> service, int code) {
        // Keeps the alarms whose PendingIntent targets the given service class and, unless code is
        // negative, whose request code matches. For example, (AlarmService.class, 111) keeps only
        // the morning alarm, while -1 keeps all three daily alarms.
        return alarms().getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())
                        && (code < 0 || shadowOf(a.operation).getRequestCode() == code))
                .collect(Collectors.toList());
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null", so the comparisons fail
        // instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** Waits until the cached weather was fetched just now and the notification shows it. */
    private void waitForFreshWeatherIn(int id) throws InterruptedException {
        // Both waits are needed, in this order: first the cache must have been rewritten within
        // the last 60 seconds, which replaces OLD's time 0; then the notification must exist and
        // match the text built from that fresh cache.
        waitUntil(() -> System.currentTimeMillis() - weather().getUpdatedTime() < 60000);
        waitUntil(() -> notification(id) != null && expectedText().equals(text(notification(id), Notification.EXTRA_TEXT)));
    }

    /** The text of a view of the main screen's shown page. */
    private static String page(Activity main, int id) {
        // The shown page's view comes from the fragment that WeatherPagerAdapter holds for the
        // current item; the cast assumes the pager uses that adapter.
        ViewPager pager = main.findViewById(R.id.pager);
        View page = ((WeatherPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Taps a row of the settings screen, then the drop-down entry with the text given. */
    private static void choose(Activity screen, int row, int entry) {
        // Clicking the row opens a drop-down inside popup_parrent. The assertion fails if no entry
        // carries the given string's text.
        screen.findViewById(row).performClick();
        assertTrue(tapText(screen.findViewById(R.id.popup_parrent), screen.getString(entry)));
    }

    /**
     * Depth-first search that clicks the first TextView whose text matches exactly and returns
     * that click's result. It returns false when no view matches.
     */
    private static boolean tapText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the toolbar's navigation icon, which leaves the screen. */
    private static void tapBackArrow(Activity screen) {
        // The navigation icon is drawn in an ImageButton child of the Toolbar, so clicking each
        // ImageButton child fires the back arrow. The final check confirms that the screen began
        // finishing.
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }

    /** Picks a time for a slot of the notification screen in the time picker it opens. */
    private static void pickTime(NotificationSetting screen, int row, int hour, int minute) throws Exception {
        // The row starts the picker for a result. Here the test launches the picker itself, sets
        // the hour and minute, and presses Done.
        screen.findViewById(row).performClick();
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        Activity picker = Device.launch(request.intent);
        TimePicker timePicker = picker.findViewById(R.id.time_picker);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        picker.findViewById(R.id.btn_time_picker_done).performClick();
        // The result is handed back with the original request intent, as the system would do after
        // the picker closes.
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void unitsReentryShowsTheMainScreenInTheNewUnits() throws Exception {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Device.launchApp();
        Activity main = Device.settle();
        Currently now = weather().getCurrently();
        // In metric mode the temperature is the cached value converted to °C, and the wind is
        // converted from miles to whole km/h.
        assertEquals("" + celsius(now.getTemperature()), page(main, R.id.tvTemperature));
        assertEquals(Math.round(WeatherUtils.milesToKm(now.getWindSpeed())) + " km/h", page(main, R.id.tvWindSpeed));

        // Opening the units screen and leaving by the back arrow must return to the same main
        // activity instance.
        main.findViewById(R.id.tv_nav_units).performClick();
        tapBackArrow(Device.settle());
        assertEquals(main, Device.settle());
        main.findViewById(R.id.tv_nav_units).performClick();
        Activity units = Device.settle();
        assertTrue(units instanceof SettingActivity);
        // Opened from the main screen, the units screen hides its notification section.
        assertEquals(View.GONE, units.findViewById(R.id.ll_nottif_setting).getVisibility());
        choose(units, R.id.layout_temp_setting, R.string.F);
        choose(units, R.id.layout_wind_speed_setting_setting, R.string.distance_mi);
        choose(units, R.id.layout_pressure_setting, R.string.mmhg_str);
        units.findViewById(R.id.tvDone).performClick();
        Activity back = Device.settle();

        assertTrue(units.isFinishing());
        assertTrue(back instanceof MainActivity);
        now = weather().getCurrently();
        double pressure = weather().getDaily().getData().get(0).getPressure();
        // After switching to °F, mph and mmHg, the cached temperature and wind are shown only
        // rounded, with no conversion, and the pressure comes from the first daily entry.
        assertEquals("" + Math.round(now.getTemperature()), page(back, R.id.tvTemperature));
        assertEquals(Math.round(now.getWindSpeed()) + " mph", page(back, R.id.tvWindSpeed));
        assertEquals(WeatherUtils.formatMmHg(pressure) + " mmHg", page(back, R.id.tvPressure));
    }

    @Test
    public void aChosenMorningTimeIsShownAndScheduledAndTheToggleOffCancelsTheThreeAlarms() throws Exception {
        // Turning on the toggle schedules three AlarmService alarms.
        NotificationSetting screen = (NotificationSetting) Device.launch(new Intent(app, NotificationSetting.class));
        screen.findViewById(R.id.toggle_notiff_show).performClick();
        assertEquals(3, alarms(AlarmService.class, -1).size());

        pickTime(screen, R.id.layout_morning_notify, 7, 5);
        // The afternoon slot follows the morning slot by five hours: picking 7:05 AM shows 12:05
        // PM.
        assertEquals("7:05 AM", ((TextView) screen.findViewById(R.id.tv_morning_time)).getText().toString());
        assertEquals("12:05 PM", ((TextView) screen.findViewById(R.id.tv_afternoon_time)).getText().toString());
        // The alarm with request code 111 carries the morning time.
        ScheduledAlarm morning = alarms(AlarmService.class, 111).get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(morning.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        // The alarm must fire later than now and repeat once a day.
        assertTrue(morning.triggerAtTime > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY, morning.interval);
        // Rescheduling replaces the morning alarm rather than adding one, so there are still three
        // alarms.
        assertEquals(3, alarms(AlarmService.class, -1).size());
        // Hour 0 is shown in 12-hour form, so 0:20 appears as "12:20 AM".
        pickTime(screen, R.id.layout_morning_notify, 0, 20);
        assertEquals("12:20 AM", ((TextView) screen.findViewById(R.id.tv_morning_time)).getText().toString());

        // A second tap cancels all three alarms and stores "false" for the daily setting.
        screen.findViewById(R.id.toggle_notiff_show).performClick();
        assertEquals(0, alarms(AlarmService.class, -1).size());
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        tapBackArrow(screen);
    }

    @Test
    public void dailyNotificationsChosenAtFirstStartAreAllScheduledAhead() throws Exception {
        // The morning hour has passed today (except in the first hour of the day).
        PreferenceHelper.saveIntSPR("key_notiff_hour_morning", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 23) % 24, app);
        // On first start, launchApp lands on the settings screen. Checking the daily toggle and
        // pressing Done must put all three alarms in the future, so the morning slot whose hour
        // has passed (13 when run at 14:10) has to be set for a later day.
        Activity settings = Device.launchApp();
        ((CompoundButton) settings.findViewById(R.id.tgNotifi_settings)).setChecked(true);
        settings.findViewById(R.id.tvDone).performClick();
        Device.settle();
        assertEquals(3, alarms(AlarmService.class, -1).size());
        for (ScheduledAlarm alarm : alarms(AlarmService.class, -1)) {
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        }
    }

    @Test
    public void theMorningAlarmAtItsHourPostsThePlacesWeatherAfterFetchingOldData() throws Exception {
        // Waits out the last 30 seconds of an hour, so the hour read below is still current when
        // the alarm fires.
        while (Calendar.getInstance().get(Calendar.MINUTE) == 59 && Calendar.getInstance().get(Calendar.SECOND) > 30) {
            Thread.sleep(1000);
        }
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The morning slot is the current hour and the night slot twelve hours away; run at 9:xx,
        // this stores 9 and 21.
        PreferenceHelper.saveIntSPR("key_notiff_hour_morning", hour, app);
        PreferenceHelper.saveIntSPR("key_notiff_hour_night", (hour + 12) % 24, app);
        // Stale data is cached so that the post below has to fetch again first.
        PreferenceHelper.saveWeatherData(app, HANOI, OLD);
        Device.launch(new Intent(app, NotificationSetting.class)).findViewById(R.id.toggle_notiff_show).performClick();

        // Firing the alarm with request code 113 at this hour posts no notification 1100. Firing
        // 111, whose hour is now, does post it, after refetching.
        alarms().fireAlarm(alarms(AlarmService.class, 113).get(0));
        Device.settle();
        assertNull(notification(1100));

        alarms().fireAlarm(alarms(AlarmService.class, 111).get(0));
        Device.settle();
        waitForFreshWeatherIn(1100);
        assertEquals("Hanoi, Vietnam", text(notification(1100), Notification.EXTRA_TITLE));
    }

    @Test
    public void theOngoingNotificationShowsIsRefreshedByItsAlarmAndStopsWhenTurnedOff() throws Exception {
        // The ongoing flag is set before the main screen starts. The main screen then posts
        // notification 1101 and schedules a half-hourly NotificationService alarm.
        new PreferenceHelper().saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        Device.launch(new Intent(app, MainActivity.class));
        Device.settle();
        assertEquals("Hanoi, Vietnam", text(notification(1101), Notification.EXTRA_TITLE));
        assertEquals(expectedText(), text(notification(1101), Notification.EXTRA_TEXT));
        ScheduledAlarm every30 = alarms(NotificationService.class, -1).get(0);
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, every30.interval);

        // Stale data followed by the repeating alarm: the notification must refresh from a new
        // fetch.
        PreferenceHelper.saveWeatherData(app, HANOI, OLD);
        alarms().fireAlarm(every30);
        Device.settle();
        waitForFreshWeatherIn(1101);

        Activity settings = Device.launchApp();
        // Switching the ongoing toggle off and pressing Done cancels the service's alarm and
        // removes notification 1101.
        settings.findViewById(R.id.tg_notifi_second_settings).performClick();
        settings.findViewById(R.id.tvDone).performClick();
        Device.settle();
        assertTrue(alarms(NotificationService.class, -1).isEmpty());
        // the service stopped, and with it its notification
        assertNull(notification(1101));
    }

    @Test
    public void blockedNotificationsShowThePromptAndScheduleNothing() throws Exception {
        // With notifications blocked at the system level, both toggles are unclickable even though
        // the daily setting is stored as "true", and pressing Done shows the prompt to enable
        // them.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
        Activity settings = Device.launchApp();
        assertFalse(settings.findViewById(R.id.tgNotifi_settings).isClickable());
        assertFalse(settings.findViewById(R.id.tg_notifi_second_settings).isClickable());
        settings.findViewById(R.id.tvDone).performClick();
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());

        NotificationSetting screen = (NotificationSetting) Device.launch(new Intent(app, NotificationSetting.class));
        assertFalse(screen.findViewById(R.id.toggle_notiff_show).isClickable());
        // Picking a time still updates the label, but it must schedule nothing with either
        // service.
        pickTime(screen, R.id.layout_morning_notify, 8, 30);
        assertEquals("8:30 AM", ((TextView) screen.findViewById(R.id.tv_morning_time)).getText().toString());
        Device.settle();
        assertTrue(alarms(AlarmService.class, -1).isEmpty() && alarms(NotificationService.class, -1).isEmpty());
    }
}
