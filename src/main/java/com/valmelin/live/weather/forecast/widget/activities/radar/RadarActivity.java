/*
 * Shows a radar map web page in a WebView, centred on the coordinates passed in the launching
 * Intent and showing the overlay type stored in preferences, with a banner ad underneath. onCreate
 * binds views, reads the Intent extras, lets the presenter push the address back through the
 * RadarView callbacks, then starts the ad and builds the page URL. Later changes (a new overlay
 * from the drop menu, or reload) don't reload the page: they run JavaScript in the already loaded
 * page through loadUrl("javascript:..."). A progress overlay is shown when each page load starts
 * and hidden when it finishes or after a 90-second timeout posted on the shared handler.
 */
package com.valmelin.live.weather.forecast.widget.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.valmelin.live.weather.forecast.widget.BuildFlags;
import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.activities.radar.menu.RadarMenuView;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.weather.AdConfig;
import com.valmelin.live.weather.forecast.widget.base.BaseActivity;
import com.valmelin.live.weather.forecast.widget.models.AppSettings;
import com.valmelin.live.weather.forecast.widget.models.radar.RadarType;
import com.valmelin.live.weather.forecast.widget.network.UrlBuilder;
import com.valmelin.live.weather.forecast.widget.util.AdHelper;
import com.valmelin.live.weather.forecast.widget.util.radar.RadarOverlayUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {
    LinearLayout btnBackRadar;
    TextView tvAddressRadar;
    TextView tvTypeRadar;
    ImageView ivDropMenu;
    ImageView ivCloseRadar;
    LinearLayout btnDropMenuRadar;
    LinearLayout viewTitleRadar;
    WebView webViewRadar;
    ProgressBar progressBar;
    TextView tvProgress;
    RelativeLayout rlProgress;
    ImageView btnRadarReload;
    ImageView btnRadarGift;
    FrameLayout frDropMenuRadar;
    RelativeLayout rlContentRadar;
    LinearLayout llAdsRadar;
    private String addressName;
    private Context context;
    private Handler handler;
    /**
     * Tracks whether the overlay menu is showing; toggleDropMenu flips it and onRadarTypeSelected
     * resets it to false.
     */
    private boolean dropMenuOpen = false;
    /**
     * Reset by onPageStarted and set by onPageFinished, so the progress overlay is hidden only
     * once for each load.
     */
    private boolean pageLoaded = false;
    /**
     * Stay 0 unless the Intent carries ADDRESS_NAME; setLocation overwrites them so a reload
     * reuses the latest position.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Replaced in onCreate by the stored preference and later by each menu selection; it is the
     * key passed to RadarOverlayUtils.
     */
    private String radarType = RadarOverlayUtils.DEFAULT_OVERLAY;
    private RadarMenuView dropMenu;
    private RadarPresenter presenter;
    // Stops a page load that takes too long and hides the progress overlay
    Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Creates a new banner into the static AdConfig.bannerView and, on failure, calls itself with
     * the next fallback ad unit id.
     */
    private void loadBannerAd(String adsId) {
        if (BuildFlags.networkLoadEnabled) {
            AdConfig.bannerView = AdHelper.createBanner(getContext(), adsId,
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);

                            if (AdConfig.bannerView != null) {
                                AdConfig.bannerView.setVisibility(View.GONE);
                            }

                            DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsradar: " + adRetryCount + "\n---");
                            // Retry with the fallback ad unit ids, at most twice
                            if (adRetryCount < 2) {
                                // Trace: retry_0 fails with count 0, so count becomes 1 and
                                // retry_1 loads; that fails, count becomes 2 and retry_2 loads; a
                                // third failure finds 2, resets to 0 and gives up.
                                if (AdConfig.bannerView != null) {
                                    // The failed banner is detached before the next call replaces
                                    // AdConfig.bannerView, so it does not stay in a layout.
                                    if (AdConfig.bannerView.getParent() != null) {
                                        ((ViewGroup) AdConfig.bannerView.getParent()).removeView(AdConfig.bannerView);
                                    }
                                }

                                adRetryCount++;

                                if (adRetryCount == 1) {
                                    loadBannerAd(getString(R.string.banner_radar_retry_1));

                                } else if (adRetryCount == 2) {
                                    loadBannerAd(getString(R.string.banner_radar_retry_2));
                                }

                            } else {
                                adRetryCount = 0;
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // A success clears the counter so a later failure gets both retries
                            // again.
                            adRetryCount = 0;

                            if (AdConfig.bannerView != null) {
                                AdConfig.bannerView.setVisibility(View.VISIBLE);
                            }

                            // Only a successfully loaded banner is placed into llAdsRadar.
                            AdHelper.showBanner(llAdsRadar, AdConfig.bannerView);

                        }
                    });
        }
    }

    void onBack() {
        onBackPressed();
    }

    /**
     * Counts fallback attempts across the recursive loadBannerAd calls; it is kept between 0 and
     * 2.
     */
    int adRetryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);

        // Must run before any view field is used; the generated binding fills those fields and
        // wires the click handlers.
        ButterKnife.bind(this);

        context = this;
        radarType = PreferenceHelper.getRadarType(context);

        // Runs before the presenter and setupWebView, since both use addressName and the
        // coordinates it fills in.
        readIntentExtras();


        presenter = new RadarPresenter(context, addressName, latitude, longitude);
        presenter.attachView(this);
        // refresh runs after attachView because it delivers the address through getView().
        presenter.refresh();

        initDialog();
        setupWebView();


        tvTypeRadar.setText(RadarOverlayUtils.getTitle(context, radarType));
    }

    @Override
    protected void onDestroy() {
        // Stops the page and detaches the presenter before destroying the WebView; any exception,
        // such as handler still being null when no page load ever started, is swallowed so
        // super.onDestroy still runs.
        try {
            webViewRadar.stopLoading();
            presenter.detachView();
            webViewRadar.destroy();
            handler.removeCallbacks(hideProgressTask);

        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Coordinates are read only together with the address name; a missing latitude or
            // longitude defaults to 0.
            if (extras.containsKey("ADDRESS_NAME")) {
                addressName = getIntent().getStringExtra("ADDRESS_NAME");
                latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
                longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
            }
        }
    }

    /**
     * Re-centres the current page with JavaScript instead of reloading the URL, then reapplies the
     * current overlay.
     */
    void onReload() {
        setLocation(latitude, longitude);
    }

    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    void onShowGift() {
    }

    private void scheduleProgressTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        // Removing before posting keeps at most one pending timeout, so each new load restarts the
        // full 90000 ms (90 s) window.
        handler.removeCallbacks(hideProgressTask);
        handler.postDelayed(hideProgressTask, 90000);
    }

    public void initDialog() {

        // Only the first banner id is requested here; loadBannerAd handles the fallbacks.
        btnRadarGift.setVisibility(View.GONE);

            loadBannerAd(getString(R.string.banner_radar_retry_0));

    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView() {
        // For example, latitude 21.0 and longitude 105.8 give baseUrl +
        // "/en/radar-mobile?lat=21.0&lng=105.8&overlay=" + the overlay id, followed by whatever
        // extra parameters getUrlParams returns for the type.
        String url = UrlBuilder.baseUrl + "/en/radar-mobile?lat=" + latitude
                + "&lng=" + longitude
                + "&overlay=" + RadarOverlayUtils.getOverlayId(radarType)
                + RadarOverlayUtils.getUrlParams(getContext(), radarType);

        // JavaScript has to be on both for the page itself and for the javascript: calls made
        // later by changeLayer, changeMetric and setLocation.
        webViewRadar.getSettings().setJavaScriptEnabled(true);

        webViewRadar.loadUrl(url);

        webViewRadar.setBackgroundColor(Color.TRANSPARENT);

        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);

        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // "%%" prints a literal percent sign, so a progress of 45 shows as "45%".
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception ignored) {
                }
            }
        });

        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                // A finished page cancels the pending timeout so it can't later stop a loaded
                // page.
                try {
                    if (handler == null) {
                        handler = new Handler();
                    }
                    handler.removeCallbacks(hideProgressTask);
                } catch (Exception ignored) {
                }
                // The overlay is hidden once a started page finishes; onPageStarted clears the
                // flag for each new load.
                if (!pageLoaded) {
                    pageLoaded = true;

                    // Posting with a delay of 0 runs the hide on the next main-thread message; it
                    // also shows the WebView that onPageStarted made invisible.
                    handler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The page stays hidden behind the progress overlay until onPageFinished or the
                // timeout.
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                pageLoaded = false;
                scheduleProgressTimeout();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
    }

    private void toggleDropMenu() {
        // Only opening needs a network connection; closing is always allowed. Closed and offline
        // gives a toast and leaves the state unchanged.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }

        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    private void hideDropMenu() {
        // Removing the menu view means each showDropMenu builds a new RadarMenuView.
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            dropMenu = new RadarMenuView(getContext(), this);
            frDropMenuRadar.addView(dropMenu);
        }
    }

    void changeLayer(String layer) {
        // Changes the overlay in the loaded page, for example W.store.set('overlay', '<id>'),
        // without reloading, then applies the metric for the same type.
        StringBuilder javascript = new StringBuilder();
        javascript.append("W.store.set('overlay', '").append(RadarOverlayUtils.getOverlayId(layer)).append("')");
        webViewRadar.loadUrl("javascript:" + javascript.toString());
        DebugLog.loge("changeLayer\n" + javascript.toString());
        changeMetric(layer);
    }


    void changeMetric(String type) {
        String metric = RadarOverlayUtils.getMetric(getContext(), type);
        // getMetric must return a non-null string; an empty one means the type has no metric to
        // set, so no script is sent.
        if (metric.isEmpty()) return;
        StringBuilder javascript = new StringBuilder();
        javascript.append("W.overlays." + RadarOverlayUtils.getOverlayId(type) + ".setMetric('").append(metric).append("')");
        webViewRadar.loadUrl("javascript:" + javascript.toString());
        DebugLog.loge("changeMetric:\n" + javascript.toString());
    }


    @Override
    public void onRadarTypeSelected(RadarType radar) {
        // Cleared directly, not through toggleDropMenu, so the next tap on the menu icon opens it
        // again.
        dropMenuOpen = false;
        tvTypeRadar.setText(radar.title);
        hideDropMenu();
        radarType = radar.type;
        changeLayer(radarType);
    }

    @Override
    public void onAddressChanged(String addressName) {
        tvAddressRadar.setText(addressName);
        // The type label comes from the stored preference, not from the in-memory radarType.
        tvTypeRadar.setText(RadarOverlayUtils.getTitle(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
    }

    public void setLocation(double latitude, double longitude) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            StringBuilder javascript = new StringBuilder();
            // Builds a call such as W.maps.setView([21.03,105.85]) from the new coordinates, then
            // reapplies the current overlay so the layer matches.
            javascript.append("W.maps.setView(" + "[" + latitude + "," + longitude + "]" + ")");
            webViewRadar.loadUrl("javascript:" + javascript.toString());
            changeLayer(radarType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
