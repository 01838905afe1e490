/*
 * Exercises WeatherRequest and LocationFinder against the test server and against a local socket
 * that never answers. Calls records each callback in order, bodies on success and codes on error,
 * and the tests wait on those lists. HomePageTest reuses Calls to fetch a forecast body. timeOut
 * moves Robolectric's main-looper clock past the 10-second timeout, then closes the socket and
 * keeps idling for about two seconds of real time, to show a late end to the dropped request adds
 * no second report.
 */
package com.valmelin.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.network.LocationFinder;
import com.valmelin.live.weather.forecast.widget.network.RequestCallback;
import com.valmelin.live.weather.forecast.widget.network.RequestType;
import com.valmelin.live.weather.forecast.widget.network.UrlBuilder;
import com.valmelin.live.weather.forecast.widget.network.WeatherRequest;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 3: the forecast and IP location requests against the stand-in server. */
public class NetworkTest extends AppTest {

    /** Keeps what the request reports: bodies on success, codes on error. */
    static class Calls implements RequestCallback {
        final List<String> bodies = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();

        @Override
        public void onSuccess(RequestType type, String response, String extra) {
            bodies.add(response);
        }

        @Override
        public void onError(RequestType type, int code, String message) {
            // Only the code is kept; the type and message are dropped.
            errors.add(code);
        }
    }

    private WeatherEntity forecast(double lat, double lng) throws Exception {
        Calls calls = new Calls();
        new WeatherRequest(calls).requestWeatherIfOld15(lat, lng, 0);
        // Waits for either outcome so a failure also ends the wait, then demands exactly one body.
        waitUntil(() -> !calls.bodies.isEmpty() || !calls.errors.isEmpty());
        assertEquals(1, calls.bodies.size());
        return WeatherUtils.parseWeather(calls.bodies.get(0));
    }

    @Test
    public void forecastParsesAndDiffersByContinent() throws Exception {
        WeatherEntity hanoi = forecast(21.03, 105.85);
        WeatherEntity newYork = forecast(40.71, -74.01);
        assertTrue(hanoi.getCurrently().getTime() > 0);
        // The forecast must have at least 48 hourly entries and exactly 8 daily ones.
        assertTrue(hanoi.getHourly().getData().size() >= 48);
        assertEquals(8, hanoi.getDaily().getData().size());
        assertNotEquals(hanoi.getTimezone(), newYork.getTimezone());
        assertNotEquals(hanoi.getOffset(), newYork.getOffset());
        // With a 0.01 delta, the two places must differ by more than 0.01 degrees.
        assertNotEquals(hanoi.getCurrently().getTemperature(), newYork.getCurrently().getTemperature(), 0.01);
        assertNotEquals(hanoi.getDaily().getData().get(1).getTemperatureMax(),
                newYork.getDaily().getData().get(1).getTemperatureMax(), 0.01);
    }

    /**
     * Fires the 10-second timeout, which must report at once; then lets the dropped request end
     * and shows that it reports nothing more.
     */
    private static void timeOut(ServerSocket silent, Calls calls, int errors) throws Exception {
        // Advances the looper's clock by 10 seconds so the timeout fires without real waiting. The
        // error count must already match at this point.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(errors, calls.errors.size());
        // Closing the socket ends the hung connection. The loop then gives 40 × 50 ms = 2 s of
        // real time for the request to finish and post anything.
        silent.close();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(errors, calls.errors.size());
        // The timeout reports code -101 as the latest error.
        assertEquals(-101, (int) calls.errors.get(errors - 1));
    }

    @Test
    public void errorOrSilenceReachesOnErrorOnce() throws Exception {
        Calls calls = new Calls();
        WeatherRequest request = new WeatherRequest(calls);
        // Latitude 95 lies outside −90..90.
        request.requestWeatherIfOld15(95, 0, 0); // the server refuses the place
        waitUntil(() -> !calls.errors.isEmpty());
        assertTrue(calls.bodies.isEmpty());

        // Port 0 picks a free port. With a backlog of 5, the socket queues connections but never
        // reads or answers, so the request hangs until the timeout.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            UrlBuilder.baseUrl = "http://127.0.0.1:" + silent.getLocalPort();
            request.requestWeatherIfOld15(21.03, 105.85, 0);
            // Two errors are expected: the refused place, then the timeout.
            timeOut(silent, calls, 2);
        }
    }

    @Test
    public void locationFinderGetsKeyThenPlace() throws Exception {
        Calls calls = new Calls();
        new LocationFinder(calls).findLocation(app);
        waitUntil(() -> !calls.bodies.isEmpty() || !calls.errors.isEmpty());
        // The body doubles as the assertion message, so a failure shows what came back.
        assertTrue(calls.bodies.get(0), calls.bodies.get(0).contains("\"city\":\"Hanoi\""));
        assertFalse(PreferenceHelper.getApiKeyFindLocation(app).isEmpty());
    }

    @Test
    public void refusedKeyOrTimeoutFreesTheFinder() throws Exception {
        Calls calls = new Calls();
        LocationFinder finder = new LocationFinder(calls);
        PreferenceHelper.saveApiKeyFindLocation(app, "wrong");
        finder.findLocation(app);
        waitUntil(() -> !calls.errors.isEmpty());
        // A refused key must clear isBusy so the finder can be used again.
        assertFalse(finder.isBusy());

        String server = UrlBuilder.baseUrl;
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            UrlBuilder.baseUrl = "http://127.0.0.1:" + silent.getLocalPort();
            finder.findLocation(app);
            // Errors so far: the wrong key, then this timeout.
            timeOut(silent, calls, 2);
        }
        assertFalse(finder.isBusy());

        UrlBuilder.baseUrl = server;
        PreferenceHelper.saveApiKeyFindLocation(app, "");
        finder.findLocation(app);
        // Ends on a body or on any error after the two earlier ones, so the wait also stops if
        // this lookup fails.
        waitUntil(() -> !calls.bodies.isEmpty() || calls.errors.size() > 2);
        assertTrue(calls.bodies.get(0).contains("Hanoi"));

        // the key step timing out frees a new finder too
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            UrlBuilder.baseUrl = "http://127.0.0.1:" + silent.getLocalPort();
            PreferenceHelper.saveApiKeyFindLocation(app, "");
            LocationFinder keyless = new LocationFinder(calls);
            keyless.findLocation(app);
            // The finder is still busy while the key request hangs. timeOut then expects a third
            // error, and the finder must be free afterwards.
            assertTrue(keyless.isBusy());
            timeOut(silent, calls, 3);
            assertFalse(keyless.isBusy());
        }
    }
}
