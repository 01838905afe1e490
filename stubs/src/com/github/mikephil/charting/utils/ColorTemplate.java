package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * Stand-in for MPAndroidChart 3.0.3's ColorTemplate (no Maven Central build of the library):
 * only the colour the app uses.
 */
public class ColorTemplate {

    /** The light blue of the Holo theme. */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
