package com.valmelin.live.weather.forecast.widget;

/**
 * Build switches, with the values of a release build.
 */
public class BuildFlags {
    /** Ads may be loaded over the network. */
    public static boolean networkLoadEnabled = true;
    /** Test ad units and a registered test device instead of the real ones. */
    public static boolean premiumEnabled = false;
    /**
     * Off in a release build. Like the other flags it is not final, so code reading it sees a
     * change made at run time.
     */
    public static boolean adsEnabled = false;
    /** Weather JSON is also written to the legacy preference store. */
    public static boolean legacyStoreEnabled = false;
}
