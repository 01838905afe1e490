package com.valmelin.live.weather.forecast.widget.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view the weather news card shows its large temperature in; usable in layouts.
 */
public class TextViewIos extends TextView {

    public TextViewIos(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor, so the view can be declared in XML.
     */
    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewIos(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
