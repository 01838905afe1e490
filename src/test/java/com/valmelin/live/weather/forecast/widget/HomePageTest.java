/*
 * Drives the home page of one saved place under Robolectric. openHome stores a single address and
 * launches to MainActivity. page picks the pager's current fragment view, and stored reads the
 * forecast the app saved under PLACE, so every test compares what is drawn with the same data.
 * Expected strings are computed from that stored forecast rather than written out, so they hold
 * for whatever forecast the server returns. The tests cover unit conversion on the current card,
 * the hour and day strips, taps that push detail fragments, pull-to-refresh with and without a
 * network, reading a forecast from the older single-blob store, the radar preview, and the share,
 * rate, privacy and ad pages.
 */
package com.valmelin.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.valmelin.live.weather.forecast.widget.activities.radar.RadarActivity;
import com.valmelin.live.weather.forecast.widget.adapters.WeatherPagerAdapter;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.fragments.DayListFragment;
import com.valmelin.live.weather.forecast.widget.fragments.HourlyForecastFragment;
import com.valmelin.live.weather.forecast.widget.fragments.HourlyFragment;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.location.Geometry;
import com.valmelin.live.weather.forecast.widget.models.location.Location;
import com.valmelin.live.weather.forecast.widget.models.weather.Currently;
import com.valmelin.live.weather.forecast.widget.models.weather.DataDay;
import com.valmelin.live.weather.forecast.widget.models.weather.DataHour;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.network.UrlBuilder;
import com.valmelin.live.weather.forecast.widget.network.WeatherRequest;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.utility.SharedPreference;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.util.List;

import standin.Device;
import standin.StandInServer;

/** Issue 5: the home page of a saved place. */
public class HomePageTest extends AppTest {
    /**
     * The key the app stores this place's forecast under: latitude and longitude joined by a
     * comma, the same coordinates openHome saves.
     */
    static final String PLACE = "21.03,105.85";

    /** Saves Hanoi as the one place, starts the app as a set-up user does and returns the main screen. */
    static MainActivity openHome(Application app) throws Exception {
        Address hanoi = new Address();
        hanoi.setFormatted_address("Hanoi, Vietnam");
        hanoi.setGeometry(new Geometry(new Location(21.03, 105.85)));
        // Saved before launchApp so the launch finds the place.
        Preference.addDataBase(app, hanoi);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Device.launchApp();
        // settle returns the activity in front once pending work has run, and the cast expects
        // that to be MainActivity.
        return (MainActivity) Device.settle();
    }

    static View page(MainActivity main) {
        ViewPager pager = main.getViewPager();
        // The adapter is asked for the fragment at the current position, so after setCurrentItem
        // the same call returns the newly shown page.
        return ((WeatherPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
    }

    /** The place's forecast as the app stored it from the stand-in's answer. */
    static WeatherEntity stored(Application app) {
        // Tests wait on this being non-null before reading it right after a launch.
        return ApplicationModules.getInstants().getWeatherData(app, PLACE);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static long celsius(double fahrenheit) {
        // Rounds to the nearest degree: 86°F gives 54 / 1.8 = 30, and 33°F gives 0.56, which
        // rounds to 1.
        return Math.round((fahrenheit - 32) / 1.8);
    }

    /** The item view of one adapter position, bound as the list binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View item(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder is created and bound for the position, so positions that were never laid
        // out, such as the later of the 25 hours, can still be checked. The list's own children
        // are left alone.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static Fragment front(MainActivity main) throws Exception {
        Device.settle();
        // Settling first lets a fragment transaction started by a click commit before the
        // container is read.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void currentWeatherInChosenUnits() throws Exception {
        View page = page(openHome(app));
        WeatherEntity weather = stored(app);
        Currently now = weather.getCurrently();
        // Pressure comes from the first daily entry, not from the current conditions, and both
        // unit checks below reuse it.
        double pressure = weather.getDaily().getData().get(0).getPressure();
        assertEquals(String.valueOf(celsius(now.getTemperature())), text(page, R.id.tvTemperature));
        assertEquals("°C", text(page, R.id.current_temp_unit_symbol));
        assertEquals(celsius(now.getApparentTemperature()) + "", text(page, R.id.tvWillHome));
        // Wind is stored in mph and shown in km/h: 10 mph gives 10 / 0.62137 = 16.09, shown as "16
        // km/h".
        assertEquals(Math.round(now.getWindSpeed() / 0.62137) + " km/h", text(page, R.id.tvWindSpeed));
        assertEquals(Math.round(pressure) + " hPa", text(page, R.id.tvPressure));
        // The pattern keeps up to six decimals and drops trailing zeros: 0.01 in gives
        // 0.2540005..., shown as "0.254001 mm".
        assertEquals(new DecimalFormat("#.######").format(now.getPrecipIntensity() / 0.03937) + " mm",
                text(page, R.id.tvPrecipitation));
        // Humidity is multiplied by 100 and rounded, so 0.78 shows as "78%".
        assertEquals(Math.round(now.getHumidity() * 100) + "%", text(page, R.id.tvHumidity));

        // the settings screen saves the units; Done starts the main screen again
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        // Index 1 selects mph and index 0 selects mmHg, as the assertions below expect.
        // Precipitation index 1 gives inches.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, app);
        PreferenceHelper.saveIntSPR("key_pressure_unit", 0, app);
        PreferenceHelper.saveIntSPR("key_precipitation_unit", 1, app);
        Device.launchApp();
        page = page((MainActivity) Device.settle());
        now = stored(app).getCurrently();
        assertEquals(String.valueOf(Math.round(now.getTemperature())), text(page, R.id.tvTemperature));
        assertEquals("°F", text(page, R.id.current_temp_unit_symbol));
        assertEquals(Math.round(now.getWindSpeed()) + " mph", text(page, R.id.tvWindSpeed));
        // 1013 hPa gives 1013 × 0.7500616 = 759.812, shown as "759.812 mmHg".
        assertEquals(String.format("%.3f", pressure * 0.7500616) + " mmHg", text(page, R.id.tvPressure));
        // There is no space before "in", unlike the other units, so 0.01 shows as "0.0100in".
        assertEquals(String.format("%.4f", now.getPrecipIntensity()) + "in", text(page, R.id.tvPrecipitation));
    }

    /**
     * The hour strip and its line chart both hold exactly 25 entries, taken from the stored hourly
     * data in order. Each day of the daily data gets one strip cell and one bar.
     */
    @Test
    public void hourStripWithChartAndDayStripWithBars() throws Exception {
        View page = page(openHome(app));
        WeatherEntity weather = stored(app);
        RecyclerView hours = page.findViewById(R.id.rvHour);
        ILineDataSet line = ((LineChart) page.findViewById(R.id.line_chart_hourly)).getData().getDataSetByIndex(0);
        assertEquals(25, hours.getAdapter().getItemCount());
        assertEquals(25, line.getEntryCount());
        for (int i = 0; i < 25; i++) {
            DataHour hour = weather.getHourly().getData().get(i);
            View cell = item(hours, i);
            assertEquals(Math.round(hour.getPrecipProbability() * 100) + "%", text(cell, R.id.tvRainChanceValue));
            assertTrue(((android.widget.ImageView) cell.findViewById(R.id.ivIconHourly)).getDrawable() != null);
            // Chart points carry the rounded Celsius value, compared with zero tolerance.
            assertEquals(celsius(hour.getTemperature()), line.getEntryForIndex(i).getY(), 0);
        }
        List<DataDay> days = weather.getDaily().getData();
        RecyclerView dayStrip = page.findViewById(R.id.rvDay);
        RecyclerView bars = page.findViewById(R.id.rvChartDaily);
        assertEquals(days.size(), dayStrip.getAdapter().getItemCount());
        assertEquals(days.size(), bars.getAdapter().getItemCount());
        for (int i = 0; i < days.size(); i++) {
            View bar = item(bars, i);
            // Bar labels truncate instead of rounding: 84.9°F gives 29.39, shown as 29ᵒ. 20°F
            // gives -6.67, shown as -6ᵒ, because the cast cuts toward zero.
            int max = (int) ((days.get(i).getTemperatureMax() - 32) / 1.8);
            int min = (int) ((days.get(i).getTemperatureMin() - 32) / 1.8);
            assertEquals(max + "ᵒ", text(bar, R.id.tv_temp_max));
            assertEquals(min + "ᵒ", text(bar, R.id.tv_temp_min));
            // A bar has a positive height exactly when its truncated max exceeds its truncated
            // min, so equal values give a zero-height bar.
            assertEquals(max > min, bar.findViewById(R.id.iv_chart_item_daily).getLayoutParams().height > 0);
        }
    }

    /**
     * Each tap must leave the expected fragment in fragment_container. Popping the back stack
     * between taps brings the home page back, so the next view clicked is live.
     */
    @Test
    public void tapsOpenTheDetailScreens() throws Exception {
        MainActivity main = openHome(app);
        View page = page(main);
        ((RecyclerView) page.findViewById(R.id.rvHour)).getChildAt(3).performClick();
        assertTrue(front(main) instanceof HourlyFragment);
        main.getSupportFragmentManager().popBackStackImmediate();
        page.findViewById(R.id.llMoreHour).performClick();
        assertTrue(front(main) instanceof HourlyFragment);
        main.getSupportFragmentManager().popBackStackImmediate();
        page.findViewById(R.id.llMoreDay).performClick();
        assertTrue(front(main) instanceof DayListFragment);
        main.getSupportFragmentManager().popBackStackImmediate();
        ((RecyclerView) page.findViewById(R.id.rvDay)).getChildAt(2).performClick();
        Fragment day = front(main);
        assertTrue(day instanceof HourlyForecastFragment);
        // The day fragment gets the tapped day's time in its "time" argument, here the third daily
        // entry.
        assertEquals(stored(app).getDaily().getData().get(2).getTime(), day.getArguments().getLong("time"));
    }

    /**
     * The first pull must fetch, because the stored forecast is backdated. The second pull, with
     * no active network, must show the network-not-found toast, stop the spinner and leave the
     * stored time unchanged.
     */
    @Test
    public void pullToRefreshFetchesAgainOrTellsOfNoNetwork() throws Exception {
        MainActivity main = openHome(app);
        ViewPager pager = main.getViewPager();
        Fragment home = ((WeatherPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        SwipeRefreshLayout swipe = home.getView().findViewById(R.id.swipe_refresh_layout);
        // 20 × 60 × 1000 = 1,200,000 ms before now.
        long old = System.currentTimeMillis() - 20 * 60 * 1000;
        WeatherEntity weather = stored(app);
        weather.setUpdatedTime(old);
        // the stored forecast is 20 minutes old
        PreferenceHelper.saveWeatherData(app, PLACE, new Gson().toJson(weather));

        // SwipeRefreshLayout starts a refresh only when its child cannot scroll further up, so the
        // scroll view is reset first.
        home.getView().findViewById(R.id.scrollWeather).scrollTo(0, 0); // the top of the page
        drag(main, swipe, 0, swipe.getHeight() / 2f); // a finger pull down on the page
        assertTrue(swipe.isRefreshing());
        // the layout tells its listener once its spinner has slid in, frames Robolectric doesn't draw
        ((SwipeRefreshLayout.OnRefreshListener) home).onRefresh();
        // Both waits must pass: a forecast newer than the backdated one gets saved, and then the
        // spinner is turned off.
        waitUntil(() -> stored(app).getUpdatedTime() > old);
        waitUntil(() -> !swipe.isRefreshing());

        // Writes the backdated forecast back, so the no-network pull starts from the same old time
        // the last assertion checks.
        PreferenceHelper.saveWeatherData(app, PLACE, new Gson().toJson(weather));
        // With no active network info, the refresh cannot reach the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((SwipeRefreshLayout.OnRefreshListener) home).onRefresh();
        Device.settle();
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());
        assertEquals(old, stored(app).getUpdatedTime());
    }

    /**
     * A real forecast body fetched through NetworkTest.Calls is kept only in the old WEATHER_DATA
     * blob, keyed by PLACE. The server is then stopped, so anything the page shows must come from
     * that blob.
     */
    @Test
    public void forecastKeptByAnOlderVersionIsMovedToTheNewStoreAndShown() throws Exception {
        NetworkTest.Calls calls = new NetworkTest.Calls();
        new WeatherRequest(calls).requestWeatherIfOld15(21.03, 105.85, 0);
        waitUntil(() -> !calls.bodies.isEmpty());
        WeatherEntity kept = WeatherUtils.parseWeather(calls.bodies.get(0));
        kept.setUpdatedTime(System.currentTimeMillis());
        // the older version kept every place's forecast in one blob
        SharedPreference.setString(app, "WEATHER_DATA",
                new JSONObject().put(PLACE, new JSONObject(new Gson().toJson(kept))).toString());
        StandInServer.stop();
        View page = page(openHome(app));
        assertEquals(String.valueOf(celsius(kept.getCurrently().getTemperature())), text(page, R.id.tvTemperature));
        // The new store may be filled after the page draws, so the test waits before comparing.
        // Equal temperatures with zero tolerance show the blob's forecast was moved across.
        waitUntil(() -> stored(app) != null);
        assertEquals(kept.getCurrently().getTemperature(), stored(app).getCurrently().getTemperature(), 0);
    }

    @Test
    public void buildKeepingTheLegacyStoreReadsBackTheRefreshedForecast() throws Exception {
        // BuildFlags.legacyStoreEnabled is static, so the finally block resets it and later tests
        // run with it off.
        BuildFlags.legacyStoreEnabled = true;
        try {
            MainActivity main = openHome(app);
            waitUntil(() -> stored(app) != null);
            long old = System.currentTimeMillis() - 20 * 60 * 1000;
            WeatherEntity weather = stored(app);
            weather.setUpdatedTime(old);
            PreferenceHelper.saveWeatherData(app, PLACE, new Gson().toJson(weather));
            ViewPager pager = main.getViewPager();
            ((SwipeRefreshLayout.OnRefreshListener) ((WeatherPagerAdapter) pager.getAdapter())
                    .getFragment(pager.getCurrentItem())).onRefresh();
            // Passing shows that with the flag on, a refresh still saves a forecast that stored()
            // reads back as newer.
            waitUntil(() -> stored(app).getUpdatedTime() > old);
        } finally {
            BuildFlags.legacyStoreEnabled = false;
        }
    }

    @Test
    public void radarPreviewLoadsThePlaceAndOpensTheRadarScreen() throws Exception {
        // The saved radar type "RAIN" appears in the preview URL as overlay=rain.
        PreferenceHelper.setRadarType(app, "RAIN");
        MainActivity main = openHome(app);
        View page = page(main);
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.web_radar_address)).getChildAt(0);
        // The expected URL joins UrlBuilder.baseUrl with the place's coordinates and metric=mm
        // under the default units.
        assertEquals(UrlBuilder.baseUrl + "/en/radar-mobile?lat=21.03&lng=105.85&overlay=rain&metric=mm",
                shadowOf(web).getLastLoadedUrl());

        page.findViewById(R.id.btn_radar_address).performClick();
        // getNextStartedActivity returns the intent the click started. It carries the place's name
        // and coordinates as extras.
        Intent radar = shadowOf(app).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        assertEquals("Hanoi, Vietnam", radar.getStringExtra("ADDRESS_NAME"));
        assertEquals(21.03, radar.getDoubleExtra("ADDRESS_LAT", 0), 1e-9);
        assertEquals(105.85, radar.getDoubleExtra("ADDRESS_LNG", 0), 1e-9);
    }

    @Test
    public void shareRatePrivacyButtonsAndTheAdPage() throws Exception {
        // Registers one resolvable plain-text share target, so the package manager has an app to
        // offer. Its package name is what the share intent is expected to target.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.ComposerActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        MainActivity main = openHome(app);
        View page = page(main);

        page.findViewById(R.id.iv_share_home).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT, and that intent must name the
        // registered target's package.
        assertEquals("com.twitter.android", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        page.findViewById(R.id.iv_rate_home).performClick();
        // The rate button opens the store details URI for the app's own id.
        assertEquals("market://details?id=com.valmelin.live.weather.forecast.widget",
                shadowOf(app).getNextStartedActivity().getDataString());
        page.findViewById(R.id.ll_website).performClick();
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().contains("/privacy-policy/"));

        // Pager index 2 is an ad page: its ad layout is shown, the weather layout is gone, and an
        // AdView is the native container's first child.
        main.getViewPager().setCurrentItem(2);
        Device.settle();
        View adPage = page(main);
        assertEquals(View.VISIBLE, adPage.findViewById(R.id.ll_adsview).getVisibility());
        assertEquals(View.GONE, adPage.findViewById(R.id.ll_home_weather).getVisibility());
        assertTrue(((ViewGroup) adPage.findViewById(R.id.ll_native_home_page)).getChildAt(0) instanceof AdView);
    }
}
