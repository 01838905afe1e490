package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;

/**
 * Stand-in for MPAndroidChart 3.0.3's ILineDataSet (no Maven Central build of the library): what
 * LineChart reads from a data set to draw it. Sizes are in dp.
 */
public interface ILineDataSet {

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getYMin();

    float getYMax();

    boolean isVisible();

    YAxis.AxisDependency getAxisDependency();

    int getColor();

    float getLineWidth();

    LineDataSet.Mode getMode();

    boolean isDrawFilledEnabled();

    Drawable getFillDrawable();

    int getFillColor();

    int getFillAlpha();

    boolean isDrawCirclesEnabled();

    float getCircleRadius();

    int getCircleColor();

    boolean isDrawCircleHoleEnabled();

    boolean isDrawValuesEnabled();

    IValueFormatter getValueFormatter();

    int getValueTextColor();

    float getValueTextSize();

    void setValueTextColor(int color);

    void setValueTextSize(float size);

    void setHighlightEnabled(boolean enabled);
}
