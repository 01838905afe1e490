/*
 * Formats chart values by rounding to the nearest whole number and, on Lollipop or later,
 * appending a small raised o symbol. For example, 23.6 becomes 24 plus the symbol, and on older
 * versions just 24.
 */
package com.valmelin.live.weather.forecast.widget.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class DegreeValueFormatter implements IValueFormatter {


    public DegreeValueFormatter(Context context) {

    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        StringBuilder builder = new StringBuilder();
        // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
        builder.append(Math.round(value));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.append("ᵒ");
        }
        return builder.toString().trim();
    }
}
