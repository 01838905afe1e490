/*
 * Drives the app from its first start through each way it finds the current place: the server's IP
 * lookup, a GPS fix named by the device Geocoder or else by the network, and the offline and
 * permission-denied paths. Each test reads back the place saved in preferences and the main
 * screen's title. The DeviceGeocoder shadow lets a test decide what the Geocoder returns. Stopping
 * StandInServer or clearing the active network makes the network fail.
 */
package com.valmelin.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.Device;
import standin.StandInServer;

/** Issue 8: the current location from the IP lookup and from a GPS fix. */
@Config(shadows = CurrentLocationTest.DeviceGeocoder.class)
public class CurrentLocationTest extends AppTest {

    /** The device's Geocoder, answering what the test sets (Robolectric's is set per instance, and the service makes its own). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Every Geocoder instance returns this list for any coordinates and count; an empty list
         * means the Geocoder names nothing, and a test replaces it before the lookup it wants
         * answered.
         */
        static List<android.location.Address> answer = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            return answer;
        }
    }

    /** The first start: the settings screen's Done, then the main screen as it settles. */
    private static MainActivity firstStart() throws Exception {
        Device.launchApp();
        // The launch settles on the settings screen; pressing Done moves on, and the second settle
        // hands back the activity then in front, cast to MainActivity.
        Device.settle().findViewById(R.id.tvDone).performClick();
        return (MainActivity) Device.settle();
    }

    private Address saved() {
        // The place saved under KEY_OBJECT_ADDRESS, read back through Gson with a TypeToken for
        // Address; the offline test shows it is null before any place is saved.
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
        }.getType(), app);
    }

    private static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Collects, depth first, the text of every view with the id, since more than one view may
     * carry it; the caller only checks that one of them shows the expected value.
     */
    private static void texts(View view, int id, List<String> out) {
        if (view.getId() == id) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    @Test
    public void firstStartIpLookupShowsThePlaceAndItsWeather() throws Exception {
        MainActivity main = firstStart();
        Address place = saved();
        assertEquals("Hanoi,Vietnam", place.getFormatted_address());
        assertEquals("Hanoi,Vietnam", title(main));
        // Weather is cached under lat + "," + lng built from the doubles, e.g. 40.72 and -74.0
        // give "40.72,-74.0".
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app,
                place.getGeometry().getLocation().getLat() + "," + place.getGeometry().getLocation().getLng());
        assertEquals("Asia/Ho_Chi_Minh", weather.getTimezone());
        List<String> shown = new ArrayList<>();
        texts(main.getWindow().getDecorView(), R.id.tvTemperature, shown);
        // Stored temperatures are Fahrenheit and the screen shows Celsius by default, so the
        // expected text is the converted value rounded, e.g. 86 °F gives "30".
        String temperature = "" + Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature()));
        assertTrue(shown + " " + temperature, shown.contains(temperature));
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** Taps the location icon; returns the progress dialog it shows. */
    private static ProgressDialog tapLocation(Activity main) {
        main.findViewById(R.id.ivLocation).performClick();
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog in the shown-dialog list, so a dialog from an earlier tap
        // is passed over if the list still holds it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) progress = (ProgressDialog) dialog;
        }
        assertTrue(progress.isShowing());
        return progress;
    }

    @Test
    public void gpsFixIsNamedByTheGeocoderOrTheNetwork() throws Exception {
        // Both location permissions are granted and the GPS provider is on, so the first start
        // takes the fix path instead of the IP lookup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager device = shadowOf(app.getSystemService(LocationManager.class));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the device's fix, which its Play services hands to LocationService; the Geocoder answers nothing
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.72, -74.0));
        MainActivity main = firstStart();
        // The Geocoder answered nothing, so this name came from the network.
        assertEquals("New York, United States", saved().getFormatted_address());
        assertEquals(40.72, saved().getGeometry().getLocation().getLat(), 1e-9);
        assertEquals("New York, United States", title(main));

        android.location.Address paris = new android.location.Address(Locale.FRANCE);
        paris.setAddressLine(0, "Rue de Rivoli, 75001 Paris, France");
        // Now the Geocoder answers with one address, whose first address line is expected as both
        // the saved name and the title.
        DeviceGeocoder.answer = Arrays.asList(paris);
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.8606, 2.3376));
        ProgressDialog progress = tapLocation(main);
        Device.settle();
        assertEquals("Rue de Rivoli, 75001 Paris, France", saved().getFormatted_address());
        assertEquals("Rue de Rivoli, 75001 Paris, France", title(main));
        assertFalse(progress.isShowing());

        // neither the Geocoder nor the server answers: the place stays and the progress ends
        DeviceGeocoder.answer = new ArrayList<>();
        StandInServer.stop();
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.76, 4.84));
        progress = tapLocation(main);
        Device.settle();
        assertEquals("Rue de Rivoli, 75001 Paris, France", saved().getFormatted_address());
        assertFalse(progress.isShowing());
    }

    @Test
    public void offlineAndDeniedLocationTakeTheirOwnPaths() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network is kept so it can be restored later; setting it to null makes the
        // device offline from the first start on.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = firstStart();
        // Offline, the first start shows a dialog; dismissing it lets the later latest-dialog
        // check see only what the location tap opens.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Both location permissions come back denied under request code 1004 while still offline;
        // the location tap then shows the network-settings message and no place is saved.
        main.onRequestPermissionsResult(1004, location, denied);
        main.findViewById(R.id.ivLocation).performClick();
        Device.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.msg_network_setttings),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(saved());

        // back online, a denied location permission falls back to the IP lookup
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The same denied result, now online, leads to a place saved asynchronously, so the test
        // runs the looper until one appears.
        main.onRequestPermissionsResult(1004, location, denied);
        waitUntil(() -> saved() != null);
        assertEquals("Hanoi,Vietnam", saved().getFormatted_address());
    }
}
