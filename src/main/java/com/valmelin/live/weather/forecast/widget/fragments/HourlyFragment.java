/*
 * Shows an hourly forecast screen: the fragment reads hours, a timezone, an offset and a place
 * name from its arguments, fills a ListView of hourly rows, and puts a header above it with a
 * horizontal strip of up to the first 25 hours and a filled line chart of their temperatures. The
 * chart path runs setupChart, then prepareChart to round temperatures into the chosen unit, then
 * styleChart to size and configure the chart, then fillChartData and applyChartData to build two
 * data sets. Temperatures are shifted so the coldest hour plots at zero, and lookup maps turn
 * plotted values back into degree labels. The unit and time-format callbacks rebuild only the list
 * adapter.
 */
package com.valmelin.live.weather.forecast.widget.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;

import com.github.mikephil.charting.charts.LineChart;
import com.valmelin.live.weather.forecast.widget.MainActivity;
import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.adapters.HourlyTemperatureAdapter;
import com.valmelin.live.weather.forecast.widget.adapters.HourlyWeatherAdapter;
import com.valmelin.live.weather.forecast.widget.util.AdHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.models.weather.DataHour;
import com.valmelin.live.weather.forecast.widget.weather.AdConfig;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HourlyFragment extends BaseForecastFragment {
    /**
     * The fragment's own copy of the hours from the arguments, shared by the list adapter and the
     * chart header; it stays empty when no hours were passed.
     */
    private ArrayList<DataHour> hourlyForeList = new ArrayList<>();
    private HourlyWeatherAdapter hourlyWeatherAdapter;
    private String foreTimezone;
    /**
     * Replaced in initViews by the KEY_OFFSET argument; getInt yields 0 when that key is absent.
     */
    private int foreOffset = 0;
    private ListView lv;
    private TextView address_name, tv_hourly_time;
    private Toolbar toolbarBase;
    private LinearLayout ll_banner_bottom;
    private String addressName;
    private RelativeLayout relHourly;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private View parentView;

    /**
     * Raw list cast from the KEY_HOURLY argument; it may be null, which copyHourlyItems tolerates.
     */
    private ArrayList<DataHour> mArrayListDataHour = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        relHourly = parentView.findViewById(R.id.relHourly);
        // The background is applied only when the preference is on (default true) and the host
        // reports a non-zero resource; the cast assumes the host activity is MainActivity.
        if (getActivity()!=null && preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true)){
            if (((MainActivity)(getActivity())).getBackgroundRes() != 0){
                relHourly.setBackgroundResource(((MainActivity)(getActivity())).getBackgroundRes());
            }
        }
        // Incremented every time the view is created, including recreations of this same fragment.
        AdConfig.adCounter++;
        // Must follow the inflate above, because initViews looks up every view inside parentView.
        initViews();
        return parentView;
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // The adapter receives the unit and time flags at construction, so a fresh one is built
        // and set. Only the list rows change; the chart header keeps the units it was built with
        // in initViews. lv must already exist, so this works only after onCreateView.
        hourlyWeatherAdapter = new HourlyWeatherAdapter(getActivity(), hourlyForeList, foreTimezone, foreOffset, isFahrenheit(), isKmDistance(), isTimeFormat12h());
        lv.setAdapter(hourlyWeatherAdapter);
        hourlyWeatherAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        // Rebuilds the list adapter the same way as the temperature handler, now with the new
        // distance flag.
        hourlyWeatherAdapter = new HourlyWeatherAdapter(getActivity(), hourlyForeList, foreTimezone, foreOffset, isFahrenheit(), isKmDistance(), isTimeFormat12h());
        lv.setAdapter(hourlyWeatherAdapter);
        hourlyWeatherAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Rebuilds the list adapter so rows are formatted with the new 12h or 24h setting.
        hourlyWeatherAdapter = new HourlyWeatherAdapter(getActivity(), hourlyForeList, foreTimezone, foreOffset, isFahrenheit(), isKmDistance(), isTimeFormat12h());
        lv.setAdapter(hourlyWeatherAdapter);
        hourlyWeatherAdapter.notifyDataSetChanged();
    }

    private void initViews() {
        toolbarBase = parentView.findViewById(R.id.toolbar_hourly);
        address_name = parentView.findViewById(R.id.tv_address_name);
        tv_hourly_time = parentView.findViewById(R.id.tv_hourly_time);
        lv = parentView.findViewById(R.id.lvHour);
        ll_banner_bottom = parentView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbarBase);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Runs after ll_banner_bottom is found, since that layout is handed to AdHelper. The
        // toolbar lines above assume the context is an AppCompatActivity.
        loadBanner();
        // The fragment must be created with arguments; getString returns null for absent keys.
        Bundle bundle = getArguments();
        mArrayListDataHour = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        // Copies before the adapter is built below, so the adapter sees the hours from the start.
        copyHourlyItems();
        foreTimezone = bundle.getString("KEY_TIMEZONE");
        foreOffset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");

        address_name.setText(addressName);
        tv_hourly_time.setText(getContext().getString(R.string.title_hourly_weather));
        hourlyWeatherAdapter = new HourlyWeatherAdapter(getActivity(), hourlyForeList, foreTimezone, foreOffset, isFahrenheit(), isKmDistance(), isTimeFormat12h());
        // Inflated with no parent, so the header is attached only through addHeaderView.
        View hourlyChartLayout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
        // The header is added before setAdapter, which older Android releases require for ListView
        // headers.
        lv.addHeaderView(hourlyChartLayout);
        RecyclerView rvHourlyChart = hourlyChartLayout.findViewById(R.id.rvHour);
        LineChart chartHour = hourlyChartLayout.findViewById(R.id.chart_hour);
        LinearLayout hourWrapper = hourlyChartLayout.findViewById(R.id.chart_hour_wrapper);
        ArrayList<DataHour> hourlyWeatherItems = new ArrayList<>();
        // Caps the chart at 25 hours: 48 forecast hours give 25 chart points, 10 hours give 10.
        for (int i = 0; i < 25 && i < hourlyForeList.size(); i++) {
            hourlyWeatherItems.add(hourlyForeList.get(i));
        }
        // Needed because minOf and maxOf read index 0 and would throw on an empty array.
        if (!hourlyWeatherItems.isEmpty()) {
            setupChart(getActivity(), chartHour, hourWrapper, rvHourlyChart, hourlyWeatherItems, foreOffset, isFahrenheit(), isTimeFormat12h());
        }
        lv.setAdapter(hourlyWeatherAdapter);
        hourlyWeatherAdapter.notifyDataSetChanged();
        // With no hours the list is hidden and the host activity is asked to switch its
        // background.
        if (hourlyForeList.size() == 0) {
            lv.setVisibility(View.GONE);
            mainActivity.setSearchBackground(true);
        } else lv.setVisibility(View.VISIBLE);
    }

    private void copyHourlyItems() {
        // A null source returns before the clear, leaving the list as it was.
        if (mArrayListDataHour == null) return;
        hourlyForeList.clear();
        for (DataHour dataHour : mArrayListDataHour) {
            hourlyForeList.add(dataHour);
        }
    }

    public void loadBanner() {
        AdHelper.showBanner(ll_banner_bottom, AdConfig.bannerMainAd);
    }


    /**
     * The strip adapter is built before the chart is sized, because styleChart measures the
     * strip's width.
     */
    private void setupChart(Activity activity, LineChart chart, LinearLayout hourWrapper, RecyclerView rvHourlyChart, ArrayList<DataHour> hourlyWeatherItems, int offset, boolean isFahrenheit, boolean isTimeFormat12h) {
        setupHourlyList(activity, rvHourlyChart, hourlyWeatherItems, offset, isFahrenheit, isTimeFormat12h);
        prepareChart(activity, chart, rvHourlyChart, hourWrapper, hourlyWeatherItems, isFahrenheit);
    }

    /**
     * Requires a non-empty array; it scans every element and returns the smallest.
     */
    private float minOf(float[] temperatures) {
        float min = temperatures[0];
        for (int i = 0; i < temperatures.length; i++) {
            if (temperatures[i] <= min) min = temperatures[i];
        }
        return min;
    }

    /**
     * Adapter for the horizontal hour strip in the chart header.
     */
    private HourlyTemperatureAdapter mHourlyForeChartAdapter;

    private void setupHourlyList(Context context, RecyclerView rvHourlyChart, ArrayList<DataHour> hourlyForecastItems, int forecastOffset, boolean isFahrenheit, boolean isTimeFormat12h) {
        // Uses the same capped list as the chart, so each strip item pairs with one chart point by
        // index.
        mHourlyForeChartAdapter = new HourlyTemperatureAdapter(context, hourlyForecastItems, forecastOffset, isFahrenheit, isTimeFormat12h, null, null, true);
        rvHourlyChart.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        rvHourlyChart.setItemAnimator(animator);
        rvHourlyChart.setAdapter(mHourlyForeChartAdapter);
        mHourlyForeChartAdapter.notifyDataSetChanged();
    }


    /**
     * Builds two lines on a shifted scale: a flat line at the coldest temperature and the hourly
     * temperatures. Both are shifted by maxOf(minTemps), which is the coldest hour because every
     * minTemps entry holds it. Example: temps 18, 21, 25 give minTemps 18, 18, 18, tempDiffs 0, 0,
     * 0 and tempDiffs2 0, 3, 7.
     */
    private void applyChartData(Context context, LineChart chart, float[] temperatures, float[] minTemps) {
        ArrayList<Entry> values1 = new ArrayList<>();
        float[] tempDiffs = offsetValues(minTemps, maxOf(minTemps));
        float[] tempDiffs2 = offsetValues(temperatures, maxOf(minTemps));
        // plotted (shifted) values mapped back to the real temperatures for the labels
        Map<Float, Float> lowOffsets = new HashMap<>();
        // Equal shifted values share one key; since every value is shifted by the same amount,
        // equal keys always mean equal temperatures, so overwrites lose nothing. lowOffsets ends
        // with the single key 0.
        Map<Float, Float> highOffsets = new HashMap<>();
        for (int i = 0; i < tempDiffs.length; i++) {
            lowOffsets.put(tempDiffs[i], minTemps[i]);
            values1.add(new Entry(i, tempDiffs[i]));
        }

        ArrayList<Entry> values2 = new ArrayList<>();
        for (int i = 0; i < tempDiffs2.length; i++) {
            highOffsets.put(tempDiffs2[i], temperatures[i]);
            values2.add(new Entry(i, tempDiffs2[i]));
        }

        // When the chart already has data, the values are swapped into the existing sets, which
        // assumes sets exist at indexes 0 and 1.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) chart.getData().getDataSetByIndex(1);

            set1.setValues(values1);
            set2.setValues(values2);

            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // The flat minimum line; its circles, values and highlight are all turned off.
            LineDataSet set1 = new LineDataSet(values1, "DataSet 1");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(ColorTemplate.getHoloBlue());
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);
            set1.setFillColor(ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setHighlightEnabled(false);
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        // Looks up the plotted value; a missing key unboxes null, throws, and is
                        // caught so the label is empty.
                        int temp = lowOffsets.get(value).intValue();
                        return temp + "°";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return "";
                    }
                }
            });

            // The hourly temperature line; value drawing is not turned off here, so the formatter
            // below writes its labels.
            LineDataSet set2 = new LineDataSet(values2, "DataSet 2");
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            set2.setColor(Color.YELLOW);
            set2.setCircleColor(Color.WHITE);
            set2.setLineWidth(.5f);
            set2.setCircleRadius(3f);
            set2.setFillAlpha(65);
            set2.setFillColor(ColorTemplate.getHoloBlue());
            set2.setDrawCircleHole(false);
            set2.setHighLightColor(Color.rgb(244, 117, 117));
            set2.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

                    try {
                        // Maps a shifted value such as 7 back to its real temperature, 25 in the
                        // example above, and appends a degree sign.
                        int temp = highOffsets.get(value).intValue();
                        return temp + "°";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return "";
                    }
                }
            });

            LineData data = new LineData(set1, set2);
            data.setValueTextColor(Color.WHITE);
            // A 6dp text size converted to pixels for the current screen.
            data.setValueTextSize((float) UtilsLib.convertDPtoPixel(context, 6));
            chart.setData(data);
        }
    }

    private void prepareChart(Activity activity, LineChart chart, RecyclerView rvHourlyChart, LinearLayout hourWrapper, ArrayList<DataHour> hourlyForecastItems, boolean isFahrenheit) {
        // Both arrays have one slot per chart hour, in the same order as the strip.
        float[] actualTemps = new float[hourlyForecastItems.size()];
        float[] minTemps = new float[hourlyForecastItems.size()];

        // DataHour temperatures are used as Fahrenheit and converted otherwise; rounding makes
        // labels and map keys whole numbers, e.g. 71.6°F becomes 22°C.
        if (isFahrenheit) {
            for (int i = 0; i < hourlyForecastItems.size(); i++)
                actualTemps[i] = Math.round(hourlyForecastItems.get(i).getTemperature());
            // Every slot gets the same value, the minimum over all hours, which draws the flat
            // lower line.
            for (int i = 0; i < actualTemps.length; i++)
                minTemps[i] = minOf(actualTemps);
        } else {
            for (int i = 0; i < hourlyForecastItems.size(); i++)
                actualTemps[i] = Math.round(WeatherUtils.fahrenheitToCelsius(hourlyForecastItems.get(i).getTemperature()));
            // Same as the Fahrenheit branch, using the converted Celsius values.
            for (int i = 0; i < actualTemps.length; i++)
                minTemps[i] = minOf(actualTemps);
        }

        styleChart(activity, chart, rvHourlyChart, hourWrapper, actualTemps, minTemps);

        chart.setVisibility(View.VISIBLE);
    }

    /**
     * Configures the chart's look and size to line up with the hour strip, then fills in the data.
     */
    private void styleChart(Activity activity, LineChart chart, RecyclerView rvHourlyChart, LinearLayout hourWrapper, float[] actualTemps, float[] minTemps) {
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);

        chart.setDragDecelerationFrictionCoef(0.9f);

        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        chart.setPinchZoom(true);

        // Configured but then disabled, so no legend is shown.
        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        // The x axis is hidden; the hour strip beneath gives the time labels.
        xAxis.setEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // The left axis fits the shifted values with one unit of margin: in the example, max 7
        // gives 8 and min 0 gives -1.
        leftAxis.setAxisMaximum(maxOf(offsetValues(actualTemps, maxOf(minTemps))) + 1);
        leftAxis.setAxisMinimum(minOf(offsetValues(minTemps, maxOf(minTemps))) - 1);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setEnabled(false);

        // Hidden, and no data set is tied to it; its fixed range has no effect on the plotted
        // lines.
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        rightAxis.setAxisMaximum(50f);
        rightAxis.setAxisMinimum(-10f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setEnabled(false);

        // One hour item is inflated only to measure its natural width.
        View hourView = inflateView(activity, R.layout.item_hour_view);
        int offset = 0;
        try {
            // If the dimension cannot be read, the offset stays 0.
            offset = (int) (activity.getResources().getDimension(R.dimen._13sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Half an item of padding on each side centres the first and last points under their strip
        // items; e.g. item 120px and offset 26px give left 34px, right 60px.
        hourWrapper.setPadding((measureWidth(hourView) / 2) - offset, 0, measureWidth(hourView) / 2, 0);
        // With the strip at 1200px, 1200 - 120 + 52 gives a minimum chart width of 1132px.
        chart.setMinimumWidth(measureWidth(rvHourlyChart) - measureWidth(hourView) + (offset * 2));
        try {
            chart.setMinimumHeight((int) activity.getResources().getDimension(R.dimen._60sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These later calls take effect over the earlier ones: pinch zoom ends off and scaling is
        // off on both axes, while touch and drag stay on.
        chart.setDrawBorders(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        // enable touch gestures
        chart.setScaleEnabled(true);

        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.invalidate();
        // Data is filled only after the axes have their ranges.
        fillChartData(activity, chart, actualTemps, minTemps);
    }

    /**
     * Requires a non-empty array; returns the largest element.
     */
    private float maxOf(float[] temperatures) {
        float max = temperatures[0];
        for (int i = 0; i < temperatures.length; i++) {
            if (temperatures[i] >= max) max = temperatures[i];
        }
        return max;
    }

    /**
     * Subtracts one value from every element, so the new array keeps order and length.
     */
    private float[] offsetValues(float[] actualTemps, float maxTemp) {
        float[] offset = new float[actualTemps.length];
        for (int i = 0; i < actualTemps.length; i++) {
            offset[i] = actualTemps[i] - maxTemp;
        }
        return offset;
    }

    private void fillChartData(Context context, LineChart chart, float[] actualTemps, float[] minTemps) {
        applyChartData(context, chart, actualTemps, minTemps);
        // chart.getData() is non-null here because applyChartData has just set or updated it; both
        // sets become straight-segment lines with a fill.
        chart.getData().setHighlightEnabled(false);
        for (Object o : chart.getData().getDataSets()) {
            LineDataSet set = (LineDataSet) o;
            set.setMode(LineDataSet.Mode.LINEAR);
            set.setDrawFilled(true);
        }
    }

    /**
     * Inflates with no parent, so the root layout's parameters are not applied to the returned
     * view.
     */
    private View inflateView(Context activity, int layoutResId) {
        return ((LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(layoutResId, null);
    }

    /**
     * Measures without constraints and returns the natural width; this works before the view is
     * laid out.
     */
    private int measureWidth(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

}
