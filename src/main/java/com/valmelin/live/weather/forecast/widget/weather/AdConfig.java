package com.valmelin.live.weather.forecast.widget.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The ads that MainActivity loads and the screens show.
 */
public class AdConfig {
    /** Small banner: the bottom of the detail screens and of the ad page. */
    public static AdView bannerMainAd;
    /** Medium rectangle of the ad page. */
    public static AdView bannerPageAd;
    /** Medium rectangle of the exit dialog. */
    public static AdView bannerDialogAd;
    /** Banner of the radar screen. */
    public static AdView bannerView;
    public static InterstitialAd giftInterstitial;
    public static boolean skipLockAd;
    public static int screenOpenCount;
    public static int adCounter;
}
