/*
 * Drives the app under Robolectric from its launcher: the first run's unit choices, the main
 * screen's pager of saved places and its wrap-around, the drawer's entries and switches, and the
 * ways the back key leaves the app. Each test stores preferences and places through
 * PreferenceHelper and Preference before launching, because the screens read them when they start.
 * startMain saves KEY_REMEMBER and then casts the settled activity to MainActivity, so the
 * launcher must pass straight through once that key is set. The pager moves by smooth scrolling,
 * so swipeTo and drag are followed by frames and then Device.settle. Page temperatures are
 * compared with the forecast JSON read from the same UrlBuilder URL, so the expected value is the
 * server's own.
 */
package com.valmelin.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.center.lib.RateDialogActivity;
import com.valmelin.live.weather.forecast.widget.activities.MyLocationActivity;
import com.valmelin.live.weather.forecast.widget.activities.NotificationSetting;
import com.valmelin.live.weather.forecast.widget.activities.SettingActivity;
import com.valmelin.live.weather.forecast.widget.adapters.WeatherPagerAdapter;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.location.Geometry;
import com.valmelin.live.weather.forecast.widget.models.location.Location;
import com.valmelin.live.weather.forecast.widget.network.UrlBuilder;
import com.valmelin.live.weather.forecast.widget.news.WeatherNewsSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.Device;

/** Issue 4: the launcher's first-run settings, the main screen's pages and drawer, and leaving it. */
public class StartTest extends AppTest {

    @Test
    public void firstStartSavesTheChosenUnitsAndLaterStartsGoStraightToTheMainScreen() throws Exception {
        // With no units saved yet, the first launch must stop on SettingActivity and not finish
        // it.
        Activity settings = Device.launchApp();
        assertTrue(settings instanceof SettingActivity && !settings.isFinishing());
        // Each setting row is clicked first, and then the option is found by its exact label
        // anywhere in the activity's view tree. Here that means °F and miles.
        settings.findViewById(R.id.layout_temp_setting).performClick();
        viewWithText(settings.getWindow().getDecorView(), app.getString(R.string.F)).performClick();
        settings.findViewById(R.id.layout_wind_speed_setting_setting).performClick();
        viewWithText(settings.getWindow().getDecorView(), app.getString(R.string.distance_mi)).performClick();
        settings.findViewById(R.id.tvDone).performClick();
        Activity first = Device.settle();
        assertTrue(first instanceof MainActivity);
        // The Fahrenheit choice is stored as the string "true", not as a boolean. The mile unit is
        // stored as index 1 under the wind-speed key.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals(1, PreferenceHelper.getIntSPR("key_wind_speed_unit", app, 0));

        // A later launch finishes the launcher activity at once, and settling gives a MainActivity
        // that is a different instance from the first.
        Activity again = Device.launchApp();
        assertTrue(again.isFinishing());
        Activity second = Device.settle();
        assertTrue(second instanceof MainActivity && second != first);
    }

    @Test
    public void savedPlacesShowTheirWeatherAndSwipingChangesThePlaceAndGoesRound() throws Exception {
        // Both places are saved before the launch, so the pager is built with them in the order
        // they were added.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        savePlace("Paris, France", 48.86, 2.35);
        savePlace("Tokyo, Japan", 35.68, 139.69);
        MainActivity main = startMain();
        ViewPager pager = main.findViewById(R.id.pager);
        // The first saved place is on page 1, not page 0. With two places, pages 1 and 2 hold
        // Paris and Tokyo, and page 3 is the ad page.
        assertEquals(1, pager.getCurrentItem());
        assertPageShows(main, pager, "Paris, France", 48.86, 2.35);

        // The drag moves left by 70% of the pager's width. That is far enough for the pager to
        // settle on the next page rather than snap back.
        drag(main, pager, -0.7f * pager.getWidth(), 0); // a finger swipe to the next place
        frames(pager);
        Device.settle();
        assertEquals(2, pager.getCurrentItem());
        assertPageShows(main, pager, "Tokyo, Japan", 35.68, 139.69);

        swipeTo(pager, 3); // the ad page the code keeps last, then past the end: round to the first place
        // Moving to page 4, one past the ad page, lands back on page 1. The check uses both the
        // page index and the title.
        swipeTo(pager, 4);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Paris, France", title(main));
    }

    @Test
    public void drawerEntriesDoWhatTheyName() throws Exception {
        savePlace("Paris, France", 48.86, 2.35);
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ViewPager pager = main.findViewById(R.id.pager);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The loop clicks every ImageButton child of the toolbar, which is how the drawer toggle
        // is reached here. The drawer then needs frames to finish sliding before isDrawerOpen is
        // true.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        main.findViewById(R.id.tv_nav_my_locations).performClick();
        // nextStarted consumes intents from the application's started-activity queue in order.
        // Each entry's intent is therefore taken before the next entry is clicked.
        assertEquals(MyLocationActivity.class.getName(), nextStarted().getComponent().getClassName());
        // With one place, page 2 is the ad page. The current-place entry shows page 1's place and
        // moves the pager back to page 1.
        swipeTo(pager, 2);
        TextView currentPlace = main.findViewById(R.id.tv_nav_current_place);
        assertEquals("Paris, France", currentPlace.getText().toString());
        currentPlace.performClick();
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.tv_nav_units).performClick();
        Intent units = nextStarted();
        assertEquals(SettingActivity.class.getName(), units.getComponent().getClassName());
        // The units entry opens the same SettingActivity as the first run, but marks it with
        // key_resetting_unit set to true.
        assertTrue(units.getBooleanExtra("key_resetting_unit", false));
        main.findViewById(R.id.tv_nav_notification_times).performClick();
        assertEquals(NotificationSetting.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.tv_nav_more_apps).performClick();
        assertTrue(nextStarted().getDataString().contains("developer"));

        // daily weather news: the switch sets the feature, asks for the overlay permission, and
        // follows the feature when something else turns it off
        CompoundButton news = main.findViewById(R.id.sw_nav_weather_news);
        // The news switch starts checked. Clicking its row toggles the stored setting, and turning
        // it back on shows a dialog. Turning the feature off through WeatherNewsSettings alone
        // must uncheck the switch too.
        assertTrue(news.isChecked());
        main.findViewById(R.id.ll_nav_weather_news).performClick();
        assertFalse(WeatherNewsSettings.isWeatherNewsEnabled(app));
        main.findViewById(R.id.ll_nav_weather_news).performClick();
        assertTrue(WeatherNewsSettings.isWeatherNewsEnabled(app));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        WeatherNewsSettings.setWeatherNewsEnabled(app, false);
        assertFalse(news.isChecked());

        // automatic background: the same setting as the main screen's icon
        CompoundButton autoBg = main.findViewById(R.id.sw_nav_auto_change_bg);
        assertTrue(autoBg.isChecked());
        main.findViewById(R.id.ll_nav_auto_change_bg).performClick();
        // The default passed to each read is the opposite of the expected value, so an unsaved key
        // cannot make the assertion pass. The main screen's own icon flips the same key back, and
        // the drawer switch follows it.
        assertFalse(new PreferenceHelper().getBooleanSPR("key_auto_change_bg", app, true));
        main.findViewById(R.id.auto_change_bg).performClick();
        assertTrue(new PreferenceHelper().getBooleanSPR("key_auto_change_bg", app, false));
        assertTrue(autoBg.isChecked());
    }

    @Test
    public void backOffersTheRatePromptAndFinishesOnceItIsAnswered() throws Exception {
        savePlace("Paris, France", 48.86, 2.35);
        MainActivity main = startMain();
        // With no rate count stored, back does not finish the main screen. It opens
        // RateDialogActivity, and the main screen finishes only after "later" is chosen there.
        pressBack(main);
        Activity rate = Device.settle();
        assertTrue(rate instanceof RateDialogActivity);
        assertFalse(main.isFinishing());
        viewWithText(rate.getWindow().getDecorView(), app.getString(R.string.rate_later)).performClick();
        Device.settle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void onceRatedBackAsksBeforeExitingUnlessToldNeverToAsk() throws Exception {
        // Storing a rate count of 3 in the rate dialog's preferences makes back show an exit
        // AlertDialog instead of the rate prompt.
        app.getSharedPreferences(RateDialogActivity.PREF_NAME, 0).edit()
                .putInt(RateDialogActivity.KEY_RATE_COUNT, 3).commit();
        savePlace("Paris, France", 48.86, 2.35);
        MainActivity main = startMain();
        pressBack(main);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());
        ((CheckBox) dialog.findViewById(R.id.cb_never_show_again)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertTrue(main.isFinishing());

        MainActivity next = startMain();
        pressBack(next);
        assertTrue(next.isFinishing());
    }

    @Test
    public void newProcessWithTheCurrentPlaceNotFoundYetShowsTheSavedPlaces() throws Exception {
        // a new process: no current place is cached, none is saved, and the setting is on
        ReflectionHelpers.setStaticField(ApplicationModules.class, "currentAddress", null);
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        savePlace("Paris, France", 48.86, 2.35);
        MainActivity main = startMain();
        ViewPager pager = main.findViewById(R.id.pager);
        swipeTo(pager, 2);
        assertPageShows(main, pager, "Paris, France", 48.86, 2.35);
    }

    private MainActivity startMain() throws Exception {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Device.launchApp();
        return (MainActivity) Device.settle();
    }

    /**
     * addDataBase adds one place at a time. Calling order therefore sets page order: the first
     * call lands on page 1 in the pager tests.
     */
    private void savePlace(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addDataBase(app, address);
    }

    private static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    private static void swipeTo(ViewPager pager, int page) throws Exception {
        // setCurrentItem with smooth scrolling only starts the animation. frames runs it to the
        // end, and settle then lets the page change take effect.
        pager.setCurrentItem(page, true);
        frames(pager);
        Device.settle();
    }

    /** Runs the frames of the view's scroll animation, as the device's drawing would (a second's worth). */
    private static void frames(View view) {
        // 60 frames of 16 ms is about 0.96 s of animation. computeScroll advances the scroller
        // each frame, and idleFor moves the paused main looper's clock by the same step.
        for (int i = 0; i < 60; i++) {
            view.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static void pressBack(Activity activity) {
        // Both the down and up events are sent, because an Activity handles the back key on key up
        // after tracking the key down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** The page in front shows the place in the title and its current temperature (°F) from the server. */
    private static void assertPageShows(Activity main, ViewPager pager, String name, double lat, double lng)
            throws Exception {
        assertEquals(name, title(main));
        String json;
        // The expected value is read from the same forecast URL the app uses, so it matches the
        // data behind the page and needs no fixed number.
        try (InputStream in = new URL(UrlBuilder.forecastUrl(lat, lng)).openStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        double expected = new JSONObject(json).getJSONObject("currently").getDouble("temperature");
        View page = ((WeatherPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
        TextView temperature = page.findViewById(R.id.tvTemperature);
        // The check polls until the text is a whole number, possibly negative, within 1 of the
        // server value. For example, 71.6 accepts "72" or "71" but not "70".
        waitUntil(() -> temperature.getText().toString().matches("-?\\d+")
                && Math.abs(Integer.parseInt(temperature.getText().toString()) - expected) <= 1);
    }

    private static View viewWithText(View view, String text) {
        // The search is depth-first and returns the first clickable TextView whose text matches
        // exactly. contentEquals also accepts styled text. The method returns null when nothing
        // matches, so a caller's performClick would then throw.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
