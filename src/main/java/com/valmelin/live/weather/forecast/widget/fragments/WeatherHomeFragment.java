/*
 * Shows the weather for one saved place as a page of the main pager: current conditions, hourly
 * and daily lists, an hourly temperature line chart, daily range bars and an embedded radar web
 * page, or only ad banners for ad pages. setAddress starts ForecastLoadTask, which reads stored
 * data for the coordinates and either draws it through updateUI or, when it is missing or more
 * than half an hour old, calls fetchWeather. fetchWeather runs CachedWeatherTask, which uses
 * stored data under fifteen minutes old or asks WeatherRequest for fresh data; a reply reaches
 * onSuccess and is parsed and saved by WeatherFetchTask before updateUI draws it. updateUI fills
 * the shared fields (weather, currently, today, hourlyData, dailyData, timezone, utcOffset), so
 * the list, chart, sun-time and navigation methods read what it last stored. The radar WebView is
 * started from setUserVisibleHint or updateUI and guarded by radarLoading, radarPageLoaded and a
 * 15-second timeout.
 */
package com.valmelin.live.weather.forecast.widget.fragments;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.valmelin.live.weather.forecast.widget.BuildFlags;
import com.valmelin.live.weather.forecast.widget.MainActivity;
import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.adapters.BarChartAdapter;
import com.valmelin.live.weather.forecast.widget.adapters.DailyForecastAdapter;
import com.valmelin.live.weather.forecast.widget.custom.DegreeValueFormatter;
import com.valmelin.live.weather.forecast.widget.custom.view.CircularSeekBar;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.adapters.HourlyPrecipAdapter;
import com.valmelin.live.weather.forecast.widget.util.AdHelper;
import com.valmelin.live.weather.forecast.widget.util.DateHelper;
import com.valmelin.live.weather.forecast.widget.util.ShareHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.util.radar.RadarOverlayUtils;
import com.valmelin.live.weather.forecast.widget.models.BarChartItem;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.weather.Currently;
import com.valmelin.live.weather.forecast.widget.models.weather.DataDay;
import com.valmelin.live.weather.forecast.widget.models.weather.DataHour;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.network.RequestType;
import com.valmelin.live.weather.forecast.widget.network.UrlBuilder;
import com.valmelin.live.weather.forecast.widget.network.WeatherRequest;
import com.valmelin.live.weather.forecast.widget.weather.AdConfig;
import com.valmelin.live.weather.forecast.widget.weather.BackHandler;
import com.valmelin.live.weather.forecast.widget.weather.ForecastItemListener;
import com.valmelin.live.weather.forecast.widget.weather.ItemClickListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Receives clicks on its own views, pull-to-refresh gestures, and item clicks and touches passed
 * up from the hourly and daily adapters, which are built with this fragment as their listener.
 */
public class WeatherHomeFragment extends BaseForecastFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        ItemClickListener, ForecastItemListener, BackHandler {

    /**
     * Static, so every page shares one pair of labels; onCreateView overwrites both with the
     * localized strings after removing their placeholder token, and updateUI reads them to caption
     * the precipitation chance.
     */
    public static String chanceRainLabel = "Chance of Rain";
    public static String chanceSnowLabel = "Chance of Snow";
    /**
     * Looked up again on every updateUI call rather than in bindViews.
     */
    TextView precipProbabilityLabel;
    private View rootView;
    private DailyForecastAdapter dailyAdapter;
    /**
     * Stays null until updateUI has run; CachedWeatherTask only draws stored data while it is
     * null, and showRadarMap needs it for the coordinates.
     */
    private WeatherEntity weather;
    /**
     * Starts as an empty object so early reads do not hit null; onCreateView replaces it with the
     * "Address" argument and setAddress replaces it again.
     */
    private Address address = new Address();
    private Currently currently = new Currently();
    /**
     * First entry of the daily data once updateUI runs; min, max and pressure values on the page
     * come from it.
     */
    private DataDay today = new DataDay();
    /**
     * Both lists are replaced by the lists of the latest drawn entity and are handed whole to the
     * detail fragments opened from this page.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private TextView temperatureLabel, hourLabel, dateLabel, tempUnitSymbol;
    private TextView maxTempLabel, minTempLabel, windSpeedLabel, summaryLabel,
            minTempTopLabel, maxTempTopLabel, currentTimeTop, windSpeedTop;
    private TextView humidityLabel, precipitationLabel, uvLabel, temperatureUnitLabel, humidityBottomLabel;
    private TextView precipProbabilityValue;
    private TextView apparentTempLabel, sunriseLabel, dewPointLabel;
    private TextView sunsetLabel, sunriseTopLabel, sunsetTopLabel, pressureLabel, cloudCoverLabel;

    private ImageView weatherIcon, shareButton, rateButton, precipTypeIcon, radarFakeMap, radarAddressButton;
    private RecyclerView hourlyRecycler, dailyRecycler, dailyChartRecycler;
    private WebView radarWebView;

    private WeatherRequest weatherRequest;
    /**
     * True only for the first pager page (onViewCreated passes pageIndex == 0); it makes updateUI
     * persist the result and use the device timezone offset instead of the place's.
     */
    private boolean saveOnUpdate;
    private LineChart hourlyChart;
    private TextView windLabelTextView;
    private LinearLayout locationLayout;
    private LinearLayout homeNativeAdLayout, secondAdLayout;
    private LinearLayout nativeAdLayout, radarContainer;
    private LinearLayout bottomAdLayout, bottomNativeAdLayout;
    private LinearLayout weatherLayout, websiteLayout;
    private RelativeLayout adsLayout;
    private SwipeRefreshLayout swipeRefresh;
    private ScrollView weatherScroll, adsScroll;

    private CircularSeekBar sunProgress;
    private HourlyPrecipAdapter hourlyAdapter;
    /**
     * radarLoading is true from the start of showRadarMap until the page finishes or the timeout
     * fires; radarPageLoaded becomes true once the page finishes. Both false means the radar may
     * be started again.
     */
    private boolean radarPageLoaded = false;
    private boolean radarLoading = false;
    private LinearLayout radarBgLayout;
    private FrameLayout radarFrame;
    private TextView radarLabel;
    private TextView radarOverlayLabel;

    /**
     * Timezone name from the response; updateSunTimes uses its presence as the sign that data has
     * been drawn.
     */
    private String timezone;
    /**
     * Offset of the place from UTC in milliseconds, used by every date and time label on this
     * page.
     */
    private int utcOffset = 0;
    private ProgressBar radarProgress;

    /**
     * Each task field holds the latest run so it can be cancelled before a replacement starts; a
     * cancelled AsyncTask does not reach onPostExecute, so only the newest run draws.
     */
    CachedWeatherTask cachedWeatherTask;
    ForecastLoadTask forecastTask;
    private WeatherFetchTask weatherFetchTask;
    private Handler handler;
    /**
     * Position passed through newInstance; pages with index 4 or higher never load the radar web
     * page.
     */
    int pageIndex = 0;
    /**
     * Set in bindViews on API 19 devices; every showRadarMap call site checks it first.
     */
    boolean radarDisabled = false;
    /**
     * Fires 15 seconds after showRadarMap schedules it. If the page has still not finished, it
     * stops and destroys the WebView, clears the field so onPause, onResume and onDestroy skip it,
     * and leaves the static map image showing instead of the progress bar.
     */
    private Runnable radarTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!WeatherHomeFragment.this.radarPageLoaded && WeatherHomeFragment.this.radarLoading && WeatherHomeFragment.this.radarWebView != null) {
                WeatherHomeFragment.this.radarLoading = false;
                WeatherHomeFragment.this.radarPageLoaded = false;
                WeatherHomeFragment.this.radarWebView.stopLoading();
                WeatherHomeFragment.this.radarWebView.clearCache(true);
                WeatherHomeFragment.this.radarWebView.destroy();
                WeatherHomeFragment.this.radarWebView = null;
                WeatherHomeFragment.this.radarFakeMap.setVisibility(View.VISIBLE);
                WeatherHomeFragment.this.radarProgress.setVisibility(View.GONE);
            }
        }
    };
    private boolean visibleToUser = false;

    public WeatherHomeFragment() {
    }

    /**
     * Works only when the address carries a location. The coordinates key has the form "lat,lng",
     * for example "10.5,106.7", and must match the key WeatherFetchTask saves under so the stored
     * entity can be found; any exception while starting the task is dropped.
     */
    private void fetchWeather() {
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double lng = address.getGeometry().getLocation().getLng();
            double lat = address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + lat + "," + lng);
            try {
                // Cancelling the earlier lookup means repeated refreshes do not each trigger a
                // request.
                if (cachedWeatherTask != null) {
                    cachedWeatherTask.cancel(true);
                }
                String coordinates = lat + "," + lng;
                cachedWeatherTask = new CachedWeatherTask(getContext(), coordinates, lng, lat);
                cachedWeatherTask.execute("");
            } catch (Exception e) {
            }
        }
    }

    /**
     * The handler is created lazily on the calling thread; removing the runnable before reposting
     * keeps at most one pending timeout, so a new radar load restarts the full 15 seconds.
     */
    private void scheduleRadarTimeout() {
        if (this.handler == null) {
            this.handler = new Handler();
        }
        this.handler.removeCallbacks(this.radarTimeoutRunnable);
        this.handler.postDelayed(this.radarTimeoutRunnable, 15000);
    }

    /**
     * Needs both the build flag and a live connection. An ad page swaps the weather layout for the
     * ad layout and fills its two slots; a normal page only fills the bottom banner slot.
     */
    public void showAdBanners() {
        // Hiện Native Ads, Banner Ads
        if (BuildFlags.networkLoadEnabled && UtilsLib.isNetworkConnect(getContext())) {
            if (address.isAdView()) {
                weatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                AdHelper.showBanner(homeNativeAdLayout, AdConfig.bannerPageAd);
                AdHelper.showBanner(secondAdLayout, AdConfig.bannerMainAd);
                adsScroll.fullScroll(ScrollView.FOCUS_UP);

            } else {
                AdHelper.showBanner(bottomAdLayout, AdConfig.bannerMainAd);
            }
        }

    }

    /**
     * Builds one bar per day from the min and max in the selected unit. With 80°F and 62°F the
     * range is 18; every bar's progressMax is then set to the largest range over all days, so bars
     * share one scale. Nothing happens when daily data is absent or empty.
     */
    public void buildDailyBarData() {
        if (weather != null && weather.getDaily() != null && !weather.getDaily().getData().isEmpty()) {
            ArrayList<BarChartItem> dataTemperDailies = new ArrayList<BarChartItem>();
            int maxTempRange = 0;
            int tempRange = 0;
            for (DataDay dd : weather.getDaily().getData()) {
                double tempMaxF = dd.getTemperatureMax();
                double tempMinF = dd.getTemperatureMin();
                if (!isFahrenheit()) {
                    // Celsius values are truncated to whole degrees before the range is taken, so
                    // the range is computed from the displayed integers.
                    tempMaxF = (int) WeatherUtils.fahrenheitToCelsius(dd.getTemperatureMax());
                    tempMinF = (int) WeatherUtils.fahrenheitToCelsius(dd.getTemperatureMin());
                }
                // Absolute value keeps the range non-negative even if a day's min exceeds its max.
                tempRange = (int) Math.abs(tempMaxF - tempMinF);
                if (maxTempRange < tempRange) {
                    maxTempRange = tempRange;
                }
                dataTemperDailies.add(new BarChartItem(tempRange, (int) tempMinF, (int) tempMaxF));
            }
            // A second pass is needed because the largest range is known only after every day has
            // been seen.
            for (int i = 0; i < dataTemperDailies.size(); i++) {
                dataTemperDailies.get(i).progressMax = maxTempRange;
            }
            setupDailyBars(dataTemperDailies);
        }


    }

    @Override
    public void onClick(View view) {
        // All four radar views lead to the full radar screen, but only when the host is
        // MainActivity.
        switch (view.getId()) {
            case R.id.tv_overlay_web_radar:
            case R.id.tv_radar:
            case R.id.ll_bg_map:
            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;

            case R.id.llMoreHour:
                // A non-empty hourlyData means updateUI has drawn data; before that the tap does
                // nothing.
                if (hourlyData.size() != 0) {
                    this.mainActivity.hourlyFragment = new HourlyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", this.hourlyData);
                    bundle.putString("KEY_TIMEZONE", this.timezone);
                    bundle.putInt("KEY_OFFSET", this.utcOffset);
                    bundle.putString("KEY_ADDRESS_NAME", this.address.getFormatted_address());
                    this.mainActivity.hourlyFragment.setArguments(bundle);
                    // The drawer is locked closed while the detail screen replaces this one.
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    this.mainActivity.replaceFragment(this.mainActivity.hourlyFragment, true);
                }

                break;
            case R.id.llMoreDay:
                // This branch also waits for hourlyData to be filled before opening the day list.
                if (hourlyData.size() != 0) {
                    this.mainActivity.dayListFragment = new DayListFragment();
                    Bundle dayBundle = new Bundle();
                    dayBundle.putSerializable("KEY_DAY", this.dailyData);
                    dayBundle.putString("KEY_TIMEZONE", this.timezone);
                    dayBundle.putInt("KEY_OFFSET", this.utcOffset);
                    dayBundle.putString("KEY_ADDRESS_NAME", this.address.getFormatted_address());
                    this.mainActivity.dayListFragment.setArguments(dayBundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    this.mainActivity.replaceFragment(this.mainActivity.dayListFragment, true);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run right after inflation because the argument handling below uses
        // radarFrame, radarLabel and radarBgLayout.
        this.rootView = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews();
        List addressList = Preference.getAddressList(getContext());
        // The lock label is hidden once more than three addresses are saved. setAddress
        // repeats this same rule.
        if (addressList != null && addressList.size() > 3) {
            mainActivity.getLockHomeTextView().setVisibility(View.GONE);

        } else {
            mainActivity.getLockHomeTextView().setVisibility(View.VISIBLE);

        }
        // Requires arguments set by newInstance; without them getArguments returns null and this
        // line throws.
        address = (Address) getArguments().getSerializable("Address");
        pageIndex = getArguments().getInt("IsPageCount");
        // Pages from index 4 hide the embedded map and show only an underlined "Radar" link, which
        // still opens the radar screen through onClick.
        if (pageIndex >= 4) {
            try {
                this.radarFrame.setVisibility(View.GONE);
                this.radarLabel.setText(Html.fromHtml("<u><i>Radar</i></u>"));
                // Giảm khoảng cách ở dưới mục Radar
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                // LayoutParams margins are in pixels, so these values are not scaled by screen
                // density.
                layoutParams.setMargins(10, 20, 10, 20); // left, top, right, bottom separately
                this.radarBgLayout.setLayoutParams(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This fragment is the listener, so request results come back through onSuccess and
        // onError.
        this.weatherRequest = new WeatherRequest(this);

        // set text
        TextView tvRainChance = (TextView) rootView.findViewById(R.id.tvRainChanceExplain);
        TextView tvSnowChance = (TextView) rootView.findViewById(R.id.tvSnowChanceExplain);
        // The labels are reloaded from resources on each view creation, then the "{rain}" and
        // "{snow}" tokens are removed before use.
        WeatherHomeFragment.chanceRainLabel = getString(R.string.ChanceRain);
        WeatherHomeFragment.chanceSnowLabel = getString(R.string.ChanceSnow);


        if (chanceRainLabel != null && tvRainChance != null) {
            chanceRainLabel = chanceRainLabel.replace("{rain}", "");
            tvRainChance.setText(chanceRainLabel);
        }

        if (chanceSnowLabel != null & tvSnowChance != null) {
            chanceSnowLabel = chanceSnowLabel.replace("{snow}", "");
            tvSnowChance.setText(chanceSnowLabel);
        }


        return this.rootView;
    }

    /**
     * The page the pager shows loads its place once its views exist: MainActivity's
     * updatePage(1) runs before the first pages are built. Other pages load through updatePage.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getUserVisibleHint()) {
            // Only the first page, index 0, is loaded with saveOnUpdate set.
            setAddress(address, pageIndex == 0);
            showAdBanners();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The WebView is destroyed only if a load was started or finished; after the timeout
            // it is already null and this is skipped.
            if (this.radarWebView != null && (this.radarLoading || this.radarPageLoaded)) {
                this.radarWebView.stopLoading();
                this.radarWebView.clearCache(true);
                this.radarWebView.destroy();
            }
            this.radarLoading = false;
            this.radarPageLoaded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        // Falls back to the default background when a request fails at the network layer.
        this.mainActivity.setHomeImage(R.drawable.bg1);
        this.swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onPause() {
        // Pausing and resuming the WebView with the fragment stops and restarts its page activity
        // while the page is not shown.
        if (radarWebView != null) {
            radarWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (radarWebView != null) {
            radarWebView.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    public void updateBackground() {
        // Picks the background matching the current weather icon, or the default one when no
        // current data exists.
        if (this.mainActivity != null && this.currently != null && this.currently.getIcon() != null) {
            this.mainActivity.setHomeImage(WeatherUtils.getBackgroundRes(this.currently.getIcon()));
        } else {
            this.mainActivity.setHomeImage(R.drawable.bg1);
        }
    }

    /**
     * Builds a fresh WebView each time and replaces whatever the container held. The URL combines
     * the base URL, the coordinates, the overlay id for the preferred home radar type and that
     * type's extra parameters. The static map image stays visible until onPageFinished; without a
     * connection or drawn weather nothing is built.
     */
    public void showRadarMap() {
        if (UtilsLib.isNetworkConnect(getContext()) && this.weather != null) {

            Log.d("showRadarMap", "showRadarMap");
            // Coordinates come from the drawn entity as strings; a parse failure throws to the
            // callers, which both catch Exception.
            double latitude = Double.parseDouble(this.weather.getLatitude());
            double longitude = Double.parseDouble(this.weather.getLongitude());
            String latlong = latitude + "," + longitude;
            radarLoading = true;
            radarWebView = null;
            this.radarWebView = new WebView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            this.radarWebView.setLayoutParams(params);
            this.radarContainer.removeAllViews();
            this.radarContainer.addView(this.radarWebView);
            WeatherUtils.isFahrenheit(getContext());
            //radar layer
            String radarType = PreferenceHelper.getRadarHomeScreenType(getContext()).toLowerCase();
            String url = UrlBuilder.baseUrl + "/en/radar-mobile?lat=" + latitude +
                    "&lng=" + longitude +
                    "&overlay=" + RadarOverlayUtils.getOverlayId(radarType) +
                    RadarOverlayUtils.getUrlParams(getContext(), radarType);

            this.radarFakeMap.setVisibility(View.VISIBLE);
            // The timeout is armed before loadUrl so a page that never finishes is torn down after
            // 15 seconds.
            scheduleRadarTimeout();
            this.radarWebView.getSettings().setJavaScriptEnabled(true);
            this.radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            this.radarWebView.loadUrl(url);

            radarWebView.getSettings().setBuiltInZoomControls(true);
            radarWebView.getSettings().setSupportZoom(true);
            radarWebView.getSettings().setAllowContentAccess(true);

            this.radarWebView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    DebugLog.loge(newProgress + "%");
                }
            });
            this.radarWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(final WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (handler == null) {
                        handler = new Handler();
                    }
                    WeatherHomeFragment.this.handler.removeCallbacks(WeatherHomeFragment.this.radarTimeoutRunnable);
                    radarPageLoaded = true;
                    radarLoading = false;
                    radarFakeMap.setVisibility(View.GONE);
                    if (radarProgress != null) radarProgress.setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    radarProgress.setVisibility(View.VISIBLE);
                }
            });
            return;

        } else {
            Log.d("showRadarMapCheck", UtilsLib.isNetworkConnect(getContext()) + " " + weather);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            this.visibleToUser = true;
            if (this.pageIndex < 4 && !this.radarPageLoaded && !this.radarLoading) {
                try {
                    if (!radarDisabled) {
                        showRadarMap();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (isVisibleToUser) {
            this.visibleToUser = true;
        } else if (!isVisibleToUser) {
            boolean wasVisibleToUser = this.visibleToUser;
        }
    }

    /**
     * Rounds each hourly value to whole degrees in the chosen unit before charting; for example
     * 71.6°F becomes 72, or in Celsius the converted value is rounded instead.
     */
    public void collectHourlyTemperatures(ArrayList<DataHour> hourlyData) {
        ArrayList<Integer> hourTemper = new ArrayList<>();
        int temperature;
        for (DataHour dataHourly : hourlyData) {
            temperature = (int) Math.round(dataHourly.getTemperature());
            if (!isFahrenheit()) {
                temperature = (int) Math.round(WeatherUtils.fahrenheitToCelsius(dataHourly.getTemperature()));
            }
            hourTemper.add(temperature);

        }
        drawHourlyChart(hourTemper);
    }

    /**
     * Sets the y range from the data, hides both y axes and maps index i to x = i. If the chart
     * already has a data set only its values are swapped, so the styling below is applied once per
     * chart.
     */
    public void drawTemperatureLine(ArrayList<Integer> hourTemper) {

        YAxis yAxis = hourlyChart.getAxisLeft();
        setAxisRange(hourTemper, yAxis);
        yAxis.setDrawGridLines(false);
        yAxis.setDrawAxisLine(false);
        yAxis.setEnabled(false);
        this.hourlyChart.getAxisRight().setEnabled(false);
        ArrayList<Entry> dataTemper = new ArrayList<>();
        for (int i = 0; i < hourTemper.size(); i++) {
            dataTemper.add(new Entry(i, hourTemper.get(i), (Object) null));
        }

        // notifyDataChanged on the data and notifyDataSetChanged on the chart are both needed so
        // the chart recomputes its bounds for the new values.
        if (hourlyChart.getData() != null && hourlyChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) hourlyChart.getData().getDataSetByIndex(0)).setValues(dataTemper);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {

            LineDataSet dataSet = new LineDataSet(dataTemper, "");

            dataSet.setDrawCircles(false);
            dataSet.setDrawFilled(true);
            dataSet.setColor(Color.parseColor("#ead709"));
            dataSet.setLineWidth(2f);
            dataSet.setValueTextSize(14f);//text size.
            dataSet.setValueTextColor(Color.WHITE);
            // DegreeValueFormatter formats the value text drawn above each point.
            dataSet.setValueFormatter(new DegreeValueFormatter(getContext()));

            // A gradient fill drawable is used from API 18; older versions get a plain white fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                dataSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                dataSet.setFillColor(Color.WHITE);//Fill color
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);
            LineData lineData = new LineData(dataSets);
            lineData.setHighlightEnabled(false);
            hourlyChart.setData(lineData);
        }
        hourlyChart.invalidate();
    }

    @Override
    public void onRefresh() {
        this.swipeRefresh.setRefreshing(true);
        fetchWeather();

        this.mainActivity.setLocationClickable(true);
    }

    /**
     * Uses 16 dp side margins in 12-hour format and 7 dp in 24-hour format; setupHourlyList
     * likewise widens each hour cell from 50 to 60 dp in 12-hour format.
     */
    public void adjustChartMargins() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (isTimeFormat12h()) {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(params);
    }

    /**
     * Looks up every view in rootView, so it needs the inflated layout, and wires the click, touch
     * and scroll listeners; it is called once from onCreateView.
     */
    public void bindViews() {
        locationLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_click_location);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });


        homeNativeAdLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_native_home_page);
        secondAdLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_ads_two);
        this.nativeAdLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_native_adview);
        this.bottomAdLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_AdView_Botton);
        this.bottomNativeAdLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_native_adview_bottom);
        this.weatherLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_home_weather);
        this.adsLayout = (RelativeLayout) this.rootView.findViewById(R.id.ll_adsview);
        this.weatherLayout.setVisibility(View.VISIBLE);
        this.websiteLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_website);
        this.radarContainer = (LinearLayout) this.rootView.findViewById(R.id.web_radar_address);
        this.radarBgLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_bg_map);
        this.radarFrame = (FrameLayout) this.rootView.findViewById(R.id.fr_radar_map);
        this.radarLabel = (TextView) this.rootView.findViewById(R.id.tv_radar);
        //Turn off Radar on Android 4.4
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            radarBgLayout.setVisibility(View.GONE);
            radarDisabled = true;
        }
        this.radarFakeMap = (ImageView) this.rootView.findViewById(R.id.iv_fake_radar_map);
        this.radarProgress = (ProgressBar) this.rootView.findViewById(R.id.progress_bar_radar);
        this.radarAddressButton = (ImageView) this.rootView.findViewById(R.id.btn_radar_address);
        this.hourlyChart = (LineChart) this.rootView.findViewById(R.id.line_chart_hourly);
        this.dailyChartRecycler = (RecyclerView) this.rootView.findViewById(R.id.rvChartDaily);
        this.radarOverlayLabel = (TextView) this.rootView.findViewById(R.id.tv_overlay_web_radar);
        this.swipeRefresh = (SwipeRefreshLayout) this.rootView.findViewById(R.id.swipe_refresh_layout);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeResources(R.color.red_strip);
        this.weatherScroll = (ScrollView) this.rootView.findViewById(R.id.scrollWeather);
        this.adsScroll = (ScrollView) this.rootView.findViewById(R.id.scroll_page_ads);
        TextView timeTypeTextView = (TextView) this.rootView.findViewById(R.id.tv_type_time);
        this.dateLabel = (TextView) this.rootView.findViewById(R.id.tvDate);
        this.hourLabel = (TextView) this.rootView.findViewById(R.id.tvHour);
        this.temperatureLabel = (TextView) this.rootView.findViewById(R.id.tvTemperature);
        this.temperatureUnitLabel = (TextView) this.rootView.findViewById(R.id.tvTypeTemperature);
        this.maxTempLabel = (TextView) this.rootView.findViewById(R.id.tvMaxTemperature);
        this.minTempLabel = (TextView) this.rootView.findViewById(R.id.tvMinTemperature);
        this.windSpeedLabel = (TextView) this.rootView.findViewById(R.id.tvWindSpeed);
        this.windLabelTextView = (TextView) this.rootView.findViewById(R.id.tvWind);
        TextView unitSpeedLabel = (TextView) this.rootView.findViewById(R.id.tvSpeed);
        this.summaryLabel = (TextView) this.rootView.findViewById(R.id.tvSummary);
        this.precipTypeIcon = (ImageView) this.rootView.findViewById(R.id.ivPrecipType);
        this.rateButton = (ImageView) this.rootView.findViewById(R.id.iv_rate_home);
        this.shareButton = (ImageView) this.rootView.findViewById(R.id.iv_share_home);
        this.humidityLabel = (TextView) this.rootView.findViewById(R.id.tvHumidity);
        this.humidityBottomLabel = (TextView) this.rootView.findViewById(R.id.tvHumidity_bot);
        this.precipitationLabel = (TextView) this.rootView.findViewById(R.id.tvPrecipitation);
        this.uvLabel = (TextView) this.rootView.findViewById(R.id.tvUvIndex);
        this.precipProbabilityValue = (TextView) this.rootView.findViewById(R.id.tvPreciProbability);
        this.apparentTempLabel = (TextView) this.rootView.findViewById(R.id.tvWillHome);
        this.sunriseLabel = (TextView) this.rootView.findViewById(R.id.tvSunrise);
        this.dewPointLabel = (TextView) this.rootView.findViewById(R.id.tvDewPoint);
        ImageView changeMapTypeButton = (ImageView) this.rootView.findViewById(R.id.switch_map_type);
        TextView dewPointLabel = (TextView) this.rootView.findViewById(R.id.lbDewPoint);
        dewPointLabel.setText(getContext().getString(R.string.DewPoint)+":");
        this.cloudCoverLabel = (TextView) this.rootView.findViewById(R.id.tvCloudCover);
        this.pressureLabel = (TextView) this.rootView.findViewById(R.id.tvPressure);
        this.sunsetLabel = (TextView) this.rootView.findViewById(R.id.tvSunset);
        this.weatherIcon = (ImageView) this.rootView.findViewById(R.id.ivWeatherHome);
        this.dailyRecycler = (RecyclerView) this.rootView.findViewById(R.id.rvDay);
        this.hourlyRecycler = (RecyclerView) this.rootView.findViewById(R.id.rvHour);
        TextView moreHourlyLabel = (TextView) this.rootView.findViewById(R.id.llMoreHour);
        TextView moreDailyLabel = (TextView) this.rootView.findViewById(R.id.llMoreDay);
        this.sunriseTopLabel = (TextView) this.rootView.findViewById(R.id.tv_sunrise_top);
        this.sunsetTopLabel = (TextView) this.rootView.findViewById(R.id.tv_sunset_top);
        this.minTempTopLabel = (TextView) this.rootView.findViewById(R.id.min_temp_top);
        this.maxTempTopLabel = (TextView) this.rootView.findViewById(R.id.max_temp_top);
        this.tempUnitSymbol = (TextView) this.rootView.findViewById(R.id.current_temp_unit_symbol);
        this.currentTimeTop = (TextView) this.rootView.findViewById(R.id.current_time_top);
        this.sunProgress = (CircularSeekBar) this.rootView.findViewById(R.id.sun_progress);
        this.windSpeedTop = (TextView) this.rootView.findViewById(R.id.wind_speed);

        // Once the first layout pass is done, the container's height is set to its measured width,
        // making it square; the listener removes itself first so the resize runs only once.
        final FrameLayout layout_parent = (FrameLayout) this.rootView.findViewById(R.id.layout_parent);
        ViewTreeObserver vto = layout_parent.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout_parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = layout_parent.getMeasuredWidth();
                int height = layout_parent.getMeasuredHeight();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_parent.getLayoutParams();
                params.height = width;
                layout_parent.setLayoutParams(params);
            }
        });
        this.nativeAdLayout.setVisibility(View.GONE);
        this.bottomNativeAdLayout.setVisibility(View.GONE);
        this.bottomAdLayout.setVisibility(View.GONE);
        radarProgress.setVisibility(View.GONE);
        this.radarContainer.setBackgroundColor(Color.TRANSPARENT);
        this.radarBgLayout.setOnClickListener(this);
        moreHourlyLabel.setOnClickListener(this);
        moreDailyLabel.setOnClickListener(this);
        // The recyclers and labels report here; only ids handled in onClick have an effect.
        this.hourlyRecycler.setOnClickListener(this);
        this.dailyRecycler.setOnClickListener(this);
        this.dailyRecycler.setOnClickListener(this);
        this.radarLabel.setOnClickListener(this);
        this.radarAddressButton.setOnClickListener(this);
        this.radarOverlayLabel.setOnClickListener(this);
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);

        // Gives touch interception back to the refresh layout on every touch inside the scroll
        // view.
        this.weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });


        // Pull-to-refresh is enabled only when the scroll view is at its top, so a downward drag
        // mid-page scrolls the content instead of refreshing.
        this.weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (WeatherHomeFragment.this.weatherScroll.getScrollY() == 0) {
                    WeatherHomeFragment.this.swipeRefresh.setEnabled(true);
                } else {
                    WeatherHomeFragment.this.swipeRefresh.setEnabled(false);
                }
            }
        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper.shareApp(getActivity());
            }
        });
        this.rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper.openAppListing(getContext());
            }
        });

        // Opens a fixed web page in the browser whose path ends with the device language code,
        // such as "en".
        this.websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lang = Locale.getDefault().getLanguage();
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://site.example/weather-forecast/privacy-policy/" + lang));
                startActivity(intent);
            }
        });
    }

    /**
     * Builds the daily list and the daily range bars; on API 24 and above the list is at least 56
     * dp per day wide, so 8 days give 448 dp. Exceptions are only logged.
     */
    public void setupDailyList() {
        try {
            this.dailyAdapter = new DailyForecastAdapter(getContext(), this.dailyData, this.timezone, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            this.dailyRecycler.setLayoutManager(layoutManager);
            this.dailyRecycler.setItemAnimator(new DefaultItemAnimator());
            this.dailyRecycler.setAdapter(this.dailyAdapter);
            buildDailyBarData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.dailyRecycler.setMinimumWidth(this.dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            final HorizontalScrollView scrollView = (HorizontalScrollView) this.rootView.findViewById(R.id.scroll_view7_day);
            // In right-to-left layouts the containing scroll view is moved to its right end,
            // posted with a 100 ms delay so it acts on content laid out after the new adapter.
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Shows the first 25 hourly entries and charts the same 25, so chart points and list cells
     * line up. With fewer than 25 entries get throws, the exception is logged, and neither adapter
     * nor chart is updated.
     */
    public void setupHourlyList() {
        try {
            ArrayList<DataHour> shortenHourly = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                shortenHourly.add(this.hourlyData.get(i));
            }
            this.hourlyAdapter = new HourlyPrecipAdapter(getContext(), shortenHourly, this.utcOffset, isFahrenheit(), isTimeFormat12h(), this, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            this.hourlyRecycler.setLayoutManager(layoutManager);
            this.hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
            this.hourlyRecycler.setAdapter(this.hourlyAdapter);
            collectHourlyTemperatures(shortenHourly);
            // Minimum width on API 24 and above is 60 dp per hour in 12-hour format and 50 dp in
            // 24-hour format, so 25 hours give 1500 dp or 1250 dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isTimeFormat12h()) {
                    this.hourlyRecycler.setMinimumWidth(shortenHourly.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                } else {
                    this.hourlyRecycler.setMinimumWidth(shortenHourly.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            final HorizontalScrollView scrollView = (HorizontalScrollView) this.rootView.findViewById(R.id.scroll_view24_hour);
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Reads the layout direction of the current configuration; requires an attached context.
     */
    public boolean isRtl() {
        return getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Does nothing without a chart or data. Touch, drag and zoom are turned off so the chart only
     * displays; in right-to-left layouts the values are reversed so the first hour lands on the
     * right, as in the hourly list.
     */
    public void drawHourlyChart(ArrayList<Integer> temps) {
        Log.d("initChartHourly", temps.size() + "");
        if (hourlyChart == null || temps.isEmpty()) {
            return;
        }

        adjustChartMargins();

        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);

        hourlyChart.setDragDecelerationEnabled(false);


        //Create RTL Graph
        if (isRtl()) {
            ArrayList<Integer> reverseTemmpList = new ArrayList<>();
            for (int i = temps.size() - 1; i >= 0; i--) {
                reverseTemmpList.add(temps.get(i));
            }
            drawTemperatureLine(reverseTemmpList);
        } else {
            drawTemperatureLine(temps);
        }

        hourlyChart.getLegend().setEnabled(false);

        XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(Color.TRANSPARENT);
        hourlyChart.getXAxis().setEnabled(false);
    }

    /**
     * The factory fills the arguments that onCreateView reads: "Address" and "IsPageCount" as the
     * page index, plus the "Load" flag.
     */
    public static WeatherHomeFragment newInstance(Address address, boolean loading, int pageIndex) {
        WeatherHomeFragment weatherHomeFragment = new WeatherHomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", loading);
        args.putSerializable("Address", address);
        args.putInt("IsPageCount", pageIndex);
        weatherHomeFragment.setArguments(args);
        return weatherHomeFragment;
    }

    @Override
    public void updateSunTimes() {
        super.updateSunTimes();
        if (this.timezone != null) {
            if (!isTimeFormat12h()) {
                this.sunriseLabel.setText(DateHelper.formatDateInZone(this.weather.getDaily().getData().get(0).getSunriseTime() * 1000L, this.utcOffset, "HH:mm"));
                this.sunsetLabel.setText(DateHelper.formatDateInZone(this.weather.getDaily().getData().get(0).getSunsetTime() * 1000L, this.utcOffset, "HH:mm"));
            } else {
                this.sunriseLabel.setText(DateHelper.formatDateInZone(this.weather.getDaily().getData().get(0).getSunriseTime() * 1000L, this.utcOffset, "hh:mm a"));
                this.sunsetLabel.setText(DateHelper.formatDateInZone(this.weather.getDaily().getData().get(0).getSunsetTime() * 1000L, this.utcOffset, "hh:mm a"));
            }
            updateTimeLabel();
            setupHourlyList();
        }
    }

    /**
     * Stores the place and the save flag, updates the title, then shows either the ad layout or
     * the weather layout. For weather pages with geometry, any earlier ForecastLoadTask is
     * cancelled and a new one starts the stored-data-or-fetch sequence.
     */
    public void setAddress(final Address address, boolean saveOnUpdate) {
        this.address = address;
        this.saveOnUpdate = saveOnUpdate;
        final boolean isAddView = address.isAdView();
        List addressList = Preference.getAddressList(getContext());
        if (addressList != null && addressList.size() > 3) {
            mainActivity.getLockHomeTextView().setVisibility(View.GONE);
        } else {
            mainActivity.getLockHomeTextView().setVisibility(View.VISIBLE);
        }
        // A current-location entry with no name gets the localized "current location" text before
        // it becomes the title.
        if (this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) {
            if (this.address.isCurrentAddress) {
                this.address.setFormatted_address(getString(R.string.txt_current_location));
            }
        }
        this.mainActivity.setTitleText(this.address.getFormatted_address());
        if (isAddView) {
            this.weatherLayout.setVisibility(View.GONE);
            this.adsLayout.setVisibility(View.VISIBLE);
            AdHelper.showBanner(secondAdLayout, AdConfig.bannerMainAd);
            AdHelper.showBanner(homeNativeAdLayout, AdConfig.bannerPageAd);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);

        } else {
            this.weatherLayout.setVisibility(View.VISIBLE);
            this.adsLayout.setVisibility(View.GONE);
            weatherScroll.fullScroll(ScrollView.FOCUS_UP);

            if (this.address != null && this.address.getGeometry() != null) {
                String latlong = address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
                if (this.forecastTask != null) {
                    this.forecastTask.cancel(true);
                }
                this.forecastTask = new ForecastLoadTask(getContext(), latlong);
                this.forecastTask.execute("");
            }
        }
    }

    @Override
    public void updateCurrentValues() {
        super.updateCurrentValues();
        if (isFahrenheit()) {
            this.apparentTempLabel.setText(Math.round(this.currently.getApparentTemperature()) + "");
            this.dewPointLabel.setText(Math.round(this.currently.getDewPoint()) + "");
            this.temperatureLabel.setText(Math.round(this.currently.getTemperature()) + "");
            this.minTempLabel.setText(Math.round(this.today.getTemperatureMin()) + "");
            this.maxTempLabel.setText(Math.round(this.today.getTemperatureMax()) + "");
            this.temperatureUnitLabel.setText("F");
        } else {
            this.apparentTempLabel.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getApparentTemperature())) + "");
            this.dewPointLabel.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getDewPoint())) + "");
            this.minTempLabel.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.today.getTemperatureMin())) + "");
            this.maxTempLabel.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.today.getTemperatureMax())) + "");
            this.temperatureUnitLabel.setText("C");
            // In Celsius, values from 1 to 9 get a leading zero, so 5 is shown as "05"; 0,
            // negatives and 10 or above are shown as they are.
            if (Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getTemperature())) > 0) {
                this.temperatureLabel.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getTemperature())));
            } else {
                this.temperatureLabel.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getTemperature())) + "");
            }
        }

        setupHourlyList();
        setupDailyList();
    }

    @Override
    public void updateTimeLabel() {
        try {
            if (!isTimeFormat12h()) {
                this.currentTimeTop.setText(DateHelper.formatCurrentDateInZone(this.utcOffset, "HH:mm"));
                return;
            }
            String timeType = DateHelper.formatCurrentDateInZone(this.utcOffset, "a").replaceAll("\\.", "");
            this.currentTimeTop.setText(DateHelper.formatCurrentDateInZone(this.utcOffset, "hh:mm") + " " + timeType.toUpperCase());
        } catch (Exception e) {
        }
    }

    @Override
    public void onSuccess(RequestType type, String json, String extra) {
        Log.e(WeatherHomeFragment.class.getSimpleName(), "onSuccess: " + this.address.getFormatted_address());
        WeatherUtils.dismissProgressDialog();
        this.swipeRefresh.setRefreshing(false);
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherFetchTask != null) {
                weatherFetchTask.cancel(true);
                weatherFetchTask = null;
            }
            this.weatherFetchTask = new WeatherFetchTask(json);
            weatherFetchTask.execute("");
        }
        super.onSuccess(type, json, extra);
    }

    /**
     * Draws a full entity onto the page and is the only method that fills the shared weather
     * fields. For the home page the entity is also stored under a fixed preference key. It ends by
     * rebuilding the lists and charts and starting the radar when allowed.
     */
    private void updateUI(WeatherEntity weatherResult) {
        if (saveOnUpdate)
            PreferenceHelper.saveObjectSPR(weatherResult, "KEY_ADD_DATABASE_WEATHER", getContext());
        if (weatherResult == null) return;
        DebugLog.loge("updateUI");
        this.weather = weatherResult;
        try {
            // The offset arrives as a string of hours and becomes milliseconds: "5.5" gives
            // 19,800,000. An unparsable value keeps the previous offset.
            this.utcOffset = (int) (Float.parseFloat(weatherResult.getOffset()) * 3600000.0f);
        } catch (NumberFormatException e) {
        }
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);
        currently = weatherResult.getCurrently();
        timezone = weatherResult.getTimezone();
        // The home page shows times in the device zone: the raw offset plus the daylight saving
        // amount when daylight time is in effect, so a +1 h zone in summer gives 7,200,000. The
        // result is stored under "KEY_HOME_ADDRESS_OFFSET".
        if (saveOnUpdate) {
            // The home address uses the device's current timezone offset
            int utcDeviceTimezone = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                utcDeviceTimezone += TimeZone.getDefault().getDSTSavings();
            }
            if (utcOffset != utcDeviceTimezone) {
                utcOffset = utcDeviceTimezone;
            }

            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", utcOffset, getContext());
        }

        // Entity times are in seconds, so each is multiplied by 1000 before formatting with the
        // place's offset.
        this.dateLabel.setText(DateHelper.formatDateLocalized(this.currently.getTime() * 1000L, this.utcOffset, "EEE", getContext()) + " " + DateHelper.formatLongDateLocalized(this.currently.getTime() * 1000L, this.utcOffset, getContext()));
        this.hourLabel.setText(DateHelper.formatDateInZone(this.currently.getTime() * 1000L, this.utcOffset, "HH:mm"));
        this.currentTimeTop.setText(DateHelper.formatDateInZone(this.currently.getTime() * 1000L, this.utcOffset, "HH:mm"));
        this.summaryLabel.setText(WeatherUtils.localizeSummary(this.currently.getSummary(), getContext()));
        // Selecting the summary label lets a marquee-style label scroll long text.
        this.summaryLabel.setSelected(true);


        // The lists come straight from the entity; an empty daily list makes the next line throw.
        hourlyData = weatherResult.getHourly().getData();
        this.dailyData = weatherResult.getDaily().getData();
        today = dailyData.get(0);

        String sunriseTxt;
        String sunSetText;
        if (!isTimeFormat12h()) {
            sunriseTxt = DateHelper.formatDateInZone(weatherResult.getDaily().getData().get(0).getSunriseTime() * 1000L, this.utcOffset, "HH:mm");
            sunSetText = DateHelper.formatDateInZone(weatherResult.getDaily().getData().get(0).getSunsetTime() * 1000L, this.utcOffset, "HH:mm");
            this.sunriseLabel.setText(sunriseTxt);
            this.sunsetLabel.setText(sunSetText);
            this.sunriseTopLabel.setText(sunriseTxt);
            this.sunsetTopLabel.setText(sunSetText);
        } else {
            // In 12-hour format the dots are removed from the sunrise text only, and the top
            // labels show both texts upper-cased.
            sunriseTxt = DateHelper.formatDateInZone(weatherResult.getDaily().getData().get(0).getSunriseTime() * 1000L, this.utcOffset, "hh:mm a").replaceAll("\\.", "");
            sunSetText = DateHelper.formatDateInZone(weatherResult.getDaily().getData().get(0).getSunsetTime() * 1000L, this.utcOffset, "hh:mm a");
            this.sunriseLabel.setText(sunriseTxt);
            this.sunsetLabel.setText(sunSetText);
            this.sunriseTopLabel.setText(sunriseTxt.toUpperCase());
            this.sunsetTopLabel.setText(sunSetText.toUpperCase());
        }

        updateTimeLabel();


        // Source temperatures are in Fahrenheit; Celsius is obtained by conversion and rounding,
        // and the min and max come from the first day.
        if (isFahrenheit()) {
            String tempSymbol = "°" + getContext().getString(R.string.F);
            temperatureLabel.setText(Math.round(currently.getTemperature()) + "");
            tempUnitSymbol.setText(tempSymbol);
            minTempTopLabel.setText(Math.round(today.getTemperatureMin()) + "°");
            maxTempTopLabel.setText(Math.round(today.getTemperatureMax()) + "°");
        } else {
            String tempSymbol = "°" + getContext().getString(R.string.C);
            this.temperatureLabel.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getTemperature())) + "");
            this.tempUnitSymbol.setText(tempSymbol);
            this.minTempTopLabel.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.today.getTemperatureMin())) + "°");
            this.maxTempTopLabel.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.today.getTemperatureMax())) + "°");
        }
        // Wind speed arrives in miles per hour: unit 0 shows km, 1 shows mph, and any other value
        // shows meters per second, for both wind labels.
        int speedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (speedUnit == 0) {
            this.windSpeedLabel.setText(Math.round(WeatherUtils.milesToKm(this.currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            this.windSpeedTop.setText(Math.round(WeatherUtils.milesToKm(this.currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (speedUnit == 1) {
            this.windSpeedLabel.setText(Math.round(this.currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            this.windSpeedTop.setText(Math.round(this.currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            this.windSpeedLabel.setText(Math.round(WeatherUtils.milesPerHourToMetersPerSecond(this.currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            this.windSpeedTop.setText(Math.round(WeatherUtils.milesPerHourToMetersPerSecond(this.currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }

        // Cloud cover and humidity are fractions, so 0.634 becomes "63%".
        this.cloudCoverLabel.setText(Math.round(currently.getCloudCover() * 100) + "%");
        this.weatherIcon.setImageResource(WeatherUtils.getMaxIconRes(this.currently.getIcon()));
        this.humidityLabel.setText(Math.round(currently.getHumidity() * 100) + "%");
        this.humidityBottomLabel.setText(Math.round(currently.getHumidity() * 100) + "%");

        // Pressure units are indexed 0 = mmHg, 1 = hPa, 2 = atm and 3 = mbar, with 1 as the
        // default. hPa is shown as the rounded value, as on the other screens; any other
        // value leaves the label unchanged.
        int presureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);
        if (presureUnit == 0) {
            this.pressureLabel.setText(WeatherUtils.formatMmHg(today.getPressure()) + " " + getContext().getString(R.string.mmhg_str));
        } else if (presureUnit == 1) {
            this.pressureLabel.setText(Math.round(today.getPressure()) + " " + getContext().getString(R.string.hpa_str));
        } else if (presureUnit == 2) {
            this.pressureLabel.setText(WeatherUtils.formatAtmosphere(today.getPressure()) + " " + getContext().getString(R.string.atm_str));
        } else if (presureUnit == 3) {
            this.pressureLabel.setText(WeatherUtils.toFractionString(today.getPressure()) + " " + getContext().getString(R.string.mbar_str));
        }

        if (isFahrenheit()) {
            this.apparentTempLabel.setText(Math.round(this.currently.getApparentTemperature()) + "");
            this.dewPointLabel.setText(Math.round(this.currently.getDewPoint()) + "");
        } else {
            this.apparentTempLabel.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getApparentTemperature())) + "");
            this.dewPointLabel.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getDewPoint())) + "");
        }

        // Unit 0 converts inches to millimeters and prints up to six decimals without trailing
        // zeros, so 1.27 prints as "1.27"; any other unit prints inches with four decimals, so
        // 0.05 prints as "0.0500".
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (precipitationUnit == 0) {
            DecimalFormat fnum = new DecimalFormat("#.######");
            this.precipitationLabel.setText(fnum.format(WeatherUtils.inchesToMm(this.currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str));
        } else {
            this.precipitationLabel.setText(String.format("%.4f", this.currently.getPrecipIntensity()) + getContext().getString(R.string.inch_str));
        }

        this.precipProbabilityValue.setText(Math.round(currently.getPrecipProbability() * 100) + "%");
        uvLabel.setText(currently.getUvIndex() + "");
        precipProbabilityLabel = (TextView) rootView.findViewById(R.id.lbPreciProbability);
        try {
            // A precipitation type of "snow" in any letter case picks the snow caption; anything
            // else, including null, picks the rain caption, and an exception falls back to the
            // generic caption.
            if (currently.getPrecipType() != null && currently.getPrecipType().toLowerCase().equals("snow")) {
                precipProbabilityLabel.setText(WeatherHomeFragment.chanceSnowLabel);
            } else {
                precipProbabilityLabel.setText(WeatherHomeFragment.chanceRainLabel);
            }
        } catch (Exception e) {
            if (precipProbabilityLabel != null) {
                precipProbabilityLabel.setText(R.string.precip_probability_str);
            }
        }
        // The lists are rebuilt only after the shared fields above are set, because both adapters
        // read hourlyData, dailyData, timezone and utcOffset.
        setupHourlyList();
        setupDailyList();

        // Turns the wind bearing in degrees into a compass direction text for the wind label.
        windLabelTextView.setText(WeatherUtils.getCompassDirection(
                currently.getWindBearing(), getContext()
        ));

        WeatherUtils.getLocalizedCompassDirection(
                currently.getWindBearing(), getContext()
        );


        // Both icons and the host background follow the current icon string.
        this.precipTypeIcon.setImageResource(WeatherUtils.getMaxIconRes(this.currently.getIcon()));
        this.mainActivity.setHomeImage(WeatherUtils.getBackgroundRes(this.currently.getIcon()));

        this.weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                WeatherHomeFragment.this.swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        this.weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (WeatherHomeFragment.this.weatherScroll.getScrollY() == 0) {
                    WeatherHomeFragment.this.swipeRefresh.setEnabled(true);
                } else {
                    WeatherHomeFragment.this.swipeRefresh.setEnabled(false);
                }
            }
        });
        DataDay dataDay = dailyData.get(0);

        // Shows how far the day is between sunrise and sunset as a percentage. With sunrise at
        // 06:00 and sunset at 18:00 the span is 43,200 s, so 12:00 gives 21,600 × 100 / 43,200 =
        // 50. A zero span gives 0.
        int daylightSeconds = (int) (dataDay.getSunsetTime() - dataDay.getSunriseTime());
        int elapsedPercent;
        if (daylightSeconds != 0) {
            elapsedPercent = (int) ((weather.getCurrently().getTime() - dataDay.getSunriseTime()) * 100 / daylightSeconds);
        } else {
            elapsedPercent = 0;
        }
        sunProgress.setMax(100);
        // Values are clamped to 0–100: before sunrise the bar shows 0, after sunset 100.
        if (elapsedPercent >= 0 && elapsedPercent <= 100)
            sunProgress.setProgress(elapsedPercent);
        else if (elapsedPercent > 100)
            sunProgress.setProgress(100);
        if (elapsedPercent < 0)
            sunProgress.setProgress(0);


        // Once data is drawn the radar is started for pages below index 4 unless it is already
        // loading or loaded, or disabled on this device.
        if (this.pageIndex < 4 && !this.radarPageLoaded && !this.radarLoading) {
            try {
                if (!radarDisabled) {
                    showRadarMap();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attaches a new bar adapter each call; the minimum width uses the same 56 dp per day as the
     * daily list so the bars line up with the day cells.
     */
    public void setupDailyBars(ArrayList<BarChartItem> data) {
        BarChartAdapter adapter = new BarChartAdapter(getContext(), data);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        this.dailyChartRecycler.setLayoutManager(layoutManager);
        this.dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        this.dailyChartRecycler.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.dailyChartRecycler.setMinimumWidth(this.dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }


    /**
     * Sorts a copy so the caller's order, which becomes the x order, is kept. The axis spans from
     * the lowest value minus 5 to the highest plus 2, so values 12, 18 and 15 give a range of 7 to
     * 20; an empty list leaves the axis unchanged.
     */
    private void setAxisRange(ArrayList<Integer> data, YAxis axis) {
        ArrayList<Integer> tempArray = new ArrayList<>(data);
        Collections.sort(tempArray);

        if (!tempArray.isEmpty()) {
            axis.setAxisMaximum(tempArray.get(tempArray.size() - 1) + 2);
            axis.setAxisMinimum(tempArray.get(0) - 5);
        }

    }

    @Override
    public void updateWindAndRain() {
        super.updateWindAndRain();
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (precipitationUnit == 0) {
            DecimalFormat fnum = new DecimalFormat("#.######");
            this.precipitationLabel.setText(fnum.format(WeatherUtils.inchesToMm(this.currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str));
        } else {
            this.precipitationLabel.setText(currently.getPrecipIntensity() + getContext().getString(R.string.inch_str));
        }
        int speedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (speedUnit == 0) {
            this.windSpeedLabel.setText(Math.round(WeatherUtils.milesToKm(this.currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            this.windSpeedTop.setText(Math.round(WeatherUtils.milesToKm(this.currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (speedUnit == 1) {
            this.windSpeedLabel.setText(Math.round(this.currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            this.windSpeedTop.setText(Math.round(this.currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            this.windSpeedLabel.setText(Math.round(WeatherUtils.milesPerHourToMetersPerSecond(this.currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            this.windSpeedTop.setText(Math.round(WeatherUtils.milesPerHourToMetersPerSecond(this.currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }
    }

    @Override
    public void onError(RequestType type, int errorCode, String errorMsg) {
        WeatherUtils.dismissProgressDialog();
        this.swipeRefresh.setRefreshing(false);
        Log.e(WeatherHomeFragment.class.getSimpleName(), "onError: " + this.address.getFormatted_address());
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            this.weatherRequest.setPending(false);
            this.mainActivity.setLocationClickable(true);
            if (errorCode != -101) {
                this.mainActivity.setHomeImage(R.drawable.bg1);
            }
            swipeRefresh.setRefreshing(false);
            if (!errorMsg.isEmpty()) {
                showToast(errorMsg);
            }
        }
        super.onError(type, errorCode, errorMsg);
    }

    @Override
    public void onItemClick(View view, boolean longClick) {

        switch (view.getId()) {
            case R.id.ll_day:
                this.mainActivity.dayListFragment = new DayListFragment();
                Bundle dayBundle = new Bundle();
                dayBundle.putSerializable("KEY_DAY", this.dailyData);
                dayBundle.putString("KEY_TIMEZONE", this.timezone);
                dayBundle.putInt("KEY_OFFSET", this.utcOffset);
                dayBundle.putString("KEY_ADDRESS_NAME", this.address.getFormatted_address());
                this.mainActivity.dayListFragment.setArguments(dayBundle);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                this.mainActivity.replaceFragment(this.mainActivity.dayListFragment, true);
                break;
            case R.id.ll_hour:
                this.mainActivity.hourlyFragment = new HourlyFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_HOURLY", this.hourlyData);
                bundle.putString("KEY_TIMEZONE", this.timezone);
                bundle.putInt("KEY_OFFSET", this.utcOffset);
                bundle.putString("KEY_ADDRESS_NAME", this.address.getFormatted_address());
                this.mainActivity.hourlyFragment.setArguments(bundle);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                this.mainActivity.replaceFragment(this.mainActivity.hourlyFragment, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean longClick) {
        switch (view.getId()) {
            case R.id.rl_day_of_week:
                try {
                    if (this.weather != null) {
                        String address = this.address.getFormatted_address();
                        double lat = this.address.getGeometry().getLocation().getLat();
                        double lng = this.address.getGeometry().getLocation().getLng();
                        long dayUtc = this.weather.getDaily().getData().get(position).getTime();
                        this.mainActivity.forecastFragment = HourlyForecastFragment.newInstance(address, this.timezone, lat, lng, dayUtc);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        this.mainActivity.replaceFragment(this.mainActivity.forecastFragment, true);
                        break;
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                    break;
                }
                break;
        }
    }

    @Override
    public void onItemTouch(View view, int position) {
        switch (view.getId()) {
            case R.id.ll_hour:
            case R.id.ll_day:
                this.mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                return;
            default:
                return;
        }
    }

    /**
     * Parses a reply off the main thread, tags the entity with the place name and the current
     * time, stores it under the "lat,lng" key and refreshes the widgets; onPostExecute then draws
     * it on the main thread.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private String json;
        private WeatherEntity weatherResult = null;

        WeatherFetchTask(String json) {
            this.json = json;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            this.weatherResult = WeatherUtils.parseWeather(this.json);
            if (this.weatherResult != null) {
                this.weatherResult.setAddressFormatted(WeatherHomeFragment.this.address.getFormatted_address());
                // This time stamp drives the freshness checks in CachedWeatherTask (15 minutes)
                // and ForecastLoadTask (30 minutes).
                this.weatherResult.setUpdatedTime(System.currentTimeMillis());

                if (WeatherHomeFragment.this.address != null) {
                    try {
                        String latlong = WeatherHomeFragment.this.address.getGeometry().getLocation().getLat() + "," + WeatherHomeFragment.this.address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(WeatherHomeFragment.this.getContext(), latlong, this.weatherResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                WeatherUtils.updateWidgetsPeriodically(WeatherHomeFragment.this.getContext());
            }
            // The return value is always true; onPostExecute decides by whether weatherResult was
            // filled.
            return Boolean.valueOf(true);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The spinner stops and the location control is re-enabled even when parsing produced
            // nothing.
            if (this.weatherResult != null) WeatherHomeFragment.this.updateUI(this.weatherResult);
            WeatherHomeFragment.this.swipeRefresh.setRefreshing(false);
            WeatherHomeFragment.this.mainActivity.setLocationClickable(true);
        }
    }

    /**
     * Looks up stored data for the coordinates and decides whether a network request is needed.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String coordinates;
        double longitude;
        double latitude;

        public CachedWeatherTask(Context context, String coordinates, double longitude, double latitude) {
            this.context = context;
            this.coordinates = coordinates;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, coordinates);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // Stored data counts as fresh when under 15 minutes old: updated 10 minutes ago it is
            // used, 20 minutes ago or missing leads to a request if online. Offline, the default
            // background, a stopped spinner and a toast follow.
            if (result == null || System.currentTimeMillis() - result.getUpdatedTime() >= AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
                if (WeatherUtils.isNetworkConnected(this.context)) {
                    WeatherUtils.showProgressDialog(this.context, this.context.getString(R.string.alert_loading_data));
                    // The reply comes back through onSuccess or onError, which dismiss the dialog
                    // shown above.
                    WeatherHomeFragment.this.weatherRequest.requestWeatherIfOld15(latitude, longitude, 0);
                    return;
                }
                WeatherHomeFragment.this.mainActivity.setHomeImage(R.drawable.bg1);
                WeatherHomeFragment.this.swipeRefresh.setRefreshing(false);
                UtilsLib.showToast(this.context, this.context.getString(R.string.network_not_found));
                return;
            }
            DebugLog.loge("\nUse data in DB" + " - Data updated: " + UtilsLib.getDateTime(result.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            // Fresh stored data is drawn only when nothing is shown yet, so a refresh with recent
            // data leaves the page as it is.
            if (WeatherHomeFragment.this.weather == null)
                WeatherHomeFragment.this.updateUI(result);
            WeatherHomeFragment.this.swipeRefresh.setRefreshing(false);
            WeatherHomeFragment.this.mainActivity.setLocationClickable(true);


        }
    }

    /**
     * Reads stored data for the coordinates when a page is opened and sets the background from it
     * at once.
     */
    private class ForecastLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private String coordinates;

        public ForecastLoadTask(Context context, String coordinates) {
            this.coordinates = coordinates;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(WeatherHomeFragment.this.getContext(), this.coordinates);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            if (result != null) {
                WeatherHomeFragment.this.mainActivity.setHomeImage(WeatherUtils.getBackgroundRes(result.getCurrently().getIcon()));

                // Data more than half an hour old goes through fetchWeather, whose 15-minute rule
                // then always asks for new data; for example 40-minute-old data shows its
                // background while a request runs. Newer data is drawn directly.
                if (System.currentTimeMillis() - result.getUpdatedTime() > AlarmManager.INTERVAL_HALF_HOUR) {
                    WeatherHomeFragment.this.fetchWeather();
                } else {
                    WeatherHomeFragment.this.updateUI(result);
                }
            } else {
                // With nothing stored the page goes straight to fetchWeather, which requests data
                // when online.
                WeatherHomeFragment.this.fetchWeather();
            }
        }
    }
}
