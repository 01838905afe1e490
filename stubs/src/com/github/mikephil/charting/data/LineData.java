package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for MPAndroidChart 3.0.3's LineData (no Maven Central build of the library): the data
 * sets of a LineChart, with settings that apply to all of them.
 */
public class LineData {

    private final List<ILineDataSet> dataSets;
    private float yMin;
    private float yMax;

    public LineData(ILineDataSet... dataSets) {
        this(new ArrayList<>(Arrays.asList(dataSets)));
    }

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<ILineDataSet>();
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= dataSets.size()) return null;
        return dataSets.get(index);
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    /** Recomputes the value range after the sets' entries changed. */
    public void notifyDataChanged() {
        // Only the overall y range is tracked; the library's LineData also keeps x bounds and
        // separate left- and right-axis y bounds.
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            if (set.getEntryCount() == 0) continue;
            yMin = Math.min(yMin, set.getYMin());
            yMax = Math.max(yMax, set.getYMax());
        }
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }

    public void setValueTextColor(int color) {
        for (ILineDataSet set : dataSets) set.setValueTextColor(color);
    }

    public void setValueTextSize(float size) {
        for (ILineDataSet set : dataSets) set.setValueTextSize(size);
    }

    public void setHighlightEnabled(boolean enabled) {
        for (ILineDataSet set : dataSets) set.setHighlightEnabled(enabled);
    }
}
