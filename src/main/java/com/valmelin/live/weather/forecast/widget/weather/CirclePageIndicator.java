package com.valmelin.live.weather.forecast.widget.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valmelin.live.weather.forecast.widget.adapters.WeatherPagerAdapter;

/**
 * A row of dots under the weather pager, one per place, with the shown place filled. The ring
 * pages of a WeatherPagerAdapter count as the place they mirror. It listens to the pager and hands
 * each page event on to the listener given with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(0x66FFFFFF);
        radius = 3 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != pager) {
            if (viewPager != null) {
                viewPager.removeOnPageChangeListener(this);
            }
            viewPager = pager;
            viewPager.addOnPageChangeListener(this);
        }
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getDotCount() {
        PagerAdapter adapter = (viewPager != null) ? viewPager.getAdapter() : null;
        if (adapter == null) {
            return 0;
        }
        if (adapter instanceof WeatherPagerAdapter) {
            return ((WeatherPagerAdapter) adapter).getAddressCount();
        }
        return adapter.getCount();
    }

    private int getDotIndex(int page) {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof WeatherPagerAdapter) {
            return ((WeatherPagerAdapter) adapter).getAddressIndex(page);
        }
        return page;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getDotCount();
        if (count <= 1) {
            return;
        }
        float spacing = radius * 3;
        float totalWidth = (count - 1) * spacing;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int selected = getDotIndex(currentPage);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, centerY, radius, (i == selected) ? fillPaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
