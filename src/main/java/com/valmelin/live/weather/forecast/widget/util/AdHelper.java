/*
 * Builds and loads ad views and interstitials, and places a banner into a layout container. When
 * BuildFlags.premiumEnabled is set, most factories replace the given unit id with the
 * banner_test_id string, and buildAdRequest adds the device's hashed id as a test device. Every
 * factory starts the load before returning. Banner views are created hidden, so something other
 * than showBanner must make the view itself visible.
 */
package com.valmelin.live.weather.forecast.widget.util;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valmelin.live.weather.forecast.widget.BuildFlags;
import com.valmelin.live.weather.forecast.widget.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdHelper {

  /**
   * A shared request with no test devices; the factories here build a fresh request through
   * buildAdRequest instead.
   */
  public static final AdRequest defaultRequest = new AdRequest.Builder().build();

  /**
   * Does nothing unless BuildFlags.networkLoadEnabled is set and adView is non-null. Any exception
   * is caught and dropped.
   */
  public static void showBanner(ViewGroup container, AdView adView) {
    try {
      if (BuildFlags.networkLoadEnabled && adView != null) {
        // A view can have only one parent, and addView throws if it still has one, so the old
        // parent is emptied first.
        if (adView.getParent() != null) {
          ((ViewGroup) adView.getParent()).removeAllViews();
        }
        // Only the container is made visible; the ad view keeps the GONE visibility the factories
        // gave it.
        container.setVisibility(View.VISIBLE);
        container.removeAllViews();
        container.addView(adView);
      }
    } catch (Exception e) {

    }
  }

  public static InterstitialAd createInterstitialAd(Context context,
      String adUnitId,
      AdListener listener) {
    InterstitialAd ad = new InterstitialAd(context);
    ad.setAdUnitId(adUnitId);
    if (listener != null) {
      ad.setAdListener(listener);
    }
    ad.loadAd(buildAdRequest(context));
    return ad;
  }

  /**
   * Unlike createBanner, this has no null check on context, and it keeps adId even when
   * premiumEnabled is set. It binds the view to the given context rather than the application
   * context.
   */
  public static AdView createLargeBanner(Context context,
      String adId,
      AdListener listener) {

    AdView mAdView = new AdView(context);
    mAdView.setAdSize(AdSize.LARGE_BANNER);
    mAdView.setAdUnitId(adId);
    if (listener != null) {
      mAdView.setAdListener(listener);
    }
    mAdView.setVisibility(View.GONE);
    mAdView.loadAd(buildAdRequest(context));
    return mAdView;
  }

  public static AdView createBanner(Context context,
      String adId,
      AdListener listener) {
    if (context == null) return null;
    if (BuildFlags.premiumEnabled) {
      adId = context.getString(R.string.banner_test_id);
    }

    // The view is bound to the application context rather than the caller's context.
    AdView mAdView = new AdView(context.getApplicationContext());
    mAdView.setAdSize(AdSize.BANNER);
    mAdView.setAdUnitId(adId);
    if (listener != null) {
      mAdView.setAdListener(listener);
    }
    mAdView.setVisibility(View.GONE);
    mAdView.loadAd(buildAdRequest(context));
    return mAdView;
  }


  /**
   * Returns the upper-case hex MD5 of Settings.Secure.ANDROID_ID, encoded with the platform
   * default charset: 16 digest bytes become 32 characters. For example, the byte 0x0A gives "a",
   * is padded to "0a", and ends as "0A". Only NoSuchAlgorithmException is caught, and it yields
   * "".
   */
  public static String getDeviceIdHash(Context context) {
    try {
      String android_id =
          Settings.Secure.getString(context.getContentResolver(),
              Settings.Secure.ANDROID_ID);

      MessageDigest messageDigest;

      messageDigest = MessageDigest.getInstance("MD5");

      messageDigest.update(android_id.getBytes());
      byte messageDigestMD5[] = messageDigest.digest();

      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < messageDigestMD5.length; i++) {
        // Masking with 0xFF turns a negative byte such as -1 into 255 ("ff") instead of a
        // sign-extended "ffffffff".
        String h = Integer.toHexString(0xFF & messageDigestMD5[i]);
        while (h.length() < 2) h = "0" + h;
        hexString.append(h);
      }
      return hexString.toString().toUpperCase();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Called by every factory for each load. A test device is added only when premiumEnabled is set.
   */
  public static AdRequest buildAdRequest(Context context) {
    AdRequest.Builder builder = new AdRequest.Builder();
    if (BuildFlags.premiumEnabled) {
      builder.addTestDevice(getDeviceIdHash(context));
    }
    return builder.build();
  }

  /**
   * Always resolves banner_medium_ad_weather_news, then swaps in the test id when premiumEnabled
   * is set, before handing off to createLargeBanner.
   */
  public static AdView createDefaultLargeBanner(Context context, AdListener listener) {
    String adId = context.getString(R.string.banner_medium_ad_weather_news);
    if (BuildFlags.premiumEnabled) {
      adId = context.getString(R.string.banner_test_id);
    }
    return createLargeBanner(context, adId, listener);
  }

  public static AdView createMediumRectangleBanner(Context context, String adId,
      AdListener listener) {
    if (context == null) {
      return null;
    }

    if (BuildFlags.premiumEnabled) {
      adId = context.getString(R.string.banner_test_id);
    }

    AdView mAdView = new AdView(context);
    mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
    mAdView.setAdUnitId(adId);
    if (listener != null) {
      mAdView.setAdListener(listener);
    }
    mAdView.setVisibility(View.GONE);
    mAdView.loadAd(buildAdRequest(context));
    return mAdView;
  }

}
