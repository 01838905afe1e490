/*
 * Runs the main weather screen: a pager of weather pages built from a stored address list, a
 * navigation drawer, toolbar controls for current location, lock screen and background mode, and a
 * splash overlay timed against an open-app interstitial. A location arrives either from
 * LocationService, reported through a broadcast to addressReceiver, or from an IP lookup through
 * LocationFinder, whose answer comes back in onSuccess or onError. Both paths reload the stored
 * addresses, move or add the advertisement entry at the end of the list, and then build the pager
 * or refresh it in place. Receivers registered in onCreate and unregistered in onDestroy react to
 * connectivity, locale, unlock and time-tick events. Several ad loaders retry through fallback
 * unit ids and publish their ads through static AdConfig fields. Back presses pop detail
 * fragments, close the drawer, or lead through a rate screen and an exit dialog.
 */
package com.valmelin.live.weather.forecast.widget;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.center.lib.RateDialogActivity;
import com.center.lib.RateState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lib.rate.RateHelper;
import com.valmelin.live.weather.forecast.widget.activities.BaseActivity;
import com.valmelin.live.weather.forecast.widget.activities.MyLocationActivity;
import com.valmelin.live.weather.forecast.widget.activities.radar.RadarActivity;
import com.valmelin.live.weather.forecast.widget.adapters.WeatherPagerAdapter;
import com.valmelin.live.weather.forecast.widget.custom.CustomViewPager;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.fragments.DayListFragment;
import com.valmelin.live.weather.forecast.widget.fragments.HourlyForecastFragment;
import com.valmelin.live.weather.forecast.widget.fragments.HourlyFragment;
import com.valmelin.live.weather.forecast.widget.fragments.NavigationDrawerFragment;
import com.valmelin.live.weather.forecast.widget.fragments.WeatherHomeFragment;
import com.valmelin.live.weather.forecast.widget.models.LocationNetwork;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.location.Geometry;
import com.valmelin.live.weather.forecast.widget.models.location.Location;
import com.valmelin.live.weather.forecast.widget.network.BaseApplication;
import com.valmelin.live.weather.forecast.widget.network.LocationFinder;
import com.valmelin.live.weather.forecast.widget.network.RequestType;
import com.valmelin.live.weather.forecast.widget.news.WeatherNewsSettings;
import com.valmelin.live.weather.forecast.widget.service.LocationService;
import com.valmelin.live.weather.forecast.widget.service.NotificationService;
import com.valmelin.live.weather.forecast.widget.service.ServiceLockScreen;
import com.valmelin.live.weather.forecast.widget.util.AdHelper;
import com.valmelin.live.weather.forecast.widget.util.CountryHelper;
import com.valmelin.live.weather.forecast.widget.util.PermissionHelper;
import com.valmelin.live.weather.forecast.widget.util.ScreenUtils;
import com.valmelin.live.weather.forecast.widget.util.ShareHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.weather.AdConfig;
import com.valmelin.live.weather.forecast.widget.weather.CirclePageIndicator;
import com.valmelin.live.weather.forecast.widget.weather.LockHomeListener;
import com.valmelin.live.weather.forecast.widget.weather.SingleClickListener;
import com.valmelin.live.weather.forecast.widget.weather.WeatherEvents;
import com.valmelin.live.weather.forecast.widget.weather.customview.PageChangeListener;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the drawer callback onNavigationItemSelected, the permission-result callback and
 * LockHomeListener, whose onLockScreenChanged swaps the lock icon. It also overrides the
 * onSuccess, onError and onErrorResponse hooks of BaseActivity to receive the IP location answer.
 */
public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        ActivityCompat.OnRequestPermissionsResultCallback, LockHomeListener {

    /**
     * Static reference set in onCreate and returned by getInstance, so other classes can reach the
     * running screen.
     */
    public static MainActivity instance;
    /**
     * Static drawer fragment found in initViews; updateBackground and unlockReceiver check it for
     * null before use.
     */
    public static NavigationDrawerFragment navigationDrawerFragment;
    /**
     * Splash delay in milliseconds. While the open-app ad is still loading, the splash view hides
     * after this much time; startSplashTimer adds 5000 ms to the total wait when the ads flag is
     * off.
     */
    private static int splashDelayMs = 2000;
    private LinearLayout llLocation, llLockHome;
    private RelativeLayout rlOptionHome;
    private CountDownTimer splashTimer;
    /**
     * Last background resource passed to setHomeBackground or setHomeImage. It stays 0 until one
     * of them runs, and setSearchBackground then falls back to bg1.
     */
    private int backgroundRes;
    private TextView tvTitle, tvLockHome;
    /**
     * Set from outside through setLockListener and told about lock-screen changes by the lock
     * toggle, by request 1102 and by the turn-off dialog; there is no null check, so it must be
     * set before those run.
     */
    private LockHomeListener lockListener;
    /**
     * Address list handed to the pager adapter and page listener in setupViewPager. Every reload
     * refills this same object with clear and addAll and then passes it through
     * ensureAdvertisementAddress, so the advertisement entry ends up last.
     */
    private ArrayList<Address> addresses = new ArrayList<>();

    /**
     * Formatted address name passed in by the launching intent; when hasWidget is set, the pager
     * is moved to the page with this name after each address update.
     */
    private String lockWidgetLocation;
    private boolean isLockScreenOn;
    private ImageView ivHome, ivLocation, ivGiftHome, ivLockHome, ivAutoChangeBg;
    private LinearLayout llTitleToolbar;
    private CustomViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private PageChangeListener customPageListener;

    private WeatherPagerAdapter pagerAdapter;
    private ProgressDialog progressDialog;
    private AlertDialog exitDialog;

    private Toolbar toolbar;
    private AlertDialog networkDialog;

    private View splashView;

    /**
     * Static flag that is true from the end of onCreate until onStop.
     */
    public static boolean isVisible = false;

    /**
     * Loaded from the "KEY_FIRT_SETTINGS" preference. It lets the GPS settings dialog appear once
     * at startup, after which both the field and the preference are set to false, and it is
     * checked again when returning from wifi settings.
     */
    private boolean isFirstSettings = false;

    private boolean isCurrentLocation;
    /**
     * Set when the user taps the location icon. The next location result moves the pager to page 1
     * and clears it, and the cancel buttons clear it too; while it is set, cancelling the GPS
     * dialog falls back to the IP lookup.
     */
    private boolean pendingCurrentLocation = false;
    /**
     * Read from the launching intent. It is cleared when the user taps the location icon, so later
     * address updates stop jumping back to the widget's address.
     */
    private boolean hasWidget;

    /**
     * Set by localeReceiver; onRestoreInstanceState checks it to restart the activity in a fresh
     * task.
     */
    public volatile boolean isLocaleChanged = false;

    private ConnectivityManager connectivityManager;

    /**
     * Cleared in onDestroy before the receivers are removed, so onSuccess and onError ignore IP
     * answers that arrive after the screen is gone.
     */
    public volatile boolean isAlive = true;

    /**
     * Handler used only by scheduleFinish and finishRunnable; finishRunnable sets it to null once
     * it finishes the activity.
     */
    private Handler handler = new Handler();

    /**
     * Connectivity snapshot taken at the start of onCreate. It decides whether the open-app ad,
     * the background ads and the initial location lookup run, and whether loadAddresses shows the
     * network dialog.
     */
    private boolean isOnlineAtCreate = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    private InterstitialAd interstitialAd;
    private InterstitialAd opaInterstitial;
    /**
     * Retry counters for the main, page and dialog banners and the open-app ad. Each one goes 0,
     * 1, 2 as the loader moves through its fallback ids, and is reset to 0 after a successful load
     * or after the last attempt fails.
     */
    private int bannerRetryCount = 0;
    private int bannerPageRetryCount = 0;
    private int bannerDialogRetryCount = 0;
    private int opaRetryCount = 0;
    /**
     * Retry counter for the gift interstitial; it follows the same 0 to 2 cycle as the counters
     * above and starts at the default 0.
     */
    int giftRetryCount;

    /**
     * Time of the last page refresh done on resume; 0 means not yet set. onResume refreshes the
     * visible page when more than 60 seconds have passed.
     */
    private long lastResumeTime = 0L;
    /**
     * Counts the back presses that found the main interstitial loaded; showMainInterstitial uses
     * it to space out the shows.
     */
    private int interstitialShowCount = 0;

    /**
     * Loading overlay that stays up until the splash and open-app ad flow ends, either in
     * showInterstitialOrFinishSplash or when the open-app ad closes.
     */
    FrameLayout progressLoading;

    /**
     * Switches the title to a single-line marquee; resetTitleScroll posts it 3 seconds after each
     * title change.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            tvTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // repeat the marquee indefinitely
            tvTitle.setMarqueeRepeatLimit(-1);
            tvTitle.setSingleLine(true);
            tvTitle.setFocusable(true);
        }
    };

    /**
     * Created the first time resetTitleScroll runs and reused after that, so removeCallbacks can
     * cancel a marquee switch that has not run yet.
     */
    Handler titleHandler;

    public HourlyFragment hourlyFragment;

    public DayListFragment dayListFragment;

    public HourlyForecastFragment forecastFragment;

    /**
     * Checks every 100 ms whether the rate screen has reported done. When it has, it resets the
     * done flag, drops its own handler and finishes the activity; until then it posts itself
     * again.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (RateState.isDone()) {
                RateState.setDone(false);
                handler.removeCallbacks(finishRunnable);
                finishRunnable = null;
                handler = null;
                finish();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Receives the broadcast with the custom action registered in onCreate, which is then followed
     * by a reload of the stored address list. It clears the progress dialog, reloads the list, and
     * builds the pager the first time or refreshes its pages later.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            List<Address> addressList = ApplicationModules.getInstants().getAddressList(context);
            addresses.clear();
            addresses.addAll(addressList);
            ensureAdvertisementAddress(addresses);
            if (pagerAdapter == null) {
                setupViewPager();
            } else {
                pagerAdapter.refreshAll();
            }
            // With the advertisement entry last, a size of at least 2 means a real address sits at
            // index 0, which the pager shows on page 1. The jump happens only once per tap on the
            // location icon.
            if (viewPager != null && addresses.size() >= 2 && pendingCurrentLocation) {
                pendingCurrentLocation = false;
                viewPager.setCurrentItem(1);
            }
            // Page 1 is told to update whether it was just selected or was already showing, so it
            // picks up the new current location.
            if (viewPager.getCurrentItem() == 1) {
                pagerAdapter.updatePage(1);
            }
        }
    };

    /**
     * Only records that the device language changed; the restart happens later, in
     * onRestoreInstanceState.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isLocaleChanged = true;
        }
    };

    /**
     * Volatile flag that onAdOpened resets to false; no code shown here sets it to true.
     */
    private volatile boolean isOpaAdOpened = false;

    /**
     * Opens the radar screen for the address behind the current page. The adapter maps the page to
     * an address index; an empty list is reloaded first; an address without coordinates is given a
     * geometry at 0,0. When the index points at the advertisement entry, the first address is used
     * instead. Any failure, such as an index outside the list, is logged and the radar is not
     * opened.
     */
    public void openRadar() {
        if (pagerAdapter != null) {
            try {
                int addressIndex = pagerAdapter.getAddressIndex(viewPager.getCurrentItem());
                // An empty list is refilled from storage, and the advertisement entry is added,
                // before the index lookup so that get does not fail on a list that was never
                // loaded.
                if (addresses != null && addresses.size() == 0) {
                    List<Address> addressList = ApplicationModules.getAddressList(getContext());
                    addresses.clear();
                    addresses.addAll(addressList);
                    ensureAdvertisementAddress(addresses);
                }
                Address addressCurrent = addresses.get(addressIndex);
                // A missing address or a missing geometry or location is replaced by coordinates
                // 0.0, 0.0. The geometry is set on the list's own Address object, so the change
                // stays on that entry.
                if (addressCurrent == null || addressCurrent.getGeometry() == null || addressCurrent.getGeometry().getLocation() == null) {
                    if (addressCurrent == null) addressCurrent = new Address();
                    Location location = new Location(0.0, 0.0);
                    Geometry geometry = new Geometry(location);
                    addressCurrent.setGeometry(geometry);
                }
                String name = "";
                try {
                    name = addresses.get(addressIndex).getFormatted_address();
                    // Example: with [Home, Paris, Ad], size 3, a page that maps to index 2 equals
                    // size minus 1, so the radar opens for Home and uses Home's name.
                    if (addressIndex == addresses.size() - 1 || (addressCurrent.isAdView() && addresses.size() >= 2)) {
                        addressCurrent = addresses.get(0);
                        name = addresses.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent radarIntent = new Intent(getContext(), RadarActivity.class);
                radarIntent.putExtra("ADDRESS_NAME", name);
                radarIntent.putExtra("ADDRESS_LAT", addressCurrent.getGeometry().getLocation().getLat());
                radarIntent.putExtra("ADDRESS_LNG", addressCurrent.getGeometry().getLocation().getLng());
                radarIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The radar's answer comes back through request code 888 in onActivityResult,
                // where a returned name selects that address's page.
                startActivityForResult(radarIntent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }

    }

    /**
     * Shows a warning first when GPS is on but the location mode is not high accuracy. It enqueues
     * the location job whatever the dialog outcome, and it returns true in every case; the result
     * arrives through addressReceiver.
     */
    public boolean startLocationService() {
        if (!isLocationModeOn() && isGpsEnabled()) {
            showLowAccuracyDialog();
        }
        LocationService.enqueueWork(this,
                new Intent(this, LocationService.class));
        return true;
    }

    /**
     * Shows the splash and starts a 100 ms ticking countdown. The total is splashDelayMs when the
     * ads flag is on and 2000 + 5000 = 7000 ms when it is off. Each tick either keeps waiting for
     * the open-app ad or ends the splash at once.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);

        long delay = splashDelayMs;
        long totalDelay = delay + (BuildFlags.adsEnabled ? 0L : 5000L);

        splashTimer = new CountDownTimer(totalDelay, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // keep waiting while the open-app ad is still loading
                if (opaInterstitial != null && (!opaInterstitial.isLoaded() || !BaseApplication.isResumed())) {
                    // Elapsed time is total minus remaining. Example: with a total of 7000 and
                    // 4900 ms left, 2100 ms have passed, which is at least 2000, so the splash
                    // view hides while the loading overlay keeps waiting.
                    if (totalDelay - millisUntilFinished >= delay) {
                        splashView.setVisibility(View.GONE);
                    }
                    return;
                }
                // When no open-app ad exists, or it is loaded and the app is resumed, the timer is
                // cancelled so the ad or the next step runs at once and not again in onFinish.
                splashTimer.cancel();
                showInterstitialOrFinishSplash();
            }

            @Override
            public void onFinish() {
                // Timeout reached: the flow continues whether or not the ad ever loaded.
                showInterstitialOrFinishSplash();
            }
        };
        splashTimer.start();
    }

    /**
     * Shows the loaded open-app ad unless isAdsLoaded is already set. showOpaAfterClose then makes
     * the ad's onAdClosed run refreshAfterAd and hide the loader. With no ad, both steps run here;
     * the splash view is hidden in either case.
     */
    private void showInterstitialOrFinishSplash() {
        if (!isAdsLoaded && opaInterstitial != null && opaInterstitial.isLoaded()) {
            showOpaAfterClose = true;
            opaInterstitial.show();
        } else {
            refreshAfterAd();
            progressLoading.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    /**
     * Runs after the main banner loads, so the day list, hourly and forecast fragments that
     * already exist can attach the banner.
     */
    private void setupFragmentBanners() {
        if (dayListFragment != null) dayListFragment.loadBanner();
        if (hourlyFragment != null) hourlyFragment.loadBanner();
        if (forecastFragment != null) forecastFragment.setupBanner();
    }

    /**
     * Starts each ad loader with its retry-0 unit id; the failure listeners of the four banner and
     * gift loaders move on to the retry-1 and retry-2 ids.
     */
    private void loadAdsInBackground() {
        if (BuildFlags.networkLoadEnabled
                && UtilsLib.isNetworkConnect(getContext())) {
            new Thread(() -> {
                loadMainBanner(getString(R.string.banner_id_main_retry_0));
                loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_0));
                loadPageBanner(getString(R.string.banner_medium_ad_page_retry_0));
                loadGiftInterstitial(getString(R.string.interstitial_gift_retry0));
                loadMainInterstitial();
            }).run();
        }
    }

    /**
     * Creates the interstitial shown on back presses, using the test unit id when the premium flag
     * is set. Closing the ad loads the next one, so one can be ready for a later back press;
     * failures are not retried.
     */
    private void loadMainInterstitial() {
        if (BuildFlags.networkLoadEnabled
                && UtilsLib.isNetworkConnect(getContext())) {
            interstitialAd = new InterstitialAd(this);
            if (BuildFlags.premiumEnabled) {
                interstitialAd.setAdUnitId(getString(R.string.interstitial_test_id));
            } else {
                interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
            }
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    try {
                        interstitialAd.loadAd(AdHelper.defaultRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                }
            });
            interstitialAd.loadAd(AdHelper.defaultRequest);
        }
    }

    /**
     * Creates a fresh adapter and page listener over the shared address list on every call and
     * binds them to the pager and indicator. The offscreen limit of 4 keeps up to four pages on
     * each side alive. The indicator radius is 5 dp in pixels, for example 15 px at density 3.0.
     * Errors are swallowed, leaving the previous pager state.
     */
    private void setupViewPager() {
        try {
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addresses);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(4);
            pageIndicator.setViewPager(viewPager);
            final float density = getResources().getDisplayMetrics().density;
            pageIndicator.setRadius(density * 5.0F);
            customPageListener = new PageChangeListener(viewPager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(customPageListener);
            // At least two entries means a real address precedes the advertisement entry, so the
            // pager opens on page 1, the first address's page.
            if (addresses.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binds the toolbar, drawer, pager and home controls and attaches their click handlers.
     * Address loading and pager setup are posted to the main thread, so they run after onCreate
     * returns and after the views below are bound.
     */
    private void initViews() {
        boolean currentLocationSPR = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);

        lockWidgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAddresses();
                setupViewPager();
                if (hasWidget) {
                    // A launch from the widget moves the pager to the widget's address once the
                    // pager exists.
                    selectAddressByName(lockWidgetLocation);
                }
            }
        }, 0L);
        llLocation = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View mFragmentContainerView = findViewById(R.id.navigation_drawer);
        rlOptionHome = (RelativeLayout) findViewById(R.id.rl_option_home);
        llTitleToolbar = (LinearLayout) findViewById(R.id.llTitleToolbar);
        ivHome = (ImageView) findViewById(R.id.ivHome);
        ivLocation = (ImageView) findViewById(R.id.ivLocation);
        ivGiftHome = (ImageView) findViewById(R.id.iv_gift_home);
        ivLockHome = (ImageView) findViewById(R.id.iv_lock_home);
        llLockHome = findViewById(R.id.ll_lock_home);
        tvLockHome = findViewById(R.id.tv_lock_home);
        tvLockHome.setSelected(true);
        tvLockHome.setHorizontalFadingEdgeEnabled(false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        ivAutoChangeBg = findViewById(R.id.auto_change_bg);

        updateBackground();
        // Toggles the auto background preference, which defaults to true. Turning it off goes
        // through disableAutoChangeBg; turning it on saves true and reapplies the current page's
        // background.
        ivAutoChangeBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isAutoChangeBg = preferenceHelper.getBooleanSPR("key_auto_change_bg", MainActivity.this, true);
                if (isAutoChangeBg) {
                    disableAutoChangeBg();
                } else {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
                    updateBackground();
                }
            }
        });

        toolbar.setNavigationIcon(R.drawable.ic_menu);
        tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.txt_advertisement));
        tvTitle.setSelected(true); // selected so the marquee can run

        // The gift icon stays hidden until loadGiftInterstitial reports a loaded ad.
        ivGiftHome.setVisibility(View.GONE);

        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        navigationDrawerFragment.setCallbacks(this);

        // set layout for navigation drawer
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The drawer takes 80% of the screen width, for example 1080 * 8 / 10 = 864 px.
        int widthNavi = metrics.widthPixels * 8 / 10;
        mFragmentContainerView.getLayoutParams().width = widthNavi;

        // The location icon appears only while current-location mode is on in preferences.
        if (currentLocationSPR) {
            ivLocation.setVisibility(View.VISIBLE);
        } else {
            ivLocation.setVisibility(View.GONE);
        }
        navigationDrawerFragment.setUpDrawer(R.id.navigation_drawer, drawerLayout, toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // The pager stops taking clicks while the drawer is open and takes them again once
                // it closes.
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackOrMenu();
            }
        });

        llTitleToolbar.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Taps on the title are ignored while the drawer is open.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    return;
                }
                if (!WeatherUtils.isNetworkConnected(MainActivity.this)) {
                    showNetworkSettingsDialog();
                } else {
                    // Opens the saved-locations screen under request 110 and locks the drawer
                    // closed; onActivityResult handles the changed list or the chosen address.
                    Intent myLocationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(myLocationIntent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        });

        // Clears hasWidget and sets pendingCurrentLocation, then checks network, permission and
        // GPS in that order. Only with all three does it show the progress dialog and start the
        // location job; a missing permission is requested, and GPS off opens the settings dialog.
        ivLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasWidget = false;
                pendingCurrentLocation = true;
                if (!WeatherUtils.isNetworkConnected(MainActivity.this)) {
                    showNetworkSettingsDialog();
                } else {
                    if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        if (isGpsEnabled()) {
                            showProgressDialog(getString(R.string.alert_detecting_data));
                            startLocationService();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getContext());
                    }
                }
            }
        });

        ivGiftHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a network the loaded gift ad is shown; without one, wifi settings open
                // instead.
                if (WeatherUtils.isNetworkConnected(getContext())) {
                    showGiftAd();
                } else {
                    openWifiSettings();
                }
            }
        });

        // The lock row starts hidden, but its click handler is still attached for when other code
        // shows it.
        llLockHome.setVisibility(View.GONE);
        llLockHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Re-reads the lock preference on each tap. When the lock is off and overlay
                // drawing is allowed, it saves true, updates the icon and listener and starts the
                // service; without overlay permission it asks for it instead. When the lock is on,
                // it offers to turn it off.
                isLockScreenOn = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
                AdConfig.skipLockAd = false;
                if (!isLockScreenOn) {
                    if (WeatherUtils.canDrawOverlays(MainActivity.this)) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true,
                                getContext());
                        ivLockHome
                                .setImageResource(R.drawable.ic_lock_home);
                        lockListener.onLockScreenChanged(true, "LOCK_HOME");
                        Toast.makeText(getContext(),
                                R.string.msg_lock_screen_on, Toast.LENGTH_LONG)
                                .show();
                        startLockScreenService();
                    } else {
                        WeatherUtils.requestOverlayPermission(MainActivity.this);
                    }
                } else {
                    showTurnOffLockDialog();
                }
            }
        });
    }

    /**
     * Order matters here: the splash and its timer start first; then window styling, receivers,
     * the initial location flow, the lock-service sync and view setup run; ad loading is posted so
     * it runs after the views it touches exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle makes the activity start without restoring its
        // saved fragment state.
        super.onCreate(null);
        setContentView(R.layout.activity_home);

        splashView = findViewById(R.id.rl_splash);
        splashView.setVisibility(View.VISIBLE);
        progressLoading = (FrameLayout) findViewById(R.id.progress_loading);

        isOnlineAtCreate = WeatherUtils.isNetworkConnected(this);

        // The open-app ad loads only when network loading is enabled and the ads flag is off, and
        // only if the device was online at creation.
        if (BuildFlags.networkLoadEnabled && !BuildFlags.adsEnabled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isOnlineAtCreate) {
                        loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_0));
                    }
                }
            }, 0L);
        }

        startSplashTimer();

        try {
            // On Lollipop and later the status bar becomes transparent, and the main view is
            // padded by the status bar height so content does not sit under it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.setStatusBarColor(Color.TRANSPARENT);

                LinearLayout mainView = (LinearLayout) findViewById(R.id.main_view);
                mainView.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        UtilsLib.preventCrashError(this);

        // The IP location requester must exist before the location flow below and the posted
        // loadAddresses can call requestLocationByIp.
        locationIpRequester = new LocationFinder(this);
        isFirstSettings = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // Five receivers are registered here; onDestroy unregisters the same five.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(addressReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(unlockReceiver, new IntentFilter("com.valmelin.live.weather.forecast.widget.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Startup location, only when online. With permission, the first run with GPS off shows
        // the GPS dialog once and clears the first-settings flag in both places; otherwise the
        // location job starts. Without permission, it is requested.
        if (isOnlineAtCreate) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && isFirstSettings) {
                    isFirstSettings = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }

        // Starts or stops the lock-screen service to match the saved preference.
        syncLockScreenService();
        // the daily weather news is on by default: its alarm runs while it is on
        if (WeatherNewsSettings.isWeatherNewsEnabled(this)) {
            WeatherUtils.scheduleAlarm(this);
        }

        instance = this;

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        initViews();

        clearOldWeatherData();

        // Posted so the ad loaders run after initViews has bound ivGiftHome and the other views
        // they change.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isOnlineAtCreate) {
                    loadAdsInBackground();
                }
            }
        }, 0L);

        isVisible = true;
    }

    /**
     * Opens the saved-locations screen under request 110 without the network check done by the
     * title tap and the drawer item.
     */
    public void openMyLocation() {
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        NavigationDrawerFragment.drawerLayout
                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * isAlive is cleared first so late IP answers are ignored; the five receivers registered in
     * onCreate are unregistered before the super call.
     */
    @Override
    protected void onDestroy() {
        isAlive = false;
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(unlockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    /**
     * Set when connectivity changes while the app is not resumed; onResume then calls
     * reloadDataIfNetwork, which clears it once it has reloaded.
     */
    boolean needReloadOnResume = false;

    /**
     * Skips the sticky broadcast delivered at registration. While the app is in the background it
     * only marks the data for reload on resume. Online, it closes the network dialog and either
     * starts an IP lookup, when current-location mode is on but no current address is stored, or
     * rebuilds the pager from the stored list. Offline, it clears the progress dialog and shows a
     * toast.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean isNetworkAvailable = false;
            try {
                isNetworkAvailable = WeatherUtils.isNetworkConnected(MainActivity.this);
            } catch (Exception ex) {
            }

            try {
                // reload later in onResume when the screen is not visible
                if (!BaseApplication.isResumed()) {
                    needReloadOnResume = true;
                    return;
                }

                if (isNetworkAvailable) {
                    needReloadOnResume = false;
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    boolean currentLocationSPR = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    if (ApplicationModules.getCurrentAddress(getContext()) == null && currentLocationSPR) {
                        requestLocationByIp(true);
                    } else {
                        ArrayList<Address> addresses = new ArrayList<>(ApplicationModules.getAddressList(getContext()));
                        updateAddressList(addresses);
                    }
                } else {
                    dismissProgressDialog();
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Brings the lock icon in line with the saved preference, then calls the drawer fragment's
     * onResume directly so the drawer refreshes as well.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                ivLockHome.setImageResource(R.drawable.ic_lock_home);
            } else {
                ivLockHome.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationDrawerFragment != null) {
                navigationDrawerFragment.onResume();
            }
        }
    };

    /**
     * Clears the hourly forecast cache on each system time-tick broadcast, which the system sends
     * once a minute.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WeatherEvents.HourlyForecastCache.clearCache();
        }
    };

    /**
     * Starts the lock-screen service and, when the phone-state permission is missing, asks for it.
     */
    private void startLockScreenService() {
        Intent serviceIntent = new Intent(this, ServiceLockScreen.class);
        startService(serviceIntent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext()))
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
    }

    private void stopLockScreenService() {
        Intent serviceIntent = new Intent(this, ServiceLockScreen.class);
        stopService(serviceIntent);
    }

    /**
     * Called at startup and after the splash, so the service state follows the "KEY_LOCK_SCREEN"
     * preference.
     */
    private void syncLockScreenService() {
        if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    /**
     * Does the same reload as the connectivity receiver's online branch. The reload flag is
     * cleared only when online, so an offline resume keeps it set for the next resume.
     */
    private void reloadDataIfNetwork() {
        boolean isNetworkAvailable = false;
        try {
            isNetworkAvailable = WeatherUtils.isNetworkConnected(this);
        } catch (Exception ex) {
        }
        if (isNetworkAvailable) {
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
            boolean currentLocationSPR = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
            if (ApplicationModules.getCurrentAddress(getContext()) == null && currentLocationSPR) {
                requestLocationByIp(true);
            } else {
                ArrayList<Address> addresses = new ArrayList<>(ApplicationModules.getAddressList(getContext()));
                updateAddressList(addresses);
            }
            needReloadOnResume = false;
        } else {
            dismissProgressDialog();
        }
    }

    /**
     * Adds one to the stored count of times the overlay-permission dialog was cancelled; the count
     * starts at 0.
     */
    private void increaseOverlayPermissionCancelCount() {
        SharedPreference.setInt(this, "com.valmelin.live.weather.forecast.widgetCOUNT_CANCEL_OVERLAY_PERMISSION",
                SharedPreference.getInt(this, "com.valmelin.live.weather.forecast.widgetCOUNT_CANCEL_OVERLAY_PERMISSION", 0) + 1);
    }

    /**
     * True once the dialog has been cancelled at least twice: after two cancels the count is 2, so
     * this returns true.
     */
    private boolean hasRejectedOverlayPermission() {
        return SharedPreference.getInt(this, "com.valmelin.live.weather.forecast.widgetCOUNT_CANCEL_OVERLAY_PERMISSION", 0) >= 2;
    }

    /**
     * On a network error the progress dialog is closed in addition to the base handling.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgressDialog();
    }

    /**
     * The super call is skipped. When the language changed while the activity was in the
     * background, a new task with this activity is started and the current one finishes.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        if (isLocaleChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Drawer item 0 opens saved locations under request 110 when online and shows the network
     * dialog otherwise; item 1 moves the pager to page 1. Other positions do nothing.
     */
    @Override
    public void onNavigationItemSelected(int position) {
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkConnected(this)) {
                    Intent myLocationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(myLocationIntent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
        }

    }

    /**
     * The block runs while BaseApplication still reports paused, meaning the app is coming back
     * from onPause, and before resume marks it as resumed. Example: returning 90 seconds after the
     * last refresh is more than 60 s, so the visible page refreshes and the timestamp resets.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }

        if (!BaseApplication.isResumed()) {
            if (needReloadOnResume) {
                reloadDataIfNetwork();
            }

            if (System.currentTimeMillis() - lastResumeTime > 60 * 1000 && pagerAdapter != null) {
                lastResumeTime = System.currentTimeMillis();
                pagerAdapter.refreshPage(viewPager.getCurrentItem());
            }
        }

        BaseApplication.resume();
    }

    /**
     * Drops the reference after dismissing, so showProgressDialog always starts from a fresh
     * dialog and repeated dismiss calls do nothing.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                progressDialog = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted so clearing old hourly weather data runs after the current main-thread work, at the
     * end of onCreate.
     */
    private void clearOldWeatherData() {
        new Handler().postDelayed(() -> ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getContext()), 0);
    }

    /**
     * Finishes the activity 150 ms after the exit dialog's yes button.
     */
    private void exitApp() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Each start reschedules the ongoing notification alarm when that setting is on; errors are
     * only logged.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            startNotificationIfEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.pause();
    }

    /**
     * Marks the detail screen as left and the activity as not visible.
     */
    @Override
    protected void onStop() {
        WeatherUtils.setInDetailScreen(this, false);
        isVisible = false;
        super.onStop();
    }

    /**
     * Returns the activity stored in onCreate when there is one.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }

        return instance;
    }

    /**
     * Handles every request code this screen starts. 116 is the return from location settings:
     * with GPS now on the location job starts, otherwise the IP lookup runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                startLocationService();
            } else {
                requestLocationByIp(true);
            }
        }

        // 1102: overlay permission is checked again. When granted, the lock turns on the same way
        // as the lock-row tap; when denied, the listener is told the lock is off.
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockListener.onLockScreenChanged(false, "LOCK_HOME");
            } else {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                ivLockHome.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockScreenChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG)
                        .show();
                startLockScreenService();
            }

        }

        // 888 comes from the radar; with RESULT_OK the intent must carry extras. A changed address
        // list is reloaded and the pager rebuilt before the returned name is selected, so the name
        // can be found in the new list.
        if (requestCode == 888
                && resultCode == RESULT_OK
                && data.getExtras() != null
                && data.getExtras().containsKey("ADDRESS_NAME")) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressList();
                setupViewPager();
                WeatherUtils.notifyAddressListChanged(this);
            }

            selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
        }

        // 1002: when overlay permission is now granted, the shared helper handles the grant.
        if (requestCode == 1002) {
            if (WeatherUtils.canDrawOverlays(this)) {
                WeatherUtils.handleOverlayPermissionGranted(this);
            }
        }
        // 115 is the return from wifi settings. Online, it closes the network dialog, may show the
        // first-run GPS dialog, then fetches a location when current-location mode lacks a stored
        // geometry, or otherwise just updates the visible page. Still offline, the network dialog
        // shows again.
        if (requestCode == 115) {
            Address currentLocationObject = ApplicationModules.getCurrentAddress(MainActivity.this);
            boolean isCurrentLocationSPR = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
            boolean isNetworkAvailable = WeatherUtils.isNetworkConnected(MainActivity.this);
            if (isNetworkAvailable) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }

                if (RuntimePermissions.checkAccessLocationPermission(getContext()) && isCurrentLocationSPR && !isGpsEnabled() && isFirstSettings) {
                    showGpsSettingsDialog();
                }

                if ((currentLocationObject == null || currentLocationObject.getGeometry() == null) && isCurrentLocationSPR) {
                    if (WeatherUtils.isGpsEnabled(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        startLocationService();
                    } else {
                        requestLocationByIp(true);
                    }
                } else {
                    if (pagerAdapter != null) {
                        pagerAdapter.updatePage(viewPager.getCurrentItem());
                    }
                }
            } else {
                showNetworkSettingsDialog();
            }
        }
        // 110 is the saved-locations screen. The indicator is hidden while the pager is rebuilt
        // from the changed list, then shown again; a chosen address is selected afterwards.
        if (resultCode == RESULT_OK && requestCode == 110) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressList();
                if (pageIndicator != null) pageIndicator.setVisibility(View.GONE);
                setupViewPager();
                if (pageIndicator != null) pageIndicator.setVisibility(View.VISIBLE);
                WeatherUtils.notifyAddressListChanged(this);
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 1004's grant leads to the GPS check or the location job; its denial drops the pending jump
     * and falls back to the IP lookup. 1010's denial only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGranted = false;
        switch (requestCode) {
            case 1004:
                isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isGranted) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        startLocationService();
                    }
                } else {
                    pendingCurrentLocation = false;
                    requestLocationByIp(true);
                }
                break;
            case 1010:
                isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!isGranted) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
        }
    }

    /**
     * Opens wifi settings under request 115 only when no connected active network exists, and
     * returns whether it did so.
     */
    public boolean openWifiSettings() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (!isConnected) {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
            return true;
        }
        return false;
    }

    /**
     * On KitKat and later it reads LOCATION_MODE, treating a missing setting as off, and returns
     * true only for high accuracy. Before KitKat, any non-empty list of allowed providers counts
     * as on.
     */
    public boolean isLocationModeOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return ((locationMode != Settings.Secure.LOCATION_MODE_OFF) && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY));
        } else {
            String locationProviders = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Reports whether the GPS provider is enabled and logs the value.
     */
    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + isEnable);
        return isEnable;
    }

    /**
     * Shows the title with an end ellipsis right away and switches it to a marquee 3 seconds
     * later. The pending switch is removed first, so quick title changes restart the 3-second
     * wait.
     */
    public void resetTitleScroll() {
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setSingleLine(true);
        tvTitle.setFocusable(true);

        if (titleHandler == null) {
            titleHandler = new Handler();
        }

        titleHandler.removeCallbacks(marqueeRunnable);
        titleHandler.postDelayed(marqueeRunnable, 3000);
    }

    /**
     * Used by the toolbar navigation icon and by the settings extra. With fragments on the back
     * stack it pops one and restores the pager and options. More than one left keeps the back
     * icon; otherwise the drawer unlocks and the menu icon, toolbar and title come back. With an
     * empty stack it toggles the drawer. Unlike onBack, it shows no interstitial and has no exit
     * flow.
     */
    public void handleBackOrMenu() {
        try {
            int count = getSupportFragmentManager().getBackStackEntryCount();

            if (count > 0) {
                getSupportFragmentManager().popBackStackImmediate();
                viewPager.setVisibility(View.VISIBLE);
                rlOptionHome.setVisibility(View.VISIBLE);

                ivHome.setBackgroundResource(backgroundRes);
                WeatherUtils.setInDetailScreen(this, false);

                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    refreshLocationToolbar();
                    setTitleText(titleText);
                    disableLocationClick(false);
                    rlOptionHome.setVisibility(View.VISIBLE);
                }
            } else {
                // toggle the drawer when nothing is on the back stack
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the text so the back handlers can restore it when returning to the pager.
     */
    public void setTitleText(String title) {
        tvTitle.setText(title);
        resetTitleScroll();
        titleText = title;
    }

    /**
     * Created in onCreate; requestLocationByIp uses it to start the lookup and to check whether
     * one is already running.
     */
    private LocationFinder locationIpRequester;

    private boolean isCurrentLocationFlag = false;
    /**
     * Set only when the open-app ad is shown from the splash, so that closing it runs
     * refreshAfterAd once.
     */
    private volatile boolean showOpaAfterClose = false;
    /**
     * Public flag; while it is true, the splash skips the open-app ad.
     */
    public volatile boolean isAdsLoaded = false;

    /**
     * Returns without doing anything when a lookup is already running or the device is offline.
     * The answer comes back through onSuccess or onError with RequestType.CURRENT_LOCATION_IP, and
     * those close the optional progress dialog.
     */
    private void requestLocationByIp(boolean isShowProgress) {
        if (locationIpRequester.isBusy()) {
            return;
        }

        boolean isNetworkAvailable = WeatherUtils.isNetworkConnected(this);
        if (!isNetworkAvailable) {
            return;
        }
        DebugLog.loge("requestLocationIP");
        if (isShowProgress) {
            showProgressDialog(getString(R.string.alert_detecting_data));
        }
        locationIpRequester.findLocation(getContext());
    }

    /**
     * Fallback used when the IP lookup fails. It loads the list saved in Preference; a null result
     * keeps the current entries. It then restores the advertisement entry and rebuilds the pager,
     * and swallows errors.
     */
    private void loadSavedAddresses() {
        try {
            dismissProgressDialog();

            ArrayList<Address> addresses = Preference.getAddressList(MainActivity.this);
            if (addresses != null) {
                this.addresses.clear();
                this.addresses.addAll(addresses);
            }
            ensureAdvertisementAddress(this.addresses);
            setupViewPager();
        } catch (Exception e) {
        }

    }

    /**
     * Both OK and No thanks save a flag that stops future prompts, and OK also opens the rating
     * flow. Later leaves the counter running.
     */
    public void showGetProDialog() {
        try {
            MaterialDialog.Builder build = new MaterialDialog.Builder(this);
            build.content(R.string.lbl_get_pro_version_title);
            build.negativeText(getString(R.string.lbl_later));
            build.positiveText(getString(R.string.lbl_ok));
            build.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    ShareHelper.rateApp(getContext());
                }
            });

            build.neutralText(getString(R.string.lbl_no_thanks));
            build.onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                }
            });
            MaterialDialog message = build.build();
            message.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs in the posted init step. The IP lookup starts only when the device was online at
     * creation, current-location mode is on, and no current address with geometry is stored.
     * Offline at creation, the network dialog shows instead.
     */
    private void loadAddresses() {
        List<Address> addressList = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(addressList);
        ensureAdvertisementAddress(addresses);

        isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (isOnlineAtCreate && isCurrentLocation) {
            // Need to check the current location with address
            Address currentLocationObject = ApplicationModules.getCurrentAddress(getContext());
            if ((currentLocationObject == null || currentLocationObject.getGeometry() == null)) {
                requestLocationByIp(true);
            }
        } else if (!isOnlineAtCreate) {
            showNetworkSettingsDialog();
        }
    }

    /**
     * A first entry marked as the current address but lacking geometry triggers an IP lookup to
     * fill it in; the location icon's visibility then follows the preference.
     */
    private void reloadAddressList() {
        List<Address> addressList = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(addressList);
        ensureAdvertisementAddress(addresses);
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress
                && addresses.get(0).getGeometry() == null) {
            requestLocationByIp(true);
        }

        boolean currentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        if (currentLocation) {
            ivLocation.setVisibility(View.VISIBLE);
        } else {
            ivLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Runs once the splash or open-app ad is done. It starts the location flow when online, syncs
     * the lock service, handles the open-settings extra, and schedules the pro prompt when the ads
     * flag is off.
     */
    private void refreshAfterAd() {
        if (WeatherUtils.isNetworkConnected(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && isCurrentLocationFlag) {
                    isCurrentLocationFlag = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        syncLockScreenService();

        checkOpenSettingsExtra();

        if (!BuildFlags.adsEnabled) {
            scheduleProVersionPrompt();
        }
    }

    /**
     * Starts polling for the rate screen's end; finishRunnable finishes the activity when it is
     * done.
     */
    private void scheduleFinish() {
        handler.postDelayed(finishRunnable, 100);
    }

    /**
     * Adds one to a stored counter on each call, 500 ms after it is made. The prompt shows at 3,
     * and the counter then jumps to 5, so it shows again at 10, 15 and so on. Traced by call: 1,
     * 2, 3 (show, stored 5), then 6, 7, 8, 9, 10 (show) on call 8, and next on call 13.
     */
    private void scheduleProVersionPrompt() {
        int delay = 500;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean getProAppVersionDisable = SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false);
                if (!getProAppVersionDisable) {
                    int countGetProAppVersion = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0);

                    countGetProAppVersion++;

                    SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", countGetProAppVersion);

                    if (countGetProAppVersion > 0 && (countGetProAppVersion == 3 || countGetProAppVersion % 5 == 0)) {
                        if (countGetProAppVersion == 3) {
                            SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
                        }
                        showGetProDialog();
                    }
                }
            }
        }, delay);
    }

    /**
     * Shows the gift ad only when it is loaded, then hides the gift icon until
     * loadGiftInterstitial loads another.
     */
    public void showGiftAd() {
        if (BuildFlags.networkLoadEnabled
                && UtilsLib.isNetworkConnect(getContext())) {
            if (AdConfig.giftInterstitial != null && AdConfig.giftInterstitial.isLoaded()) {
                AdConfig.giftInterstitial.show();
                ivGiftHome.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The counter only moves when an ad is loaded. Count 0 shows, 1 and 2 are skipped, 3 shows,
     * then 6: the ad appears on the 1st, 4th and 7th loaded back press.
     */
    private void showMainInterstitial() {
        if (BuildFlags.networkLoadEnabled) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                // show on the first back press and then every third one
                if (interstitialShowCount == 0 || interstitialShowCount % 3 == 0) {
                    interstitialAd.show();
                }
                interstitialShowCount++;
            }
        }
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    public TextView getLockHomeTextView() {
        return tvLockHome;
    }

    private String titleText;

    /**
     * Turns taps on both location views on or off together.
     */
    public void setLocationClickable(boolean isShow) {
        llLocation.setClickable(isShow);
        llTitleToolbar.setClickable(isShow);
    }

    /**
     * With auto background on, the resource is remembered and shown as the image; with it off, the
     * image view gets the solid blue background and backgroundRes is left unchanged.
     */
    public void setHomeImage(int resId) {
        boolean isAutoChangeBg = preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true);

        if (isAutoChangeBg) {
            backgroundRes = resId;
            ivHome.setImageResource(resId);
        } else {
            WeatherUtils.applyBackgroundColor(this, R.color.blue_background_2, ivHome);
        }
    }

    /**
     * Unlike setHomeImage, this stores the resource even when auto background is off. With it on,
     * the background is set and the location icon, pager and option bar are hidden; the back
     * handlers show the pager and options again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setHomeBackground(int resId) {
        backgroundRes = resId;
        boolean isAutoChangeBg = preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true);

        if (isAutoChangeBg) {
            ivHome.setBackgroundResource(resId);
            ivLocation.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            rlOptionHome.setVisibility(View.GONE);
        } else {
            WeatherUtils.applyBackgroundColor(this, R.color.blue_background_2, ivHome);
        }
    }

    /**
     * Turns taps on the location row and toolbar title off when the argument is true and back on
     * when it is false.
     */
    public void disableLocationClick(boolean isDisabled) {
        if (isDisabled) {
            llLocation.setClickable(false);
            llTitleToolbar.setClickable(false);
        } else {
            llLocation.setClickable(true);
            llTitleToolbar.setClickable(true);
        }

    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setLockListener(LockHomeListener lockListener) {
        this.lockListener = lockListener;
    }

    /**
     * The advertisement entry is fixed on the caller's list first, then copied into the shared
     * list, and the pager is rebuilt. A null argument leaves everything unchanged.
     */
    public void updateAddressList(ArrayList<Address> addressList) {
        ensureAdvertisementAddress(addressList);
        if (addressList != null) {
            addresses.clear();
            addresses.addAll(addressList);
            setupViewPager();
            if (hasWidget) {
                selectAddressByName(lockWidgetLocation);
            }
        }
    }

    // Moves the advertisement entry to the end of the list, adding one if missing
    private void ensureAdvertisementAddress(ArrayList<Address> addresses) {
        // Finds the first entry marked as an ad view, removes it and appends it again; with none
        // found, a new advertisement entry is appended. Example: [Ad, Home, Paris] becomes [Home,
        // Paris, Ad], and [Home] becomes [Home, Ad]. A null list is replaced only by a local copy,
        // so the caller sees no change.
        Address adsAddress = null;
        try {
            if (addresses == null) {
                addresses = new ArrayList<Address>();
            }
            // The loop stops at the first ad entry, so a second ad entry would stay where it is.
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address.isAdView()) {
                    addresses.remove(i);
                    adsAddress = address;
                    break;
                }
            }

            if (adsAddress != null) {
                addresses.add(adsAddress);
            } else {
                adsAddress = new Address(getString(R.string.txt_advertisement), true);
                addresses.add(adsAddress);
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    public void setNavigationIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    /**
     * The search background replaces the home background; leaving search restores backgroundRes,
     * or bg1 while it is still 0.
     */
    public void setSearchBackground(boolean isSearch) {
        if (!isSearch) {
            if (backgroundRes != 0) {
                ivHome.setBackgroundResource(backgroundRes);
            } else
                ivHome.setBackgroundResource(R.drawable.bg1);
        } else {
            ivHome.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * Acts only on a failed IP lookup while the activity is alive. When no stored address with
     * geometry exists under "KEY_OBJECT_ADDRESS", it falls back to the saved list and shows the
     * error text.
     */
    @Override
    public void onError(RequestType requestType, int statusCode, String errorMessage) {
        super.onError(requestType, statusCode, errorMessage);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && isAlive) {
            dismissProgressDialog();
            Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    new TypeToken<Address>() {
                    }.getType(), getContext());
            if (address == null || address.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(this, errorMessage);
            }
        }
    }

    /**
     * Asks for overlay permission for the daily news popup. It returns when news is off, the
     * permission is already held, or the dialog is already showing. A forced call after two
     * cancels turns news off instead of asking again, and each cancel adds to the count.
     */
    public void showTodayNewsPermission(boolean force) {
        if (!WeatherNewsSettings.isWeatherNewsEnabled(getContext()) || WeatherUtils.canDrawOverlays(this)) {
            return;
        }
        if (newsDialog != null && newsDialog.isShowing()) {
            return;
        }
        boolean hasReject = hasRejectedOverlayPermission();
        if (hasReject && force) {
            WeatherNewsSettings.setWeatherNewsEnabled(getContext(), false);
            return;
        }
        MaterialDialog.Builder build = new MaterialDialog.Builder(getContext());
        build.title(R.string.lbl_today_weather_news);
        build.content(R.string.lbl_description_today_weather_news_permission);
        build.negativeText(R.string.button_cancel);
        build.onNegative((dialog, which) -> increaseOverlayPermissionCancelCount());
        build.positiveText(R.string.lbl_grant);
        build.onPositive((dialog, which) -> {
            RuntimePermissions.requestOverlayPermission(MainActivity.this);

        });
        newsDialog = build.build();
        newsDialog.show();
    }

    /**
     * Handles a successful IP lookup. It needs the text "country_code" in the response, parses it,
     * names the current address "City,Country" with the returned coordinates, saves it, and marks
     * current weather for update. It then reloads the list and updates the pager the same way
     * addressReceiver does, and selects the widget address when one is set.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        super.onSuccess(requestType, response, extra);
        try {
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && isAlive) {
                if (response.contains("country_code")) {
                    ivLocation.setVisibility(View.VISIBLE);

                    LocationNetwork info = parseLocationNetwork(response);

                    Address address = ApplicationModules.getCurrentAddress(getContext());
                    if (address == null)
                        address = new Address();

                    try {
                        // The name joins city and country with a comma and no space, for example
                        // "Paris,France".
                        address.setFormatted_address(info.getCity() + "," + info.getCountry());
                        Geometry geometry = new Geometry(new Location(info.getLatitude(), info.getLongitude()));
                        address.setGeometry(geometry);
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getContext());
                    } catch (Exception ex) {
                        // If location info is invalid
                        if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
                            address.setFormatted_address(getString(R.string.txt_current_location));
                        }
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getContext());
                    }

                    // Marks the stored current-location weather as needing an update, so it is
                    // fetched again for the new place.
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);

                    final List<Address> addressList = ApplicationModules.getAddressList(getContext());
                    addresses.clear();
                    addresses.addAll(addressList);
                    ensureAdvertisementAddress(addresses);
                    dismissProgressDialog();
                    if (pagerAdapter == null) {
                        setupViewPager();
                    } else {
                        pagerAdapter.refreshAll();
                    }
                    // The pending flag is cleared after one use, here and in the address
                    // receiver, so later location answers leave the pager where it is.
                    if (viewPager != null && addresses.size() >= 2 && pendingCurrentLocation) {
                        pendingCurrentLocation = false;
                        viewPager.setCurrentItem(1);
                    }
                    if (viewPager.getCurrentItem() == 1) {
                        pagerAdapter.updatePage(1);
                    }
                    // The widget's address overrides the page chosen above when the launch came
                    // from the widget.
                    if (hasWidget) {
                        selectAddressByName(lockWidgetLocation);
                    }
                    CountryHelper.saveCountry(this, info.getCountry());
                }
            }
        } catch (Exception ex) {
        }
    }

    private MaterialDialog newsDialog;

    /**
     * Parses the text into a JsonObject and then maps it onto LocationNetwork; malformed input is
     * logged and null is returned.
     */
    private LocationNetwork parseLocationNetwork(String json) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the open-app interstitial for the given unit id. It returns early when network
     * loading is off, the device is offline, or PreferenceHelper reports the last show as too
     * recent. Opening the ad records the time that this check reads.
     */
    private void loadOpenAppInterstitial(String adsId) {
        if (!BuildFlags.networkLoadEnabled
                || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        if (!PreferenceHelper.canShowAdsOPA(getContext())) {
            DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
            return;
        }

        opaInterstitial = AdHelper.createInterstitialAd(getContext(), adsId, new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                // The flag is cleared before refreshAfterAd runs, so a second
                                // close event does not repeat the post-splash steps.
                                if (showOpaAfterClose) {
                                    showOpaAfterClose = false;
                                    progressLoading.setVisibility(View.GONE);
                                    refreshAfterAd();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                                super.onAdFailedToLoad(i);
                                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialOPA: " + opaRetryCount + "\n---");
                                // Three attempts in all: the first failure moves the count to 1
                                // and loads retry 1, the second moves it to 2 and loads retry 2,
                                // and the third finds 2, which is not below 2, so the ad is
                                // dropped and the count resets.
                                if (opaRetryCount < 2) {
                                    opaRetryCount++;
                                    if (opaRetryCount == 1) {
                                        loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_1));
                                    } else if (opaRetryCount == 2) {
                                        loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_2));
                                    }
                                } else {
                                    opaInterstitial = null;
                                    opaRetryCount = 0;
                                }
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                                PreferenceHelper.saveTimeShowAdsOPA(getContext(), System.currentTimeMillis());
                                if (isOpaAdOpened) {
                                    isOpaAdOpened = false;
                                }
                            }
                        }
        );
    }

    /**
     * Loads the medium rectangle banner for the weather pages into AdConfig.bannerPageAd. A
     * failure hides it and, before the retry, detaches it from any parent so the next view can be
     * attached; it follows the same three-attempt pattern and resets the count on load.
     */
    private void loadPageBanner(String adsId) {
        if (!BuildFlags.networkLoadEnabled
                || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }

        AdConfig.bannerPageAd = AdHelper.createMediumRectangleBanner(getContext(), adsId,
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int i) {
                                super.onAdFailedToLoad(i);
                                if (AdConfig.bannerPageAd != null) {
                                    AdConfig.bannerPageAd.setVisibility(View.GONE);
                                }

                                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsPage: " + bannerPageRetryCount + "\n---");
                                if (bannerPageRetryCount < 2) {
                                    if (AdConfig.bannerPageAd != null && AdConfig.bannerPageAd.getParent() != null) {
                                        ((ViewGroup) AdConfig.bannerPageAd.getParent()).removeView(AdConfig.bannerPageAd);
                                    }
                                    bannerPageRetryCount++;
                                    if (bannerPageRetryCount == 1) {
                                        loadPageBanner(getString(R.string.banner_medium_ad_page_retry_1));
                                    } else if (bannerPageRetryCount == 2) {
                                        loadPageBanner(getString(R.string.banner_medium_ad_page_retry_2));
                                    }
                                } else {
                                    bannerPageRetryCount = 0;
                                }
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                bannerPageRetryCount = 0;
                                if (AdConfig.bannerPageAd != null) {
                                    AdConfig.bannerPageAd.setVisibility(View.VISIBLE);
                                }
                            }
                        }
        );
    }

    /**
     * The gift icon is hidden at the start of each attempt and shown only when an ad loads. A time
     * check in PreferenceHelper can skip loading; opening the ad records the show time for that
     * check.
     */
    private void loadGiftInterstitial(String adsId) {
        ivGiftHome.setVisibility(View.GONE);
        if (!BuildFlags.networkLoadEnabled
                || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }

        if (!PreferenceHelper.canShowAdsGift(getContext())) {
            DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
            return;
        }
        AdConfig.giftInterstitial = AdHelper.createInterstitialAd(
                        getContext(), adsId, new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                                super.onAdFailedToLoad(i);
                                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialGift: " + giftRetryCount + "\n---");
                                if (giftRetryCount < 2) {
                                    giftRetryCount++;
                                    if (giftRetryCount == 1) {
                                        loadGiftInterstitial(getString(R.string.interstitial_gift_retry1));
                                    } else if (giftRetryCount == 2) {
                                        loadGiftInterstitial(getString(R.string.interstitial_gift_retry2));
                                    }
                                } else {
                                    // After the third failure the shared gift ad is cleared, so
                                    // showGiftAd finds nothing to show.
                                    AdConfig.giftInterstitial = null;
                                    giftRetryCount = 0;
                                    ivGiftHome.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAdLoaded() {
                                ivGiftHome.setVisibility(View.VISIBLE);
                                super.onAdLoaded();
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                                PreferenceHelper.saveTimeShowAdsGift(getContext(), System.currentTimeMillis());
                            }
                        }
        );
    }

    /**
     * Loads the medium rectangle banner that showExitDialog places in the exit dialog, with the
     * same hide, detach, three-attempt and reset steps as the page banner.
     */
    private void loadDialogBanner(String adsId) {
        if (!BuildFlags.networkLoadEnabled
                || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        AdConfig.bannerDialogAd = AdHelper.createMediumRectangleBanner(getContext(), adsId,
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int i) {
                                super.onAdFailedToLoad(i);
                                if (AdConfig.bannerDialogAd != null) {
                                    AdConfig.bannerDialogAd.setVisibility(View.GONE);
                                }

                                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerDialogQuitApp: " + bannerDialogRetryCount + "\n---");
                                if (bannerDialogRetryCount < 2) {
                                    if (AdConfig.bannerDialogAd != null && AdConfig.bannerDialogAd.getParent() != null) {
                                        ((ViewGroup) AdConfig.bannerDialogAd.getParent()).removeView(AdConfig.bannerDialogAd);
                                    }
                                    bannerDialogRetryCount++;
                                    if (bannerDialogRetryCount == 1) {
                                        loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_1));
                                    } else if (bannerDialogRetryCount == 2) {
                                        loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_2));
                                    }
                                } else {
                                    bannerDialogRetryCount = 0;
                                }
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                bannerDialogRetryCount = 0;
                                if (AdConfig.bannerDialogAd != null) {
                                    AdConfig.bannerDialogAd.setVisibility(View.VISIBLE);
                                }
                            }
                        }
        );
    }

    /**
     * Loads the main banner into AdConfig.bannerMainAd, checking only the network-load flag. It
     * retries through two fallback ids, and on a successful load asks the fragments to attach it.
     */
    private void loadMainBanner(String adsId) {
        if (!BuildFlags.networkLoadEnabled) {
            return;
        }
        AdConfig.bannerMainAd = AdHelper.createBanner(getContext(), adsId,
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int i) {
                                super.onAdFailedToLoad(i);
                                if (AdConfig.bannerMainAd != null) {
                                    AdConfig.bannerMainAd.setVisibility(View.GONE);
                                }

                                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAds: " + bannerRetryCount + "\n---");
                                if (bannerRetryCount < 2) {
                                    if (AdConfig.bannerMainAd != null && AdConfig.bannerMainAd.getParent() != null) {
                                        ((ViewGroup) AdConfig.bannerMainAd.getParent()).removeView(AdConfig.bannerMainAd);
                                    }
                                    bannerRetryCount++;
                                    if (bannerRetryCount == 1) {
                                        loadMainBanner(getString(R.string.banner_id_main_retry_1));
                                    } else if (bannerRetryCount == 2) {
                                        loadMainBanner(getString(R.string.banner_id_main_retry_2));
                                    }
                                } else {
                                    bannerRetryCount = 0;
                                }
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                bannerRetryCount = 0;
                                if (AdConfig.bannerMainAd != null) {
                                    AdConfig.bannerMainAd.setVisibility(View.VISIBLE);
                                }
                                setupFragmentBanners();
                            }

                        }
        );
    }

    /**
     * Updates the toggle icon to match the auto background preference. With it on, the current
     * weather page redraws its background; with it off, the solid blue background is applied. The
     * drawer's toggle is refreshed in both cases.
     */
    public void updateBackground() {
        if (ivAutoChangeBg != null) {
            boolean isAutoChangeBg = preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true);
            if (isAutoChangeBg) {
                ivAutoChangeBg.setImageResource(R.drawable.ic_auto_change_bg);

                if (pagerAdapter != null && pagerAdapter.getFragment(viewPager.getCurrentItem()) instanceof WeatherHomeFragment) {
                    try {
                        ((WeatherHomeFragment) pagerAdapter.getFragment(viewPager.getCurrentItem())).updateBackground();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ivAutoChangeBg.setImageResource(R.drawable.ic_auto_change_bg_on);

                WeatherUtils.applyBackgroundColor(this, R.color.blue_background_2, ivHome);
            }
        }

        if (navigationDrawerFragment != null) {
            navigationDrawerFragment.refreshAutoChangeBgListener();
        }
    }

    /**
     * Saves the preference as off and reapplies the background and icons.
     */
    private void disableAutoChangeBg() {
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, this);
        updateBackground();
    }

    /**
     * Shows the lock or unlock icon to match the reported state; the screen name is not used.
     */
    @Override
    public void onLockScreenChanged(boolean isOn, String fromScreen) {
        if (isOn) {
            ivLockHome.setImageResource(R.drawable.ic_lock_home);
        } else {
            ivLockHome.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * With the ongoing-notification setting on, a wake-up alarm is set to fire now and then every
     * half hour. FLAG_CANCEL_CURRENT replaces the previous pending intent, so repeated onStart
     * calls keep one schedule. The service is also started at once.
     */
    public void startNotificationIfEnabled() {
        boolean isOngoing = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (isOngoing) {
            Intent intent = new Intent(this, NotificationService.class);
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            Calendar when = Calendar.getInstance();
            long timeWhen = when.getTimeInMillis();
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, timeWhen, AlarmManager.INTERVAL_HALF_HOUR,
                    pendingIntent);
            startService(new Intent(this, NotificationService.class));
        }
    }

    public void confirmExit() {
        showExitDialog();
    }

    /**
     * Synchronized so that concurrent calls run the back handling one at a time.
     */
    @Override
    public synchronized void finishOnce() {
        onBack();
    }

    /**
     * Treats the toolbar's up action as a back press.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Once set from the launch intent it stays true, so each later call of checkOpenSettingsExtra
     * acts on it again.
     */
    public boolean openSettingsExtra = false;

    /**
     * When the launch intent carries "OPEN_APP_SETTINGS", handleBackOrMenu runs 200 ms later; with
     * an empty back stack this opens the drawer.
     */
    public void checkOpenSettingsExtra() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openSettingsExtra = true;
        }

        new Handler().postDelayed(() -> {
            if (openSettingsExtra) {
                this.handleBackOrMenu();
            }
        }, 200);

    }

    /**
     * Back handling. With fragments stacked it pops one, may show the interstitial, and at one
     * entry or fewer restores the home toolbar and resumes the visible page. At the root it closes
     * an open drawer; otherwise it goes through the rate screen or the exit choice.
     */
    public void onBack() {
        try {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (count > 0) {
                getSupportFragmentManager().popBackStackImmediate();
                viewPager.setVisibility(View.VISIBLE);
                rlOptionHome.setVisibility(View.VISIBLE);
                showMainInterstitial();
                WeatherUtils.setInDetailScreen(this, false);

                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setTitleText(titleText);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    refreshLocationToolbar();
                    rlOptionHome.setVisibility(View.VISIBLE);
                    disableLocationClick(false);
                    if (pagerAdapter != null && viewPager != null) {
                        pagerAdapter.resumePage(viewPager.getCurrentItem());
                    }
                }
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    // When the rate count is above 2, or RateHelper shows no rate screen, the
                    // saved "never show again" choice decides between the exit dialog and an
                    // immediate finish.
                    boolean isShowRated = hasRateCountAbove(this, 2);
                    if (isShowRated || !RateHelper.show(this, 2, -1, 5, -1)) {
                        boolean isExitConfirmed = getSharedPreferences("com.valmelin.live.weather.forecast.widget.EXIT_APP_PREF", Context.MODE_PRIVATE).getBoolean("EXIT_APP_SEL", false);

                        if (isExitConfirmed == false) {
                            confirmExit();
                        } else {
                            finish();
                        }
                    } else {
                        // the rate screen is shown; finish once it is done
                        scheduleFinish();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Re-enables the title and shows the location icon only while current-location mode is on.
     */
    private void refreshLocationToolbar() {
        llTitleToolbar.setEnabled(true);
        boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (isCurrentLocation) {
            ivLocation.setEnabled(true);
            ivLocation.setVisibility(View.VISIBLE);
        } else {
            ivLocation.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside. Settings opens location settings under
     * 116. Cancel runs the IP lookup when the user asked for the current location, and otherwise
     * enqueues the location job anyway.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 116);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (pendingCurrentLocation) {
                    requestLocationByIp(true);
                } else {
                    LocationService.enqueueWork(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Warns about a low-accuracy location mode. Cancel drops the pending page jump and the
     * progress dialog; Settings opens location settings under request 116.
     */
    private void showLowAccuracyDialog() {
        try {
            MaterialDialog.Builder build = new MaterialDialog.Builder(getContext());
            build.content(R.string.lbl_alert_gps_low_accuracy_mode);
            build.cancelable(false);
            build.negativeText(R.string.button_cancel);
            build.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    pendingCurrentLocation = false;
                    dismissProgressDialog();
                }
            });
            build.positiveText(R.string.settings);
            build.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 116);
                }
            });
            build.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places the shared dialog banner in the layout. The checkbox saves "EXIT_APP_SEL" as soon as
     * it changes, so a later root back press finishes without asking. Yes closes the dialog and
     * exits after a short delay.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        View view = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
        AdHelper.showBanner((LinearLayout) view.findViewById(R.id.ll_ads_container_exit),
                AdConfig.bannerDialogAd);
        ((CheckBox) view.findViewById(R.id.cb_never_show_again))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = getSharedPreferences("com.valmelin.live.weather.forecast.widget.EXIT_APP_PREF",
                                Context.MODE_PRIVATE).edit();
                        editor.putBoolean("EXIT_APP_SEL", isChecked);
                        editor.apply();
                    }
                });
        builder.setView(view);
        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitDialog.dismiss();
                exitApp();
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        exitDialog = builder.create();
        exitDialog.show();
    }

    /**
     * Turn off saves the lock as off, updates the icon and listener and stops the service; Keep
     * changes nothing. The dialog cannot be dismissed by tapping outside.
     */
    private void showTurnOffLockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                ivLockHome.setImageResource(R.drawable.ic_unlock_home);
                lockListener.onLockScreenChanged(false, "LOCK_HOME");
                stopLockScreenService();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The dialog is kept in networkDialog so the connectivity receiver and the wifi result can
     * close it once the network returns.
     */
    private void showNetworkSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(
                R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWifiSettings();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        networkDialog = builder.create();
        networkDialog.show();
    }

    // Page positions are one ahead of the address list positions
    private void selectAddressByName(String name) {
        try {
            if (viewPager == null) {
                return;
            }
            // The match ignores case and the first match wins: "paris,france" matches
            // "Paris,France" at index 1 and selects page 2. A name with no match, including null,
            // leaves the page unchanged.
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address().equalsIgnoreCase(name)) {
                    viewPager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any dialog already showing is closed first, so only one progress dialog exists; it cannot be
     * cancelled by the user and is closed by the location handlers.
     */
    private void showProgressDialog(String message) {
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the fragment in fragment_container. Adding it to the back stack is what lets onBack and
     * handleBackOrMenu pop back to the pager; errors are swallowed.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {
        }
    }

    /**
     * The comparison is strict: a stored count of 3 with a threshold of 2 gives true, and 2 gives
     * false.
     */
    public static boolean hasRateCountAbove(Context context, int count) {
        return context.getApplicationContext().getSharedPreferences(RateDialogActivity.PREF_NAME, Context.MODE_PRIVATE)
                .getInt(RateDialogActivity.KEY_RATE_COUNT, 0) > count;
    }

}
