package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0.3's YAxis (no Maven Central build of the library): a left or
 * right value axis with its zero line and granularity switches.
 */
public class YAxis extends AxisBase {

    /** The side whose axis a data set's values are plotted against. */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency dependency;
    private boolean drawZeroLine = false;
    private boolean granularityEnabled = false;

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return dependency;
    }

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public boolean isGranularityEnabled() {
        return granularityEnabled;
    }
}
