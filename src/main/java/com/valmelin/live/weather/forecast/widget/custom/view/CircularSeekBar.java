/*
 * setMax and setProgress clamp their values and request a redraw. onDraw turns progress/max into a
 * sweep over the upper half circle, starting from the left end. The three paints are set up once
 * in init, which every constructor calls.
 */
package com.valmelin.live.weather.forecast.widget.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sun's path over the day: a half circle from sunrise (left) to sunset (right), the part
 * already travelled drawn over it, and the sun at the current progress out of max.
 */
public class CircularSeekBar extends View {

    /**
     * Kept at 1 or more by setMax, so the division in onDraw never divides by zero.
     */
    private int max = 100;
    private int progress = 0;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();

    public CircularSeekBar(Context context) {
        super(context);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The stroke is 2dp in pixels; on a density of 3 it is 6px.
        float stroke = 2 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.argb(110, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.rgb(255, 214, 0));
        sunPaint.setStyle(Paint.Style.FILL);
        sunPaint.setColor(Color.rgb(255, 214, 0));
    }

    public void setMax(int max) {
        this.max = max > 0 ? max : 1;
        if (progress > this.max) progress = this.max;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped to 0..max: with max 100, a value of 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 6dp margin is kept on every side, so the sun at either end of the arc is not clipped.
        float sunRadius = 6 * getResources().getDisplayMetrics().density;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * sunRadius;
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - 2 * sunRadius;
        // Only the top half is drawn, so the radius is bounded by half the width and by the full
        // height: a width of 200 and a height of 80 give 80.
        float radius = Math.min(width / 2f, height);
        if (radius <= 0) return;
        float cx = getPaddingLeft() + sunRadius + width / 2f;
        // Centres the half circle's height in the space: with a height of 100 and a radius of 80,
        // cy is 90 below the top, leaving 10 above and 10 below.
        float cy = getPaddingTop() + sunRadius + (height + radius) / 2f;
        arc.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // With a progress of 50 out of 100, the sweep is 90°.
        float sweep = 180f * progress / max;
        // Canvas angles run clockwise from 3 o'clock, so 180° is the left end and a positive sweep
        // climbs over the top towards the right.
        canvas.drawArc(arc, 180f, 180f, false, trackPaint);
        canvas.drawArc(arc, 180f, sweep, false, progressPaint);
        // Puts the sun at the end of the travelled arc: a sweep of 90 gives 270°, and with y
        // pointing down the sun sits at (cx, cy - radius).
        double angle = Math.toRadians(180f + sweep);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), sunRadius, sunPaint);
    }
}
