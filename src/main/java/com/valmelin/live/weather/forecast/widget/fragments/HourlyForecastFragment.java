/*
 * Shows an hourly forecast for one place and time: a list of hours, and a list header with a
 * horizontal strip of hour cells above a line chart of the temperatures. onCreate reads the
 * arguments that newInstance packed. onCreateView binds the views and then loads data, first from
 * the hourly cache and otherwise through WeatherRequest, whose reply arrives in onSuccess and is
 * shown and then cached. showWeather fills the hourlyData list shared by both adapters and calls
 * setupViews, which builds the strip and then the chart; the chart is sized from measured cell
 * widths so its points line up under the cells.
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
import com.valmelin.live.weather.forecast.widget.adapters.HourlyTemperatureAdapter;
import com.valmelin.live.weather.forecast.widget.adapters.HourlyWeatherAdapter;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.weather.DataHour;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.network.RequestType;
import com.valmelin.live.weather.forecast.widget.network.WeatherRequest;
import com.valmelin.live.weather.forecast.widget.util.AdHelper;
import com.valmelin.live.weather.forecast.widget.util.DateHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.weather.AdConfig;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HourlyForecastFragment extends BaseForecastFragment {

    /**
     * Adapter for the horizontal hour strip in the list header; it is rebuilt each time
     * setupHourlyList runs.
     */
    private HourlyTemperatureAdapter hourViewAdapter;
    /**
     * Created in onCreate only when the arguments hold an address name; loadHourlyData and
     * onSuccess use it.
     */
    private WeatherRequest weatherRequester;

    private View rootView;
    private ListView listView;
    private View progressBar;
    private TextView addressText;
    private TextView timeText;

    private Toolbar toolbar;
    private HourlyWeatherAdapter hourlyAdapter;
    /**
     * Shared by reference with both adapters, so setHourlyList refills it in place instead of
     * replacing it.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private LinearLayout bannerLayout;
    private RelativeLayout relativeLayout;

    private String addressName;
    private double latitude;
    private double longitude;
    private long time;
    /**
     * The place's UTC offset in milliseconds, parsed in showWeather; it stays 0 until a parse
     * succeeds.
     */
    private int offsetMillis = 0;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Makes sure the date label is written only on the first showWeather call.
     */
    private boolean timeInitialized = false;

    public HourlyForecastFragment () {

    }

    /**
     * Packs the place and time into the argument bundle that onCreate reads back. The time is in
     * seconds, since showWeather multiplies it by 1000.
     */
    public static HourlyForecastFragment newInstance(String addressName, String addressTimeZone, double latitude, double longitude, long time) {
        Bundle bundle = new Bundle();
        DebugLog.loge("address_name: "+addressName);
        bundle.putString("address_name", addressName);
        bundle.putString("timeZone", addressTimeZone);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putLong("time", time);
        HourlyForecastFragment hourlyForecastFragment = new HourlyForecastFragment();
        hourlyForecastFragment.setArguments(bundle);
        return hourlyForecastFragment;
    }

    /**
     * Scans the array for its smallest element. It reads index 0 first, so an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    private float minValue(float[] floatArray) {
        float mValue = floatArray[0];
        for (int i = 0; i < floatArray.length; i++) {
            if (floatArray[i] <= mValue) {
                mValue = floatArray[i];
            }
        }
        return mValue;
    }

    /**
     * Must run after rootView is inflated and before loadHourlyData, which uses progressBar and,
     * through showWeather, timeText and listView.
     */
    private void bindViews() {

        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);



        setupBanner();

        // The spinner is shown here and later hidden by loadHourlyData, onSuccess or onError.
        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        // The second label starts as the hourly title; showWeather replaces it once with the
        // formatted date.
        timeText.setText(getContext().getString(R.string.title_hourly_weather));


        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Hands the bottom banner container to AdHelper with the main banner ad setting.
     */
    public void setupBanner(){
        AdHelper.showBanner(bannerLayout, AdConfig.bannerMainAd);
    }


    /**
     * Cached data for this time is shown at once; otherwise a network request is made only when a
     * connection exists, and its result arrives in onSuccess.
     */
    public void loadHourlyData(){
        // The cache lookup is keyed by context and the requested time.
        WeatherEntity weatherDataBean = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), time);
        if (weatherDataBean != null) {
            progressBar.setVisibility(View.GONE);
            showWeather(weatherDataBean);
        }else {
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            }else{
                // The progress bar stays visible here; it is hidden when onSuccess or onError is
                // called.
                weatherRequester.requestHourlyWeather(latitude, longitude, time);
            }
        }
    }


    /**
     * Reads the arguments only when address_name is present. Without it the fields keep their
     * defaults, addressName stays null and onCreateView falls back to the superclass view.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argument = getArguments();
        if (argument != null && argument.containsKey("address_name")) {
            addressName = argument.getString("address_name");
            argument.getString("timeZone");
            latitude = argument.getDouble("latitude");
            longitude = argument.getDouble("longitude");
            time = argument.getLong("time");
            // The requester gets this fragment as its callback, so its results arrive in onSuccess
            // and onError.
            weatherRequester = new WeatherRequest(this);
            DebugLog.loge("address_name: "+addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null addressName means onCreate found no usable arguments, so nothing is bound or
        // loaded.
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            relativeLayout = (RelativeLayout) rootView.findViewById(R.id.relHourly);

            if(getActivity() != null ) {

                // The background from MainActivity is applied only when the auto-change setting is
                // on (it defaults to true) and a nonzero resource is set. The host activity is
                // cast to MainActivity.
                if(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true)) {
                    if(((MainActivity)getActivity()).getBackgroundRes() != 0) {
                        relativeLayout.setBackgroundResource(((MainActivity) getActivity()).getBackgroundRes());
                    }
                }
            }
            // bindViews comes before loadHourlyData because cached data is shown at once, through
            // views that bindViews looks up.
            bindViews();
            loadHourlyData();
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return this.rootView;
    }

    // Line Chart

    private void setupChartData(Context activity, LineChart lineChart, float[] temperatures, float[] minTemps) {
        ArrayList<Entry> values = new ArrayList();
        // Both series are shifted by the maximum of minTemps, so the top value of minTemps plots at
        // 0 and the rest go negative. Example: minTemps {20, 25, 22} becomes {-5, 0, -3}.
        float[] shiftedMins = subtractFromAll(minTemps, maxValue(minTemps));
        float[] shiftedTemps = subtractFromAll(temperatures, maxValue(minTemps));
        // These maps take each plotted value back to its unshifted temperature for the value
        // labels; for example, key -5 gives 20.
        final Map<Float, Float> minLabels = new HashMap<Float, Float>();
        final Map<Float, Float> tempLabels = new HashMap<Float, Float>();
        for (int i = 0; i < shiftedMins.length; i++) {
            minLabels.put(shiftedMins[i], minTemps[i]);
            float val = shiftedMins[i];
            values.add(new Entry(i, val));
        }
        ArrayList<Entry> values1 = new ArrayList();
        for (int i = 0; i < shiftedTemps.length; i++) {
            tempLabels.put(shiftedTemps[i], temperatures[i]);
            float val = shiftedTemps[i];
            values1.add(new Entry(i, val));
        }
        LineDataSet set1;
        LineDataSet set2;
        // The first call creates and styles both sets. Later calls only replace their entries and
        // tell the chart that the data changed.
        if (lineChart.getData() == null || lineChart.getData().getDataSetCount() <= 0) {
            set1 = new LineDataSet(values, "DataSet 1");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(ColorTemplate.getHoloBlue());
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(1.0f);
            set1.setCircleRadius(3.0f);
            set1.setFillAlpha(65);
            set1.setFillColor(ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            // The baseline set draws no circles or value labels, so only set2 shows its
            // temperatures.
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setHighlightEnabled(false);
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        // A value missing from the map makes get return null, and unboxing it
                        // throws; the catch turns that into an empty label.
                        return ((int)(float) minLabels.get(value))+"\u00B0";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            set2 = new LineDataSet(values1, "DataSet 2");
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            set2.setColor(Color.YELLOW);
            set2.setCircleColor(Color.WHITE);
            set2.setLineWidth(0.5f);
            set2.setCircleRadius(3.0f);
            set2.setFillAlpha(65);
            set2.setFillColor(ColorTemplate.getHoloBlue());
            set2.setDrawCircleHole(false);
            set2.setHighLightColor(Color.rgb(244, 117, 117));
            set2.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        return ((int)(float) tempLabels.get(value))+"\u00B0";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            LineData data = new LineData(set1, set2);
            data.setValueTextColor(Color.WHITE);
            // The value text size is 6dp converted to pixels.
            data.setValueTextSize((float) UtilsLib.convertDPtoPixel(activity, 6));
            lineChart.setData(data);
            return;
        }
        set1 = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
        set2 = (LineDataSet) lineChart.getData().getDataSetByIndex(1);
        set1.setValues(values);
        set2.setValues(values1);
        lineChart.getData().notifyDataChanged();
        lineChart.notifyDataSetChanged();
    }


    /**
     * A null list leaves the previous hours in place.
     */
    private void setHourlyList(List<DataHour> hourList) {
        if (hourList != null) {
            hourlyData.clear();
            hourlyData.addAll(hourList);
        }
    }

    public void showWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            try {
                // The offset is given in hours and may be fractional: "-5.5" becomes -5.5 × 3 600
                // 000 = -19 800 000 ms. An unparseable value leaves offsetMillis as it was.
                float parsedValue = Float.parseFloat(weatherEntity.getOffset());
                offsetMillis = (int) (parsedValue * 60 * 60 * 1000);

            } catch (NumberFormatException e) {
            }

            if (!timeInitialized) {
                // time is in seconds, so it is scaled to milliseconds before it is formatted with
                // the place's offset.
                timeText.setText(DateHelper.formatLongDateLocalized(time * 1000, offsetMillis, getContext()));
                timeInitialized = true;
            }

            weatherEntity.getHourly().getData();

            setHourlyList(weatherEntity.getHourly().getData());
            weatherEntity.getTimezone();

            // A fresh list adapter is created on every call, with the unit and time-format
            // settings read at that moment.
            hourlyAdapter = new HourlyWeatherAdapter(getActivity(), hourlyData, weatherEntity.getTimezone(), offsetMillis, isFahrenheit(), isKmDistance(), isTimeFormat12h());
            listView.setAdapter(hourlyAdapter);


            View header = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
            // The header holds the hour strip and the chart, and sits above the hourly rows in the
            // list.
            listView.addHeaderView(header);

            // hourly adapter
            RecyclerView rv = (RecyclerView) header.findViewById(R.id.rvHour);

            // setup line chart
            LineChart chartHour = (LineChart) header.findViewById(R.id.chart_hour);
            LinearLayout chartHourWrapper = (LinearLayout) header.findViewById(R.id.chart_hour_wrapper);

            ArrayList<DataHour> hourHourlyData = new ArrayList<>();
            // Reads at most the first 24 hours; a day with fewer hours (a DST change) has fewer.
            for (int i = 0; i < 24 && i < hourlyData.size(); i++) {
                hourHourlyData.add(hourlyData.get(i));
            }

            // The chart needs at least one hour (minValue and maxValue read index 0); with none
            // the list is hidden below.
            if (!hourlyData.isEmpty()) {
                // The strip and the chart get the same list and offset as the rows below.
                setupViews(getActivity(),chartHour,chartHourWrapper, rv, hourlyData, offsetMillis, isFahrenheit(), isTimeFormat12h());
            }
            hourlyAdapter.notifyDataSetChanged();

            // With no hours, the list is hidden and MainActivity is asked to switch to its search
            // background.
            if (hourlyData.size() == 0) {
                listView.setVisibility(View.GONE);
                mainActivity.setSearchBackground(true);
            }else{
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String responseString, String baseKey) {
        super.onSuccess(requestType, responseString, baseKey);
        // The spinner is hidden for any request type, before the type is checked.
        progressBar.setVisibility(View.GONE);
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // Clears the requester's pending flag before parsing, so it is cleared even when
            // parsing yields nothing.
            weatherRequester.setPending(false);
            WeatherEntity weatherDataBean = WeatherUtils.parseWeather(responseString);
            if(weatherDataBean != null){
                try {
                    // A parsed reply is shown and cached only when it has current conditions. It
                    // is saved under the baseKey passed with the reply, and any exception from
                    // showing or saving is logged and dropped.
                    if (weatherDataBean.getCurrently()!=null){
                        showWeather(weatherDataBean);
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), baseKey, weatherDataBean);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String errorText) {
        // An error only stops the spinner; nothing is shown in the list.
        super.onError(requestType, statusCode, errorText);
        progressBar.setVisibility(View.GONE);
    }

    private void setupViews(Activity activity,LineChart lineChart, LinearLayout wrapper, RecyclerView recyclerView, ArrayList<DataHour> hourlyData, int timezoneOffset, boolean isFahrenheit, boolean is12hFormat) {
        // The strip is set up before the chart, and the chart reads the strip's RecyclerView for
        // its width.
        setupHourlyList(activity, recyclerView,hourlyData, timezoneOffset, isFahrenheit, is12hFormat);
        setupChart(activity, lineChart, recyclerView, wrapper, hourlyData,isFahrenheit);
    }

    private void setupHourlyList(Context context, RecyclerView recyclerView, ArrayList<DataHour> hourlyData, int timezoneOffset, boolean isFahrenheit, boolean is12hFormat) {
        hourViewAdapter = new HourlyTemperatureAdapter(context, hourlyData, timezoneOffset, isFahrenheit, is12hFormat, null,null,true);
        // A horizontal layout, so the hour cells scroll sideways above the chart.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(hourViewAdapter);
        hourViewAdapter.notifyDataSetChanged();
    }

    private void setupChart(Activity activity, LineChart lineChart, RecyclerView recyclerView, LinearLayout wrapper, ArrayList<DataHour> hourlyData,boolean isFahrenheit) {
        // temperatures holds the rounded temperature for each hour, in the chosen unit; minTemps
        // fills every slot with the minimum of temperatures, giving a flat baseline series.
        float[] temperatures = new float[hourlyData.size()];
        float[] minTemps = new float[hourlyData.size()];

        // In Fahrenheit the raw temperatures are used; otherwise they are converted to Celsius, so
        // the source values are in Fahrenheit. Math.round on a float gives an int that is stored
        // back as a float: 18.4 and 24.6 become 18 and 25, and minTemps becomes {18, 18}.
        if (isFahrenheit) {
            for (int i = 0; i < hourlyData.size(); i++) {
                temperatures[i] = Math.round(hourlyData.get(i).getTemperature());
            }
            for (int j = 0; j < temperatures.length; j++) {
                // minValue is called once per slot over the same array, so every slot holds the
                // same minimum.
                minTemps[j] = minValue(temperatures);
            }
        } else {
            for (int i = 0; i < hourlyData.size(); i++) {
                temperatures[i] = Math.round(WeatherUtils.fahrenheitToCelsius(hourlyData.get(i).getTemperature()));
            }
            for (int j = 0; j < temperatures.length; j++) {
                minTemps[j] = minValue(temperatures);
            }
        }


        setLineChartStyle(activity, lineChart, recyclerView, wrapper,  temperatures, minTemps);
        // The chart becomes visible only after its styling and data are in place.
        lineChart.setVisibility(View.VISIBLE);
    }

    private void setLineChartStyle(Activity activity, LineChart lineChart, RecyclerView recyclerView, LinearLayout wrapper, float[] temperatures, float[] minTemps) {
        // The description, the legend and all axes are turned off, so the chart shows only the two
        // filled lines.
        lineChart.getDescription().setEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.setDragDecelerationFrictionCoef(0.9f);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setHighlightPerDragEnabled(true);
        lineChart.setPinchZoom(true);
        Legend l = lineChart.getLegend();
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextSize(11.0f);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setEnabled(false);
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setTextSize(11.0f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setEnabled(false);
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // The axis bounds use the same shift by max(minTemps), with a margin of 1 above and
        // below. Example: temperatures {18, 24} with baseline 18 shift to {-6, 0}, so the axis
        // runs from -7 to 1.
        leftAxis.setAxisMaximum(maxValue(subtractFromAll(temperatures, maxValue(minTemps))) + 1.0f);
        leftAxis.setAxisMinimum(minValue(subtractFromAll(minTemps, maxValue(minTemps))) - 1.0f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setEnabled(false);
        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setTextColor(0xFFFF0000);
        // The right axis bounds are set, but the axis is disabled and both data sets depend on the
        // left axis.
        rightAxis.setAxisMaximum(50.0f);
        rightAxis.setAxisMinimum(-10.0f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setEnabled(false);

        // A standalone hour cell is inflated and measured so the chart's first and last points sit
        // under the middle of the first and last cells.
        View vi = inflateView(activity, R.layout.item_hour_view);
        int marginChart = 0;
        // If the dimension lookup throws, the margin stays 0.
        try {
            marginChart = (int)activity.getResources().getDimension(R.dimen._13sdp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The left padding is half a cell minus the margin, and the right padding is half a cell.
        // Example: a 100 px cell and a 20 px margin give 30 px on the left and 50 px on the right.
        wrapper.setPadding(measureWidth(vi)/2-marginChart,0,measureWidth(vi)/2,0);
        // The minimum width is the strip's unconstrained measured width, less one cell, plus twice
        // the margin. A 1000 px strip with 100 px cells and a 20 px margin gives 940 px.
        lineChart.setMinimumWidth(measureWidth(recyclerView)-measureWidth(vi)+(marginChart * 2));
        // If the height dimension lookup throws, no minimum height is set.
        try {
            lineChart.setMinimumHeight((int)activity.getResources().getDimension(R.dimen._60sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        lineChart.setDrawBorders(false);
        // These later settings override the earlier touch setup. Pinch and double-tap zoom end up
        // off, and setScaleEnabled(true) is undone by turning off X and Y scaling separately.
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setScaleEnabled(true);
        lineChart.setScaleYEnabled(false);
        lineChart.setScaleXEnabled(false);
        lineChart.invalidate();
        // Data is filled last, after the axis bounds and the sizes are set.
        fillChartData(activity, lineChart, temperatures, minTemps);
    }

    /**
     * Uses the same scan as minValue but finds the largest element; it also throws on an empty
     * array.
     */
    private float maxValue(float[] floatArray) {
        float mValue = floatArray[0];
        for (int i = 0; i < floatArray.length; i++) {
            if (floatArray[i] >= mValue) {
                mValue = floatArray[i];
            }
        }
        return mValue;
    }

    /**
     * Returns a new array, so the input arrays stay unshifted for the label maps.
     */
    private float[] subtractFromAll(float[] array, float value) {
        float[] result = new float[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i] - value;
        }
        return result;
    }

    private void fillChartData(Context activity, LineChart lineChart, float[] temperatures, float[] minTemps) {
        setupChartData(activity, lineChart, temperatures, minTemps);

        // Once the sets exist, each is switched to straight segments with fill drawn below the
        // line, and highlighting is turned off for the whole data.
        Iterator it = lineChart.getData().getDataSets().iterator();
        lineChart.getData().setHighlightEnabled(false);
        while (it.hasNext()) {
            LineDataSet lineDataSet = (LineDataSet) it.next();
            lineDataSet.setMode(LineDataSet.Mode.LINEAR);
            lineDataSet.setDrawFilled(true);
        }
    }
    private View inflateView(Context context, int resourceId){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; here the view is used only for measuring and is never attached.
        return inflater.inflate(resourceId, null);
    }

    private int measureWidth(View view){
        // UNSPECIFIED for both dimensions lets the view report its natural size, without limits
        // from any parent.
        final int spec = View.MeasureSpec.UNSPECIFIED;
        view.measure(spec, spec);
        return view.getMeasuredWidth();
    }
}
