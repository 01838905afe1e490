/*
 * Robolectric tests of the radar screen: the page it loads for the place and layer, the layer
 * menu, reloading, the progress overlay and behaviour without a network. The RecordingWebView
 * shadow keeps every loadUrl call, including javascript: calls, so tests can compare the exact
 * sequence the screen sends. openFromHome goes through first-run settings with mph, then opens
 * radar from the home page and keeps the main screen in main for reopening and results. Other
 * tests start the radar directly with the extras from radarIntent.
 */
package com.valmelin.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valmelin.live.weather.forecast.widget.activities.radar.RadarActivity;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.network.UrlBuilder;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Device;

/** Issue 10: the radar screen, opened from the home page, with its layer menu. */
@Config(shadows = RadarTest.RecordingWebView.class)
public class RadarTest extends AppTest {
    /**
     * Query fragment of the saved place, as it appears in the radar page address.
     */
    private static final String HANOI = "lat=21.03&lng=105.85";
    /**
     * Set only by openFromHome; used to reopen radar and to receive its result.
     */
    private Activity main;

    /** Keeps every address and script the app sends its WebViews, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per WebView, since each view gets its own shadow; web() reaches it through
         * Shadow.extract.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Records the call first, then delegates, so the base shadow's getLastLoadedUrl still
            // works.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /** First run: the user picks mph on the settings screen, then taps the home page's radar. */
    private RadarActivity openFromHome(String savedLayer) throws Exception {
        // The layer is saved before launch, so the radar opens on it.
        PreferenceHelper.setRadarType(app, savedLayer);
        Activity settings = Device.launchApp();
        tap(settings, R.id.layout_wind_speed_setting_setting);
        // The mph entry is found by its text anywhere in the window, because the drop-down is not
        // inside the settings layout.
        findText(settings.getWindow().getDecorView(), app.getString(R.string.distance_mi)).performClick();
        tap(settings, R.id.tvDone);
        main = Device.settle();
        tap(main, R.id.tv_radar);
        return (RadarActivity) Device.settle();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after each tap runs the work the click posts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search: returns the first TextView with the exact text, or null.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecordingWebView web(Activity radar) {
        return Shadow.extract(radar.findViewById(R.id.web_view_radar));
    }

    @Test
    public void openingFromHomeLoadsThePageForThePlaceAndSavedLayer() throws Exception {
        RadarActivity radar = openFromHome("RAIN");
        // For RAIN the address is the base URL, "/en/radar-mobile?", the place, "overlay=rain" and
        // "metric=mm".
        assertEquals(UrlBuilder.baseUrl + "/en/radar-mobile?" + HANOI + "&overlay=rain&metric=mm",
                web(radar).getLastLoadedUrl());
        assertEquals("Hanoi,Vietnam", text(radar, R.id.tv_address_radar));
        assertEquals("Rain", text(radar, R.id.tv_type_radar));
    }

    @Test
    public void choosingALayerSwitchesThePageSavesItAndReopensOnIt() throws Exception {
        RadarActivity radar = openFromHome("CLOUDS");
        tap(radar, R.id.iv_drop_menu);
        Device.settle();
        ((View) findText(radar.findViewById(R.id.rv_drop_menu), "Wind").getParent()).performClick();
        assertTrue(radar.findViewById(R.id.rv_drop_menu) == null);
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        assertEquals("Wind", text(radar, R.id.tv_type_radar));
        assertEquals("WIND", PreferenceHelper.getRadarType(app));
        List<String> sent = web(radar).loaded;
        assertEquals(Arrays.asList("javascript:W.store.set('overlay', 'wind')", "javascript:W.overlays.wind.setMetric('mph')"),
                sent.subList(sent.size() - 2, sent.size()));

        // Reopening from main must load the saved Wind layer in mph.
        radar.finish();
        tap(main, R.id.tv_radar);
        Activity again = Device.settle();
        assertEquals("Wind", text(again, R.id.tv_type_radar));
        assertTrue(web(again).getLastLoadedUrl().endsWith(HANOI + "&overlay=wind&metric=mph"));
    }

    @Test
    public void reloadRecentresOnThePlaceAndBackReturnsToTheMainScreen() throws Exception {
        RadarActivity radar = openFromHome("CLOUDS");
        List<String> sent = web(radar).loaded;
        // Reload sends a script that centres the map on the place and then one that re-applies the
        // current overlay.
        int before = sent.size();
        tap(radar, R.id.btn_radar_reload);
        assertEquals(Arrays.asList("javascript:W.maps.setView([21.03,105.85])", "javascript:W.store.set('overlay', 'clouds')"),
                sent.subList(before, sent.size()));

        tap(radar, R.id.btn_back_radar);
        assertTrue(radar.isFinishing());
        // Passes the radar's result to main by hand; main must stay open.
        shadowOf(main).receiveResult(radar.getIntent(), shadowOf(radar).getResultCode(), shadowOf(radar).getResultIntent());
        assertFalse(main.isFinishing());
        assertEquals(MainActivity.class, main.getClass());
    }

    private Intent radarIntent() {
        return new Intent(app, RadarActivity.class).putExtra("ADDRESS_NAME", "Hanoi,Vietnam")
                .putExtra("ADDRESS_LAT", 21.03).putExtra("ADDRESS_LNG", 105.85);
    }

    @Test
    public void progressOverlayHidesWhenThePageFinishesOrAfterTheTimeout() throws Exception {
        Activity radar = Device.launch(radarIntent());
        View progress = radar.findViewById(R.id.rl_progress);
        WebView page = radar.findViewById(R.id.web_view_radar);
        WebViewClient client = web(radar).getWebViewClient();
        // The start of a load shows the overlay; the end hides it and shows the page again.
        client.onPageStarted(page, page.getUrl(), null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(page, page.getUrl());
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        // A later load shows the overlay again, and its end shows the page again.
        client.onPageStarted(page, page.getUrl(), null);
        assertEquals(View.INVISIBLE, page.getVisibility());
        client.onPageFinished(page, page.getUrl());
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());

        // If no finish arrives, the overlay stays up through 89 seconds and hides at 90.
        client.onPageStarted(page, page.getUrl(), null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        ShadowLooper.idleMainLooper(89, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, progress.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void withoutNetworkTheMenuStaysClosedWithTheCodesMessage() throws Exception {
        Activity radar = Device.launch(radarIntent());
        // The network is removed after launch, so the menu tap shows the network message and the
        // menu stays closed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(radar, R.id.iv_drop_menu);
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }
}
