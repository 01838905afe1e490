package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0.3's XAxis (no Maven Central build of the library).
 */
public class XAxis extends AxisBase {
}
