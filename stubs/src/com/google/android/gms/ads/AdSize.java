package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' {@code AdSize}, part of the plain no-network ad stand-in in this
 * package: the banner sizes the app uses, in dp.
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
