package com.valmelin.live.weather.forecast.widget.custom;

import android.content.Context;
import android.os.Build;

import c.d.a.a.d.i;
import c.d.a.a.e.f_2;
import c.d.a.a.j.j;

/**
 * Chart value label as a rounded whole number with a degree-like mark.
 */
public class DegreeValueFormatter implements f_2 {


    public DegreeValueFormatter(Context context) {

    }

    @Override
    public String a(float value, i entry, int dataSetIndex, j viewPortHandler) {
        StringBuilder builder = new StringBuilder();
        // Math.round on a float gives an int, so 21.6 becomes "22" and -0.4 becomes "0".
        builder.append(Math.round(value));
        // Below API 21 the label has no mark, only the number.
        if (Build.VERSION.SDK_INT >= 21) {
            builder.append("ᵒ");
        }
        return builder.toString().trim();
    }
}
