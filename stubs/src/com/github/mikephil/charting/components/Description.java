package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0.3's Description (no Maven Central build of the library): the
 * chart's description label; the app only switches it off.
 */
public class Description extends ComponentBase {
}
