/*
 * Robolectric tests of place search, of adding a result to My locations, and of picking and
 * deleting saved places, checked on both the list screen and the main pager. Search rows may come
 * from the city lists stored on the device or from StandInServer; the tests stop the server to
 * show which source answered. Results flow between screens by hand: next starts the activity a
 * parent requested and records its request intent in started, and back returns the finished
 * child's result to the parent with that same intent. Each back must therefore follow a next for
 * the same child. The row readers build adapter views or force a RecyclerView layout, so they work
 * without a real screen.
 */
package com.valmelin.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valmelin.live.weather.forecast.widget.activities.MyLocationActivity;
import com.valmelin.live.weather.forecast.widget.activities.SearchLocationActivity;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.location.Geometry;
import com.valmelin.live.weather.forecast.widget.models.location.Location;
import com.valmelin.live.weather.forecast.widget.util.CityRepository;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.Device;
import standin.StandInServer;

/** Issue 7: adding a place by search, and My locations. */
public class PlacesTest extends AppTest {
    /**
     * Request intent of each child activity started by next, read by back. A child started any
     * other way has no entry, and get returns null for it.
     */
    private final Map<Activity, Intent> started = new HashMap<>();

    @Test
    public void famousCityIsListedFromTheDevice() throws Exception {
        SearchLocationActivity search = openSearch();
        type(search, "Paris");
        // "Paris, France" is the device's spelling; the server's is "Paris, Île-de-France, France".
        waitUntil(() -> rows(search).contains("Paris, France"));
        // A lowercase, unaccented query with a space still lists the accented name stored on the
        // device.
        type(search, "ha noi");
        waitUntil(() -> rows(search).contains("Hà Nội, Vietnam"));
    }

    @Test
    public void nameOnlyTheServerKnowsIsListedFromTheStandInAndThenKept() throws Exception {
        SearchLocationActivity search = openSearch();
        // The trailing space is part of the query. The list must hold exactly this single row.
        type(search, "Chengdu ");
        waitUntil(() -> rows(search).equals(Arrays.asList("Chengdu, Sichuan, China")));
        // The answer is kept on the device: found again without the server.
        StandInServer.stop();
        // An empty query clears the list at once, without a search.
        type(search, "");
        assertEquals(0, rows(search).size());
        // The same name in lowercase is found in the copy kept on the device.
        type(search, "chengdu");
        waitUntil(() -> rows(search).equals(Arrays.asList("Chengdu, Sichuan, China")));
    }

    @Test
    public void aSearchTheServerLeavesUnansweredForTenSecondsShowsTheDevicesList() throws Exception {
        SearchLocationActivity search = openSearch();
        // With the server stopped, the search action hands the query to the server path, which
        // never answers.
        StandInServer.stop();
        type(search, "Paris");
        ((EditText) search.findViewById(R.id.et_search_location)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The typed text's own local search waits while the server has it.
        Thread.sleep(1000);
        // One second later, after running pending main-thread work, the list is still empty.
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows(search).size());
        // Advancing the main looper by ten seconds runs the timeout, which shows the device's
        // list.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitUntil(() -> rows(search).contains("Paris, France"));
    }

    @Test
    public void tappedResultIsAddedToMyLocationsAndToTheMainPager() throws Exception {
        // A single saved place. The new one is added through My locations and search, and the
        // result travels back to the main screen.
        Preference.saveDataBase(app, places("Paris, France"));
        MainActivity main = openMain();
        MyLocationActivity my = openMyLocations(main);
        my.findViewById(R.id.iv_add_location).performClick();
        SearchLocationActivity search = next(my);
        type(search, "Chengdu");
        waitUntil(() -> rows(search).size() == 1);
        tapRow(search, 0);
        back(search, my);
        // The new place is appended after the places already saved.
        assertEquals(Arrays.asList("Paris, France", "Chengdu, Sichuan, China"), myRows(my));
        my.findViewById(R.id.iv_back_my_location).performClick();
        back(my, main);
        assertEquals(Arrays.asList("Paris, France", "Chengdu, Sichuan, China"), pages(main));
    }

    @Test
    public void resultAlreadySavedIsNotAddedAgain() throws Exception {
        Preference.saveDataBase(app, places("Paris, France"));
        SearchLocationActivity search = openSearch();
        type(search, "paris");
        waitUntil(() -> rows(search).contains("Paris, France"));
        // Tapping a place that is already saved finishes the search with RESULT_CANCELED and
        // leaves the saved list at one entry.
        tapRow(search, rows(search).indexOf("Paris, France"));
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        assertEquals(1, Preference.getAddressList(app).size());
    }

    @Test
    public void tappedPlaceIsShownOnTheMainScreen() throws Exception {
        Preference.saveDataBase(app, places("Paris, France", "Tokyo, Japan", "Cairo, Egypt"));
        MainActivity main = openMain();
        MyLocationActivity my = openMyLocations(main);
        // Row 2 is Cairo. Returning to main must bring the pager to its page, which may happen
        // after posted work, hence the wait.
        row(my, 2).performClick();
        back(my, main);
        ViewPager pager = main.findViewById(R.id.pager);
        waitUntil(() -> "Cairo, Egypt".equals(page(pager, pager.getCurrentItem())));
    }

    @Test
    public void deletingAPlaceAfterTheConfirmRemovesItFromTheListAndThePager() throws Exception {
        Preference.saveDataBase(app, places("Paris, France", "Tokyo, Japan", "Cairo, Egypt"));
        MainActivity main = openMain();
        MyLocationActivity my = openMyLocations(main);
        // Tapping the delete icon on row 1 (Tokyo) opens the confirmation dialog; nothing is
        // removed until it is confirmed.
        row(my, 1).findViewById(R.id.ivDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_msg_delete_address), shadowOf(dialog).getMessage().toString());
        confirm(dialog);
        assertEquals(Arrays.asList("Paris, France", "Cairo, Egypt"), myRows(my));
        my.findViewById(R.id.iv_back_my_location).performClick();
        back(my, main);
        assertEquals(Arrays.asList("Paris, France", "Cairo, Egypt"), pages(main));
    }

    @Test
    public void selectionModeDeletesSeveral() throws Exception {
        Preference.saveDataBase(app, places("Paris, France", "Tokyo, Japan", "Cairo, Egypt"));
        MyLocationActivity my = (MyLocationActivity) Device.launch(new Intent(app, MyLocationActivity.class));
        // In selection mode, taps on rows 0 and 2 select Paris and Cairo, so deleting leaves
        // Tokyo. The result flag and a fresh launch show that the change was saved.
        my.findViewById(R.id.tv_select_my_location).performClick();
        row(my, 0).performClick();
        row(my, 2).performClick();
        my.findViewById(R.id.iv_delete_selected_location).performClick();
        confirm((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals(Arrays.asList("Tokyo, Japan"), myRows(my));
        assertTrue(shadowOf(my).getResultIntent().getBooleanExtra("KEY_ADDRESS_LIST_BE_CHANGED", false));
        MyLocationActivity again = (MyLocationActivity) Device.launch(new Intent(app, MyLocationActivity.class));
        assertEquals(Arrays.asList("Tokyo, Japan"), myRows(again));
    }

    @Test
    public void emptyUnmatchedAndOfflineSearchesShowTheCodesMessage() throws Exception {
        SearchLocationActivity search = openSearch();
        // A query that matches nothing ends with the no-result toast.
        type(search, "Qwzx");
        waitUntil(() -> app.getString(R.string.lbl_no_result_found).equals(ShadowToast.getTextOfLatestToast()));
        // An empty query shows no message: it empties the list at once, without a search.
        type(search, "Paris");
        waitUntil(() -> !rows(search).isEmpty());
        type(search, "");
        assertEquals(0, rows(search).size());
        // With no active network, a search shows the network message instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(search, "Chengdu");
        waitUntil(() -> app.getString(R.string.network_not_found).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aShortRecordInTheCityTextsSkipsOnlyThatRecord() throws Exception {
        // Each text gets an extra "[dev]" record that is too short. The counts asserted are those
        // of the asset's own records, so only the short record is skipped.
        CityRepository.insertFamousCities(app, WeatherUtils.readCityAsset(app, "Famous_Cities") + "[dev]\"19\";\"France\"");
        assertEquals(18, ApplicationModules.getInstants().getFamousCities(app).size());
        CityRepository.insertLocalCities(app, WeatherUtils.readCityAsset(app, "France") + "[dev] ");
        assertEquals(4, ApplicationModules.getInstants().getLocalCities(app).size());
    }

    // ---- helpers ----

    private SearchLocationActivity openSearch() throws Exception {
        SearchLocationActivity search = (SearchLocationActivity) Device.launch(new Intent(app, SearchLocationActivity.class));
        // The famous cities are stored by a thread the screen starts.
        waitUntil(() -> !ApplicationModules.getInstants().getFamousCities(app).isEmpty());
        return search;
    }

    private MainActivity openMain() throws Exception {
        // Waits until the pager has an adapter, because page and pages cast and read it.
        MainActivity main = (MainActivity) Device.launch(new Intent(app, MainActivity.class));
        ViewPager pager = main.findViewById(R.id.pager);
        waitUntil(() -> pager.getAdapter() != null);
        return main;
    }

    private MyLocationActivity openMyLocations(MainActivity main) throws Exception {
        // The title ignores a tap within a second of the last one, which starts as time 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        main.findViewById(R.id.llTitleToolbar).performClick();
        return next(main);
    }

    /** Starts the activity that parent started for a result, as the system would. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity parent) throws Exception {
        // Builds the activity of the class named in the parent's next request. setup() runs it up
        // to resumed, and its intent is kept for back.
        ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        Class<?> type = Class.forName(request.intent.getComponent().getClassName());
        T child = (T) Robolectric.buildActivity(type.asSubclass(Activity.class), request.intent).setup().get();
        started.put(child, request.intent);
        return child;
    }

    /** Hands the finished child's result to its parent. */
    private void back(Activity child, Activity parent) {
        // The child must be finishing. Its result code and intent go to the parent with the
        // original request, and idling the main looper runs the work the parent posts.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(started.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(AlertDialog dialog) {
        // Presses the positive button and idles the main looper so that the deletion and the list
        // refresh run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(SearchLocationActivity search, String text) {
        ((EditText) search.findViewById(R.id.et_search_location)).setText(text);
    }

    private static List<String> rows(SearchLocationActivity search) {
        ListView list = search.findViewById(R.id.lv_search_location);
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list without an adapter yields an empty list. getView builds each row afresh, so the
        // text is read without any layout.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_info_location_search)).getText().toString());
        }
        return texts;
    }

    private static void tapRow(SearchLocationActivity search, int position) {
        ListView list = search.findViewById(R.id.lv_search_location);
        list.getAdapter().getView(position, null, list).performClick();
    }

    private static View row(MyLocationActivity my, int position) {
        RecyclerView list = my.findViewById(R.id.rv_my_location);
        // A fixed 1000 by 2000 layout makes the RecyclerView bind its holders.
        // findViewHolderForAdapterPosition finds only rows bound by this layout.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> myRows(MyLocationActivity my) {
        RecyclerView list = my.findViewById(R.id.rv_my_location);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(my, i).findViewById(R.id.tvInfoLocation)).getText().toString());
        }
        return texts;
    }

    /** The places of the main pager's pages, without the ring's copies and the advertisement page. */
    private static List<String> pages(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        List<String> names = new ArrayList<>();
        PagerAdapter adapter = pager.getAdapter();
        // Skips the first and last positions, which hold the ring's copies. With a count of 5,
        // positions 1 to 3 are read, and any advertisement page among them is dropped.
        for (int i = 1; i < adapter.getCount() - 1; i++) {
            String name = page(pager, i);
            if (!name.equals(main.getString(R.string.txt_advertisement))) {
                names.add(name);
            }
        }
        return names;
    }

    private static String page(ViewPager pager, int position) {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // Reads the Address passed in the "Address" argument of the fragment the adapter returns
        // for that position.
        return ((Address) adapter.getItem(position).getArguments().getSerializable("Address")).getFormatted_address();
    }

    private static List<Address> places(String... names) {
        // Coordinates are matched to names by index, so at most three names can be passed. They
        // follow the order the tests use: Paris, Tokyo, Cairo.
        double[][] points = {{48.86, 2.35}, {35.68, 139.69}, {30.04, 31.24}};
        List<Address> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            Address address = new Address();
            address.setFormatted_address(names[i]);
            address.setGeometry(new Geometry(new Location(points[i][0], points[i][1])));
            list.add(address);
        }
        return list;
    }
}
