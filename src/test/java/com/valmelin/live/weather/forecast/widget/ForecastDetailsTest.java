/*
 * Checks the forecast detail screens opened from the home page: the hourly list with its chart,
 * the daily list, and the hourly list of one chosen day. Expected values are read back from the
 * weather stored for the home page's place, through helpers from HomePageTest. The day screen is
 * tried with the server answering, with it stopped, with a cached empty day and with no network.
 */
package com.valmelin.live.weather.forecast.widget;

import static com.valmelin.live.weather.forecast.widget.HomePageTest.celsius;
import static com.valmelin.live.weather.forecast.widget.HomePageTest.front;
import static com.valmelin.live.weather.forecast.widget.HomePageTest.openHome;
import static com.valmelin.live.weather.forecast.widget.HomePageTest.page;
import static com.valmelin.live.weather.forecast.widget.HomePageTest.stored;
import static com.valmelin.live.weather.forecast.widget.HomePageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.weather.DataDay;
import com.valmelin.live.weather.forecast.widget.models.weather.DataHour;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInServer;

/** Issue 6: the hourly list, the daily list and one day's hourly forecast. */
public class ForecastDetailsTest extends AppTest {

    /**
     * The lists carry header views, so getAdapter returns a HeaderViewListAdapter; using the
     * wrapped adapter makes position 0 the first data row rather than a header.
     */
    private static ListAdapter rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(ListView list, int position) {
        // Builds the row fresh, with no view to reuse, so each position is bound on its own.
        return rows(list).getView(position, null, list);
    }

    /** Taps a day on the home page and returns the day screen's list once its request has ended. */
    private static ListView openDay(MainActivity main, int position) throws Exception {
        // Pops the screen in front first, so the tap reaches the home page's day list and not a
        // day screen opened earlier.
        main.getSupportFragmentManager().popBackStackImmediate();
        ((RecyclerView) page(main).findViewById(R.id.rvDay)).getChildAt(position).performClick();
        View screen = front(main).getView();
        // The tests expect the day screen to hide its progress bar once its request ends, whether
        // with data, from the cache or with nothing.
        waitUntil(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return screen.findViewById(R.id.lvHour);
    }

    @Test
    public void hourlyScreenListsHoursInChosenUnitsWithChart() throws Exception {
        // The Fahrenheit flag is saved as the string "true" and the wind unit as 1; the rows below
        // are then expected with an F mark and mi/h.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, app);
        MainActivity main = openHome(app);
        page(main).findViewById(R.id.llMoreHour).performClick();
        View screen = front(main).getView();
        List<DataHour> hours = stored(app).getHourly().getData();
        ListView list = screen.findViewById(R.id.lvHour);
        assertEquals(hours.size(), rows(list).getCount());
        for (int i = 0; i < hours.size(); i++) {
            View row = row(list, i);
            // Stored values are already Fahrenheit, so they are only rounded, e.g. 71.6 becomes
            // "72".
            assertEquals(String.valueOf(Math.round(hours.get(i).getTemperature())), text(row, R.id.tvTemperature));
            assertEquals("F", text(row, R.id.tvTypeTemperature));
            assertTrue(text(row, R.id.tvWidSpeed).endsWith(" " + Math.round(hours.get(i).getWindSpeed()) + " mi/h"));
        }
        // The chart's second data set holds the temperature line, one entry for each of the first
        // 25 hours; its formatter writes each one as the rounded value with a degree sign.
        ILineDataSet line = ((LineChart) screen.findViewById(R.id.chart_hour)).getData().getDataSetByIndex(1);
        assertEquals(25, line.getEntryCount());
        for (int i = 0; i < 25; i++) {
            Entry e = line.getEntryForIndex(i);
            assertEquals(Math.round(hours.get(i).getTemperature()) + "°", line.getValueFormatter().getFormattedValue(e.getY(), e, 1, null));
        }
    }

    @Test
    public void dailyScreenListsDaysWithMinMaxInChosenUnit() throws Exception {
        MainActivity main = openHome(app);
        page(main).findViewById(R.id.llMoreDay).performClick();
        ListView list = front(main).getView().findViewById(R.id.lvDay);
        List<DataDay> days = stored(app).getDaily().getData();
        assertEquals(days.size(), rows(list).getCount());
        for (int i = 0; i < days.size(); i++) {
            View row = row(list, i);
            // No unit is set here, so the default Celsius is expected, converted by the celsius
            // helper.
            assertEquals(String.valueOf(celsius(days.get(i).getTemperatureMax())), text(row, R.id.tvMaxTemperature));
            assertEquals(String.valueOf(celsius(days.get(i).getTemperatureMin())), text(row, R.id.tvMinTemperature));
        }
    }

    @Test
    public void aDayShowsItsHoursFromTheServerThenFromTheCache() throws Exception {
        MainActivity main = openHome(app);
        long day = stored(app).getDaily().getData().get(1).getTime();
        ListView list = openDay(main, 1);
        // After the server answers, the day's hours are cached under the day's time, and the first
        // hour starts at that time.
        WeatherEntity cached = ApplicationModules.getInstants().getHourlyWeatherData(app, day);
        List<DataHour> hours = cached.getHourly().getData();
        assertEquals(day, hours.get(0).getTime());
        assertEquals(hours.size(), rows(list).getCount());
        assertEquals(String.valueOf(celsius(hours.get(12).getTemperature())), text(row(list, 12), R.id.tvTemperature));

        // With the server stopped, opening the same day again must show the same rows from the
        // cache.
        StandInServer.stop();
        list = openDay(main, 1);
        assertEquals(hours.size(), rows(list).getCount());
        assertEquals(String.valueOf(celsius(hours.get(12).getTemperature())), text(row(list, 12), R.id.tvTemperature));
    }

    @Test
    public void aDayWithoutDataOrNetworkShowsNoHours() throws Exception {
        MainActivity main = openHome(app);
        List<DataDay> days = stored(app).getDaily().getData();
        // a cached day without hours: the list is hidden
        WeatherEntity empty = stored(app);
        // An empty hourly list is cached for day 3 before it is opened, so the day is known but
        // has no hours, and the screen hides the list.
        empty.getHourly().getData().clear();
        ApplicationModules.getInstants().saveHourlyWeatherData(app, days.get(3).getTime(), empty);
        assertEquals(View.GONE, openDay(main, 3).getVisibility());

        StandInServer.stop();
        // Day 2 was never cached and the server is stopped: the list gets no adapter and nothing
        // is cached for it.
        assertEquals(null, openDay(main, 2).getAdapter());
        assertEquals(null, ApplicationModules.getInstants().getHourlyWeatherData(app, days.get(2).getTime()));

        // With no active network at all, the screen sets no adapter and shows the
        // network_not_found toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(null, openDay(main, 4).getAdapter());
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }
}
