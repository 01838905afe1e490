package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' (legacy, play-services-ads 19.x) {@code AdListener}, part of the
 * plain no-network ad stand-in in this package: the callbacks the app overrides, each doing nothing
 * by default.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
