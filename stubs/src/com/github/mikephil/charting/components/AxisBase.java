package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0.3's AxisBase (no Maven Central build of the library): a fixed
 * range when one is set, and whether the axis line and grid lines are drawn.
 */
public abstract class AxisBase extends ComponentBase {

    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected boolean customAxisMax = false;
    protected boolean customAxisMin = false;
    protected float axisMaximum;
    protected float axisMinimum;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setAxisMaximum(float max) {
        customAxisMax = true;
        axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    public boolean isAxisMaxCustom() {
        return customAxisMax;
    }

    public boolean isAxisMinCustom() {
        return customAxisMin;
    }

    /**
     * Gives 0 until set here; in the library the chart fills it in from the data.
     */
    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }
}
