/*
 * Places each widget provider on Robolectric's app-widget host and checks what its views show: the
 * first saved place's name and Celsius temperature, switching places with next and previous, the
 * refresh spinner after success and failure, opening the app on the widget's place, and the
 * clock-tick redraws. Setup clears widget state, turns the current place off, saves Hanoi then
 * Paris, and empties the filters of the registered AppWidgetProviders. Weather comes from work
 * queued on RecordingJobScheduler, which fetch drains together with the main looper until the
 * place's entry has a non-zero update time. age sets that time back to zero, which both forces the
 * next refresh to fetch and makes fetch wait for a new save.
 */
package com.valmelin.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.location.Geometry;
import com.valmelin.live.weather.forecast.widget.models.location.Location;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.widgets.KWidgetProvider;
import com.valmelin.live.weather.forecast.widget.widgets.NewWidgetProviderTrans;
import com.valmelin.live.weather.forecast.widget.widgets.WidgetProvider;
import com.valmelin.live.weather.forecast.widget.widgets.WidgetStateStore;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.Device;
import standin.RecordingJobScheduler;
import standin.StandInServer;

/** Home-screen widgets placed on a Robolectric home screen, with weather from the stand-in server. */
public class WidgetsTest extends AppTest {
    /**
     * These keys match the widget's stored address id for each place, as the last test checks for
     * Hanoi. They are built from the place's latitude and longitude.
     */
    private static final String HANOI = "21.03,105.85";
    private static final String PARIS = "48.86,2.35";
    /**
     * Kept so that each helper can create widgets and read the views the host inflated for them.
     */
    private ShadowAppWidgetManager home;

    @Before
    public void savePlaces() {
        WidgetStateStore.resetWidgetState(app);
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
        Preference.saveDataBase(app, Arrays.asList(place("Hanoi, Vietnam", 21.03, 105.85),
                place("Paris, France", 48.86, 2.35)));
        home = shadowOf(AppWidgetManager.getInstance(app));
        // As on a device, an explicit broadcast reaches only the provider it names (Robolectric
        // also hands it to every receiver whose filter holds its action).
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof AppWidgetProvider) {
                // An empty IntentFilter matches no action, so each provider now receives only
                // broadcasts addressed to its class.
                receiver.intentFilter = new IntentFilter();
            }
        }
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private int place(Class<? extends AppWidgetProvider> kind) {
        // Every widget is created with the empty layout. Any named view read later must therefore
        // come from the provider's own update.
        return home.createWidget(kind, R.layout.view_widget_empty);
    }

    private String text(int widget, int id) {
        return ((TextView) home.getViewFor(widget).findViewById(id)).getText().toString();
    }

    private boolean spinning(int widget) {
        return home.getViewFor(widget).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE;
    }

    private void tap(int widget, int id) {
        home.getViewFor(widget).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private WeatherEntity weather(String key) {
        return ApplicationModules.getInstants().getWeatherData(app, key);
    }

    /** Runs the refresh work and waits, in real time (a cold start is slow), until the place's weather is saved. */
    private void fetch(String key) throws Exception {
        // Each pass runs the pending jobs, idles the main looper, and sleeps 20 ms, for up to 90 s
        // of real time. The loop ends once the entry exists with a non-zero update time and fails
        // at the deadline.
        for (long end = System.currentTimeMillis() + 90000; weather(key) == null || weather(key).getUpdatedTime() == 0; Thread.sleep(20)) {
            assertTrue("timed out fetching " + key, System.currentTimeMillis() < end);
            RecordingJobScheduler.runPendingWork();
            ShadowLooper.idleMainLooper();
        }
        // Settling after the save lets the provider redraw with the new data before the caller
        // reads text.
        Device.settle();
    }

    private static long celsius(double fahrenheit) {
        // The value is rounded to whole Fahrenheit before conversion. For example, 88.6 becomes
        // 89, and (89 - 32) / 1.8 = 31.67 gives 32, while converting 88.6 directly would give 31.
        return Math.round((Math.round(fahrenheit) - 32) / 1.8);
    }

    @Test
    public void placingEachKindDrawsTheFirstPlacesWeather() throws Exception {
        // Two plain widgets and one of each other kind share a single fetch. Every one must show
        // Hanoi, as the first place, with its spinner hidden.
        int[] plain = home.createWidgets(WidgetProvider.class, R.layout.view_widget_empty, 2);
        int k = place(KWidgetProvider.class);
        int trans = place(NewWidgetProviderTrans.class);
        fetch(HANOI);

        WeatherEntity hanoi = weather(HANOI);
        String temperature = "" + celsius(hanoi.getCurrently().getTemperature());
        for (int widget : new int[]{plain[0], plain[1], k, trans}) {
            assertEquals("Hanoi, Vietnam", text(widget, R.id.tv_address_widget));
            assertEquals(temperature, text(widget, R.id.tv_temperature_widget));
            assertTrue(text(widget, R.id.tv_temperature_type).endsWith("C"));
            assertFalse(spinning(widget));
        }
        // A humidity of 0.83 is shown as "83%". Only the K widget is checked for it.
        assertEquals(Math.round(hanoi.getCurrently().getHumidity() * 100) + "%", text(k, R.id.hudimity));
    }

    @Test
    public void nextAndPreviousSwitchThePlace() throws Exception {
        int widget = place(NewWidgetProviderTrans.class);
        fetch(HANOI);
        // Paris has no cached weather yet, so next needs a fetch. Going back to Hanoi uses its
        // cache and only needs settling.
        tap(widget, R.id.iv_next_widget);
        fetch(PARIS);
        assertEquals("Paris, France", text(widget, R.id.tv_address_widget));
        assertEquals("" + celsius(weather(PARIS).getCurrently().getTemperature()), text(widget, R.id.tv_temperature_widget));
        tap(widget, R.id.iv_previous_widget);
        Device.settle();
        assertEquals("Hanoi, Vietnam", text(widget, R.id.tv_address_widget));
    }

    /** Ages the cached weather past the 30 minutes after which a refresh fetches again. */
    private void age(String key) throws Exception {
        WeatherEntity old = weather(key);
        old.setUpdatedTime(0);
        PreferenceHelper.saveWeatherData(app, key, new Gson().toJson(old));
    }

    @Test
    public void refreshShowsTheSpinnerWhileFetchingAndHidesItAfterSuccessOrFailure() throws Exception {
        int widget = place(KWidgetProvider.class);
        fetch(HANOI);

        // Aging the cache makes the refresh fetch again. The spinner must appear, then hide, and
        // the new update time must be within a minute of now.
        age(HANOI);
        tap(widget, R.id.iv_refresh_widget);
        waitUntil(() -> spinning(widget));
        fetch(HANOI);
        assertFalse(spinning(widget));
        assertTrue(System.currentTimeMillis() - weather(HANOI).getUpdatedTime() < 60000);

        age(HANOI);
        // With the server down, the spinner must still hide after the failure. The update time
        // stays 0, so nothing is cached.
        StandInServer.stop();
        tap(widget, R.id.iv_refresh_widget);
        waitUntil(() -> spinning(widget));
        Device.settle();
        assertFalse(spinning(widget));
        assertEquals(0, weather(HANOI).getUpdatedTime());
    }

    @Test
    public void twoPlacesRefreshedInARowAreBothFetched() throws Exception {
        int hanoi = place(NewWidgetProviderTrans.class);
        int paris = place(NewWidgetProviderTrans.class);
        fetch(HANOI);
        tap(paris, R.id.iv_next_widget);
        fetch(PARIS);
        age(HANOI);
        age(PARIS);
        // both refreshes are queued before the job's service takes them in turn
        tap(hanoi, R.id.iv_refresh_widget);
        tap(paris, R.id.iv_refresh_widget);
        fetch(HANOI);
        fetch(PARIS);
        assertEquals(21.03, Double.parseDouble(weather(HANOI).getLatitude()), 1e-9);
        assertEquals(48.86, Double.parseDouble(weather(PARIS).getLatitude()), 1e-9);
    }

    @Test
    public void refreshFindsTheSavedPlaceWhileTheCurrentPlaceIsNotFoundYet() throws Exception {
        // a new process with the setting on, whose IP lookup is refused: no current place yet
        ReflectionHelpers.setStaticField(ApplicationModules.class, "currentAddress", null);
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        PreferenceHelper.saveApiKeyFindLocation(app, "wrong");
        int widget = place(KWidgetProvider.class);
        fetch(HANOI);
        assertEquals("Hanoi, Vietnam", text(widget, R.id.tv_address_widget));
        age(HANOI);
        tap(widget, R.id.iv_refresh_widget);
        fetch(HANOI);
        assertFalse(spinning(widget));
    }

    @Test
    public void tappingTheWidgetOpensTheAppOnItsPlace() throws Exception {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        int widget = place(WidgetProvider.class);
        fetch(HANOI);
        tap(widget, R.id.iv_next_widget);
        fetch(PARIS);

        tap(widget, R.id.ll_widget);
        // The widget tap's intent is launched first. The activity it started is launched next, and
        // that one must be MainActivity on page 2, where Paris, the second place, sits.
        Device.launch(shadowOf(app).getNextStartedActivity());
        Activity main = Device.launch(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void clockTicksRedrawOnFirstAndEverySixthAndRemovingTheLastWidgetClearsState() throws Exception {
        int widget = place(WidgetProvider.class);
        fetch(HANOI);
        // Fahrenheit is switched on after the fetch, so only a tick-driven redraw can change the
        // unit shown to F.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        shadowOf(app).clearBroadcastIntents();
        // Twelve ticks must send exactly two update broadcasts addressed to WidgetProvider.
        for (int i = 0; i < 12; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            ShadowLooper.idleMainLooper();
        }
        long updates = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                        && new ComponentName(app, WidgetProvider.class).equals(intent.getComponent()))
                .count();
        assertEquals(2, updates);
        waitUntil(() -> text(widget, R.id.tv_temperature_type).endsWith("F"));

        assertEquals(HANOI, WidgetStateStore.getAddressId(app, widget));
        // Disabling, as happens when the last widget is removed, must remove the stored address id
        // for this widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, WidgetProvider.class));
        ShadowLooper.idleMainLooper();
        assertNull(WidgetStateStore.getAddressId(app, widget));
    }
}
