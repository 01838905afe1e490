/*
 * Shows a multi-day forecast for one place as rows of a ListView built by WeatherDetailsAdapter.
 * The day list, time offset, timezone and address name all come from the fragment arguments. A
 * header above the list holds a horizontal RecyclerView strip of days and, under it, a LineChart
 * of daily lows and highs. onCreateView applies the activity background and then runs initViews,
 * which reads the arguments and copies the days into the list the adapters share; when there is at
 * least one day, it also builds the strip and the chart. refreshList and reloadList rebuild the
 * row adapter so current unit and time-format settings take effect.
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

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.valmelin.live.weather.forecast.widget.MainActivity;
import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.adapters.DailyForecastAdapter;
import com.valmelin.live.weather.forecast.widget.adapters.WeatherDetailsAdapter;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.util.AdHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.models.weather.DataDay;
import com.valmelin.live.weather.forecast.widget.weather.AdConfig;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DayListFragment extends BaseForecastFragment {

    /**
     * Backing list handed to every WeatherDetailsAdapter built here. refreshDays refills it in
     * place, so adapters keep pointing at the same object.
     */
    private ArrayList<DataDay> days = new ArrayList<>();
    /**
     * The full day list as read from the KEY_DAY argument; initViews replaces it, and nothing else
     * in this class changes it.
     */
    private ArrayList<DataDay> allDays = new ArrayList<>();
    private WeatherDetailsAdapter adapter;
    private View rootView;
    private ListView dayList;
    private TextView addressText;
    private LinearLayout bannerBottom;

    /**
     * Offset and timezone from the arguments, passed unchanged to the row adapter; the timezone
     * also goes to the strip adapter.
     */
    private int timeOffset = 0;
    private String timezone;
    private String addressName;
    private RelativeLayout mainView;

    /**
     * Adapter of the horizontal day strip in the list header, replaced each time setupDailyStrip
     * runs.
     */
    private DailyForecastAdapter dailyAdapter;

    private PreferenceHelper preferences = new PreferenceHelper();
    private Toolbar toolbar;

    /**
     * Clears days and copies allDays into it, keeping the same list instance; allDays must be
     * non-null here, because addAll throws on null.
     */
    private void refreshDays() {
        days.clear();
        days.addAll(allDays);
    }

    /**
     * Looks up views through rootView, so onCreateView must have inflated the layout first. The
     * host must be an AppCompatActivity, since the toolbar becomes its support action bar with the
     * Up button shown.
     */
    private void initViews() {
        toolbar = rootView.findViewById(R.id.toolbar_daily);
        addressText = rootView.findViewById(R.id.tv_address_name);
        dayList = rootView.findViewById(R.id.lvDay);
        bannerBottom = rootView.findViewById(R.id.ll_banner_bottom);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The banner goes into bannerBottom, so that view has to be looked up before this call.
        loadBanner();

        // Requires arguments with KEY_DAY holding an ArrayList of DataDay: a missing bundle fails
        // at getSerializable, and a missing list fails in refreshDays. A missing KEY_OFFSET gives
        // 0.
        Bundle bundle = getArguments();
        allDays = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        timeOffset = bundle.getInt("KEY_OFFSET");
        timezone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);

        refreshDays();

        // Temperature unit, distance unit and 12-hour format are read once from the base class and
        // fixed into this adapter; refreshList and reloadList build a new one to pick up changes.
        adapter = new WeatherDetailsAdapter(getActivity(), days, timezone, timeOffset, isFahrenheit(), isKmDistance(), isTimeFormat12h());

        // The header is inflated with a null parent and added before setAdapter below, the order
        // that older ListView versions require for header views.
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
        dayList.addHeaderView(layout);

        final RecyclerView hourlyRecyclerView = layout.findViewById(R.id.rvHour);
        LineChart lineChart = layout.findViewById(R.id.chart_hour);
        LinearLayout hourlyWrapper = layout.findViewById(R.id.chart_hour_wrapper);
        // The chart needs at least one day: findMax and findMin read index 0.
        if (!days.isEmpty()) {
            bindCharts(getActivity(), lineChart, hourlyWrapper, hourlyRecyclerView,
                    days, isFahrenheit());
        }

        // With no days, the list and its header are hidden and the activity is told to use its
        // search background; otherwise the list is shown.
        dayList.setAdapter(adapter);
        if (days.size() == 0) {
            dayList.setVisibility(View.GONE);
            mainActivity.setSearchBackground(true);
        } else {
            dayList.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the row adapter over the same days list so current settings apply; this method
     * itself does not rebuild the header strip or chart.
     */
    @Override
    public void refreshList() {
        super.refreshList();
        adapter = new WeatherDetailsAdapter(getActivity(), days, timezone, timeOffset, isFahrenheit(), isKmDistance(), isTimeFormat12h());
        dayList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same rebuild as refreshList, run after the base class reload.
     */
    @Override
    public void reloadList() {
        super.reloadList();
        adapter = new WeatherDetailsAdapter(getActivity(), days, timezone, timeOffset, isFahrenheit(), isKmDistance(), isTimeFormat12h());
        dayList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the main banner ad in the bottom container; bannerBottom is only set once initViews
     * has found it.
     */
    public void loadBanner() {
        AdHelper.showBanner(bannerBottom, AdConfig.bannerMainAd);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is assigned before initViews runs, since every lookup there goes through it.
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        mainView = rootView.findViewById(R.id.main_view);

        // The activity background is copied only when the auto-change preference is on (default
        // true) and the host reports a non-zero resource; the cast assumes the host is
        // MainActivity.
        if (getActivity() != null && preferences.getBooleanSPR("key_auto_change_bg", getActivity(), true)) {
            if (((MainActivity) getActivity()).getBackgroundRes() != 0) {
                mainView.setBackgroundResource(((MainActivity) getActivity()).getBackgroundRes());
            }
        }
        // Counts each creation of this view in the shared ad counter.
        AdConfig.screenOpenCount++;
        initViews();
        return rootView;
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Builds the day strip and then the temperature chart from the same days; callers must pass a
     * non-empty list.
     */
    private void bindCharts(Activity activity, LineChart lineChart, LinearLayout hourlyWrapper,
                            RecyclerView hourlyRecyclerView, ArrayList<DataDay> currentDays,
                            boolean isFahrenheit) {
        setupDailyStrip(activity, hourlyRecyclerView, currentDays);
        fillChartValues(activity, lineChart, hourlyWrapper, hourlyRecyclerView, currentDays,
                isFahrenheit);
    }

    /**
     * Fills max and min arrays of the same length as the day list, index i for day i, then styles
     * the chart, loads the data and makes the chart visible.
     */
    private void fillChartValues(final Activity activity, LineChart lineChart, LinearLayout hourlyWrapper, RecyclerView recyclerView, ArrayList<DataDay> currentDays, boolean isFahrenheit) {
        float[] max = new float[currentDays.size()];
        float[] min = new float[currentDays.size()];

        if (isFahrenheit) {
            for (int i = 0; i < currentDays.size(); i++) {
                // The day values are already in Fahrenheit and are only rounded here. Otherwise
                // they go through fahrenheitToCelsius first. Values are rounded to whole degrees,
                // so the label maps hold integers.
                max[i] = Math.round(currentDays.get(i).getTemperatureMax());
                min[i] = Math.round(currentDays.get(i).getTemperatureMin());
            }
        } else {
            for (int i = 0; i < currentDays.size(); i++) {
                max[i] = Math.round(WeatherUtils.fahrenheitToCelsius(currentDays.get(i).getTemperatureMax()));
                min[i] = Math.round(WeatherUtils.fahrenheitToCelsius(currentDays.get(i).getTemperatureMin()));
            }
        }

        styleChart(activity, lineChart, hourlyWrapper, recyclerView, max, min);
        lineChart.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the days in a horizontal RecyclerView, one item per DataDay, in the same order the
     * chart uses for its x values.
     */
    private void setupDailyStrip(Activity activity, RecyclerView recyclerView, ArrayList<DataDay> currentDays) {
        dailyAdapter = new DailyForecastAdapter(activity, currentDays, timezone, null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(dailyAdapter);
        dailyAdapter.notifyDataSetChanged();
    }

    /**
     * Configures the chart's look, vertical range and size, then loads the data. The legend, both
     * axes and the description are turned off, so only the lines and value labels show.
     */
    private void styleChart(Activity activity, LineChart lineChart, LinearLayout hourlyWrapper, RecyclerView recyclerView, float[] max, float[] min) {
        lineChart.getDescription().setEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.setDragDecelerationFrictionCoef(0.9f);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setHighlightPerDragEnabled(true);
        lineChart.setPinchZoom(true);

        Legend legend = lineChart.getLegend();
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setTextSize(11f);
        legend.setTextColor(Color.WHITE);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setEnabled(false);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setEnabled(false);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // Both series are shifted down by the highest low, and the left axis spans the shifted
        // range plus one degree on each side. Example: lows 10, 12, 8 and highs 20, 22, 18 give a
        // shift of 12, shifted lows -2, 0, -4 and shifted highs 8, 10, 6, so the axis runs from -5
        // to 11.
        leftAxis.setAxisMaximum(findMax(subtractOffset(max, findMax(min))) + 1);
        leftAxis.setAxisMinimum(findMin(subtractOffset(min, findMax(min))) - 1);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setEnabled(false);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        rightAxis.setAxisMaximum(50f);
        rightAxis.setAxisMinimum(-10f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setEnabled(false);

        // item_daily is inflated only to measure one strip item's natural width. The wrapper gets
        // half that width as left and right padding, and the chart's minimum width is the strip's
        // width minus one item. Example: 100 px items and a 700 px strip give 50 px padding per
        // side and a 600 px minimum chart width.
        View layout = inflateLayout(activity, R.layout.item_daily);
        hourlyWrapper.setPadding(measureWidth(layout) / 2, 0, measureWidth(layout) / 2, 0);

        lineChart.setMinimumWidth(measureWidth(recyclerView) - measureWidth(layout));
        // If the dimension cannot be read, the error is printed and the chart keeps its previous
        // minimum height.
        try {
            lineChart.setMinimumHeight((int) activity.getResources().getDimension(R.dimen._80sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }

        lineChart.setDrawBorders(false);

        // These calls override the earlier touch settings: in the end there is no pinch or
        // double-tap zoom and neither axis scales, while dragging stays enabled.
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setScaleEnabled(true);
        lineChart.setScaleYEnabled(false);
        lineChart.setScaleXEnabled(false);
        lineChart.invalidate();

        // Data is loaded last, after the axis range above has been fixed.
        buildChart(activity, lineChart, max, min);
    }

    /**
     * Builds a lows line and a highs line from the shifted values, with x equal to the day index.
     * It also keeps maps from each shifted value back to its rounded degree so labels show real
     * temperatures; with a shift of 12, shifted low -2 maps back to 10.
     */
    private void updateChartData(final Activity activity, final LineChart lineChart, float[] max, float[] min) {
        List<Entry> minLineValues = new ArrayList<>();

        //Update min values
        float[] minValues = subtractOffset(min, findMax(min));
        float[] maxValues = subtractOffset(max, findMax(min));
        // Keys are the shifted floats. Days with equal values share one key, and they also map to
        // the same rounded degree because every value gets the same shift.
        final HashMap<Float, Float> minLabels = new HashMap<>();
        final HashMap<Float, Float> maxLabels = new HashMap<>();

        for (int i = 0; i < minValues.length; i++) {
            minLabels.put(minValues[i], min[i]);
            minLineValues.add(new Entry(i, minValues[i]));
        }

        //Update max values
        ArrayList<Entry> maxLineValues = new ArrayList<>();
        for (int i = 0; i < maxValues.length; i++) {
            maxLabels.put(maxValues[i], max[i]);
            maxLineValues.add(new Entry(i, maxValues[i]));
        }

        // With existing data, set 0 gets the lows and set 1 the highs, matching the order built in
        // the else branch; otherwise both sets are created with colors, circles and label
        // formatters.
        if (lineChart.getData() != null &&
                lineChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) lineChart.getData().getDataSetByIndex(1);
            set1.setValues(minLineValues);
            set2.setValues(maxLineValues);
            lineChart.getData().notifyDataChanged();
            lineChart.notifyDataSetChanged();
        } else {
            LineDataSet set1 = new LineDataSet(minLineValues, "DataSet 1");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(ColorTemplate.getHoloBlue());
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);
            set1.setFillColor(ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(true);
            set1.setDrawValues(true);

            // Looks the plotted value up in minLabels and appends a degree sign; if the lookup
            // fails, the exception is printed and the label is empty.
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        float val = minLabels.get(value);
                        return String.valueOf((int) val) + "\u00B0";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "";
                }
            });
            set1.setHighlightEnabled(true);
            set1.setHighlightEnabled(set1.isHighlightEnabled());

            LineDataSet set2;

            set2 = new LineDataSet(maxLineValues, "DataSet 2");
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            set2.setColor(Color.YELLOW);
            set2.setCircleColor(Color.WHITE);
            set2.setLineWidth(.5f);
            set2.setCircleRadius(3f);
            set2.setFillAlpha(65);
            set2.setFillColor(ColorTemplate.getHoloBlue());
            set2.setDrawCircleHole(false);
            set2.setHighLightColor(Color.rgb(244, 117, 117));
            // Same label lookup as for the lows, against maxLabels.
            set2.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        int first = maxLabels.get(value).intValue();
                        return String.valueOf(first) + "\u00B0";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "";
                }
            });

            // create a data object with the datasets
            LineData data = new LineData(set1, set2);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize((float) UtilsLib.convertDPtoPixel(activity, 6));

            // set data
            lineChart.setData(data);
        }
    }

    /**
     * Returns the largest element by a full scan; the array must be non-empty. For [10, 12, 8] it
     * returns 12.
     */
    private float findMax(float[] array) {
        float max = array[0];
        for (int i = 0; i < array.length; i++) {
            if (array[i] >= max) max = array[i];
        }
        return max;
    }

    /**
     * Returns the smallest element by the same scan, also requiring a non-empty array.
     */
    private float findMin(float[] array) {
        float min = array[0];
        for (int i = 0; i < array.length; i++) {
            if (array[i] <= min) min = array[i];
        }
        return min;
    }

    /**
     * Returns a new array with max subtracted from each element, leaving the input untouched; an
     * empty array gives an empty result.
     */
    private float[] subtractOffset(float[] array, float max) {
        float[] shifted = new float[array.length];
        for (int i = 0; i < array.length; i++) {
            shifted[i] = array[i] - max;
        }
        return shifted;
    }

    /**
     * updateChartData must run first, since the following lines read lineChart.getData(), which is
     * only set there. Afterwards highlighting is turned off for all data, and every set is drawn
     * as a filled cubic curve.
     */
    private void buildChart(Activity activity, LineChart lineChart, float[] max, float[] min) {

        updateChartData(activity, lineChart, max, min);
        lineChart.getData().setHighlightEnabled(false);

        //Set cubic bezier lines
        for (Object s : lineChart.getData().getDataSets())
            ((LineDataSet) s).setMode(LineDataSet.Mode.CUBIC_BEZIER);
        for (Object s : lineChart.getData().getDataSets())
            ((LineDataSet) s).setDrawFilled(true);
    }

    /**
     * Inflates without a parent, so the layout's root parameters are not applied; the view is used
     * only for measuring.
     */
    private View inflateLayout(Context context, int layoutRes) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutRes, null);
    }

    /**
     * Measures with no size limit in either direction and returns the natural width, which may
     * differ from the width the view gets on screen.
     */
    private int measureWidth(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

}
