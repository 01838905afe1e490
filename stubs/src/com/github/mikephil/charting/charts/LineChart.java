/*
 * Draws the data sets' lines, fills, circles and value labels, the enabled axes' lines and the
 * legend directly in onDraw, with a fixed 15 dp inset on every edge, whereas MPAndroidChart's
 * LineChart also widens its offsets to fit the legend and axis labels.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Stand-in for MPAndroidChart 3.0.3's LineChart (no Maven Central build of the library): a View
 * that draws its data sets' lines, fills, circles and formatted value labels, the enabled axes'
 * lines and the enabled legend on its canvas. Touch, drag and zoom settings are taken but no
 * gestures are handled.
 */
public class LineChart extends View {

    /** The library's smallest offset of the content area from each edge, in dp. */
    private static final float MIN_OFFSET_DP = 15f;

    private LineData data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean drawGridBackground = false;
    private boolean drawBorders = false;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Takes in changed entries of the data; the next draw shows them. */
    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
        invalidate();
    }

    /**
     * The touch, drag, scale and zoom setters below do nothing, so this chart never responds to
     * gestures, unlike the library's LineChart.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With null or empty data nothing at all is drawn, where the library draws its no-data
        // text instead.
        if (data == null || data.getDataSetCount() == 0) return;
        float offset = dp(MIN_OFFSET_DP);
        viewPortHandler.setChartDimens(getWidth(), getHeight());
        viewPortHandler.restrainViewPort(offset, offset, offset, offset);
        RectF content = viewPortHandler.getContentRect();
        if (content.width() <= 0 || content.height() <= 0) return;

        int maxCount = 0;
        for (ILineDataSet set : data.getDataSets()) maxCount = Math.max(maxCount, set.getEntryCount());
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                xMin = Math.min(xMin, set.getEntryForIndex(i).getX());
                xMax = Math.max(xMax, set.getEntryForIndex(i).getX());
            }
        }
        if (maxCount == 0) return;

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawAxes(canvas, content, xMin, xMax);

        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            if (!set.isVisible() || set.getEntryCount() == 0) continue;
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
            float[] range = yRange(axis);
            int n = set.getEntryCount();
            float[] xs = new float[n];
            float[] ys = new float[n];
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                xs[i] = xMax == xMin ? content.centerX()
                        : content.left + (e.getX() - xMin) / (xMax - xMin) * content.width();
                ys[i] = content.bottom - (e.getY() - range[0]) / (range[1] - range[0]) * content.height();
            }
            Path line = linePath(xs, ys, set.getMode());
            if (set.isDrawFilledEnabled()) drawFill(canvas, content, line, xs, set);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
            float radius = dp(set.getCircleRadius());
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < n; i++) {
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(xs[i], ys[i], radius, paint);
                    if (set.isDrawCircleHoleEnabled()) {
                        paint.setColor(Color.WHITE);
                        canvas.drawCircle(xs[i], ys[i], radius / 2f, paint);
                    }
                }
            }
            if (set.isDrawValuesEnabled()) {
                float valueOffset = set.isDrawCirclesEnabled() ? radius * 1.75f : radius / 2f;
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dp(set.getValueTextSize()));
                paint.setColor(set.getValueTextColor());
                IValueFormatter formatter = set.getValueFormatter();
                for (int i = 0; i < n; i++) {
                    Entry e = set.getEntryForIndex(i);
                    String text = formatter != null
                            ? formatter.getFormattedValue(e.getY(), e, s, viewPortHandler)
                            : String.valueOf(e.getY());
                    if (text != null) canvas.drawText(text, xs[i], ys[i] - valueOffset, paint);
                }
            }
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1f));
            paint.setColor(Color.BLACK);
            canvas.drawRect(content, paint);
        }
        drawLegend(canvas);
    }

    /** The axis's fixed bounds where set, else the data's range with 10 % room at each end. */
    private float[] yRange(YAxis axis) {
        float span = data.getYMax() - data.getYMin();
        if (span == 0) span = Math.max(1f, Math.abs(data.getYMax()));
        float min = axis.isAxisMinCustom() ? axis.getAxisMinimum() : data.getYMin() - span * 0.1f;
        float max = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : data.getYMax() + span * 0.1f;
        if (max <= min) max = min + 1f;
        return new float[]{min, max};
    }

    private Path linePath(float[] xs, float[] ys, LineDataSet.Mode mode) {
        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        for (int i = 1; i < xs.length; i++) {
            // CUBIC_BEZIER is drawn the same as HORIZONTAL_BEZIER here, with both control points
            // at the midpoint x, while the library shapes CUBIC_BEZIER with the set's cubic
            // intensity.
            if (mode == LineDataSet.Mode.CUBIC_BEZIER || mode == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float midX = (xs[i - 1] + xs[i]) / 2f;
                path.cubicTo(midX, ys[i - 1], midX, ys[i], xs[i], ys[i]);
            } else if (mode == LineDataSet.Mode.STEPPED) {
                path.lineTo(xs[i], ys[i - 1]);
                path.lineTo(xs[i], ys[i]);
            } else {
                path.lineTo(xs[i], ys[i]);
            }
        }
        return path;
    }

    /** Fills the area between the line and the bottom of the content area. */
    private void drawFill(Canvas canvas, RectF content, Path line, float[] xs, ILineDataSet set) {
        Path fill = new Path(line);
        fill.lineTo(xs[xs.length - 1], content.bottom);
        fill.lineTo(xs[0], content.bottom);
        fill.close();
        Drawable drawable = set.getFillDrawable();
        canvas.save();
        canvas.clipPath(fill);
        if (drawable != null) {
            drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
            drawable.draw(canvas);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(set.getFillAlpha());
            canvas.drawRect(content, paint);
            paint.setAlpha(255);
        }
        canvas.restore();
    }

    /** Axis and grid lines of the enabled axes (labels are not drawn by this stand-in). */
    private void drawAxes(Canvas canvas, RectF content, float xMin, float xMax) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        if (xAxis.isEnabled()) {
            paint.setColor(Color.GRAY);
            if (xAxis.isDrawGridLinesEnabled() && xMax > xMin) {
                // Vertical grid lines fall at every whole x value from xMin, not at the library's
                // computed label positions.
                for (float x = xMin; x <= xMax; x++) {
                    float px = content.left + (x - xMin) / (xMax - xMin) * content.width();
                    canvas.drawLine(px, content.top, px, content.bottom, paint);
                }
            }
            if (xAxis.isDrawAxisLineEnabled()) {
                canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
            }
        }
        YAxis[] axes = {axisLeft, axisRight};
        for (YAxis axis : axes) {
            if (!axis.isEnabled()) continue;
            paint.setColor(Color.GRAY);
            if (axis.isDrawGridLinesEnabled()) {
                // Always six evenly spaced horizontal lines, independent of the values, unlike the
                // library, which places them at its computed label values.
                for (int i = 0; i <= 5; i++) {
                    float py = content.top + content.height() * i / 5f;
                    canvas.drawLine(content.left, py, content.right, py, paint);
                }
            }
            if (axis.isDrawZeroLineEnabled()) {
                float[] range = yRange(axis);
                float py = content.bottom - (0 - range[0]) / (range[1] - range[0]) * content.height();
                if (py >= content.top && py <= content.bottom) {
                    canvas.drawLine(content.left, py, content.right, py, paint);
                }
            }
            if (axis.isDrawAxisLineEnabled()) {
                float px = axis == axisLeft ? content.left : content.right;
                canvas.drawLine(px, content.top, px, content.bottom, paint);
            }
        }
    }

    /** One form and label per data set, in a row or column at the legend's corner. */
    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled() || legend.getForm() == Legend.LegendForm.NONE) return;
        float textSize = dp(legend.getTextSize());
        float formSize = dp(8f);
        // Only LEFT and TOP are honoured; CENTER and RIGHT both start the entries at the middle of
        // the view, and the description text is never drawn, unlike the library.
        float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT ? dp(5f) : getWidth() / 2f;
        float y = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP ? textSize + dp(5f) : getHeight() - dp(5f);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet set : data.getDataSets()) {
            String label = set.getLabel() == null ? "" : set.getLabel();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor());
            if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + formSize / 2f, y - textSize / 3f, formSize / 2f, paint);
            } else {
                canvas.drawRect(x, y - textSize / 3f - formSize / 2f, x + formSize, y - textSize / 3f + formSize / 2f, paint);
            }
            paint.setColor(legend.getTextColor());
            canvas.drawText(label, x + formSize + dp(4f), y, paint);
            if (legend.getOrientation() == Legend.LegendOrientation.HORIZONTAL) {
                x += formSize + dp(12f) + paint.measureText(label);
            } else {
                y += textSize + dp(4f);
            }
        }
    }
}
