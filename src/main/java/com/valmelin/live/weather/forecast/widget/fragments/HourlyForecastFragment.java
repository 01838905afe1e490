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

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.d.a.a.d.j;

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

/**
 * Shows the hourly forecast for one location: a list of hours, with a header holding a horizontal
 * hour strip and a temperature line chart.
 */
public class HourlyForecastFragment extends BaseForecastFragment {

    private HourlyTemperatureAdapter hourViewAdapter;
    private WeatherRequest weatherRequester;

    private View rootView;
    private ListView listView;
    private View progressBar;
    private TextView addressText;
    private TextView timeText;

    private Toolbar toolbar;
    private HourlyWeatherAdapter hourlyAdapter;
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private LinearLayout bannerLayout;
    private RelativeLayout relativeLayout;

    private String addressName;
    private double latitude;
    private double longitude;
    private long time;
    private int offsetMillis = 0;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private boolean timeInitialized = false;

    public HourlyForecastFragment () {

    }

    /**
     * Arguments are read back in onCreate under the same keys; "address_name" must be present or
     * the fragment inflates no layout of its own.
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
     * Returns the smallest element; an empty array throws ArrayIndexOutOfBoundsException because
     * element 0 is read first.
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

    private void bindViews() {

        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);



        setupBanner();

        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        timeText.setText(getContext().getString(R.string.title_hourly_weather));


        ((androidx.appcompat.app.e_2) getContext()).a(toolbar);
        ((androidx.appcompat.app.e_2) getContext()).k().e(true);
        ((androidx.appcompat.app.e_2) getContext()).k().d(true);
    }

    public void setupBanner(){
        AdHelper.showBanner(bannerLayout, AdConfig.hourlyBanner);
    }


    /**
     * Cached data for this time is shown at once; otherwise a network request is made only when a
     * connection exists, and its result arrives in onSuccess2.
     */
    public void loadHourlyData(){
        WeatherEntity weatherDataBean = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), time);
        if (weatherDataBean != null) {
            progressBar.setVisibility(View.GONE);
            showWeather(weatherDataBean);
        }else {
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            }else{
                weatherRequester.requestHourlyWeather(latitude, longitude, time);
            }
        }
    }


    /**
     * Fields are set only when "address_name" is present; without it weatherRequester stays null
     * and onCreateView falls back to the superclass view.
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
            weatherRequester = new WeatherRequest(this);
            DebugLog.loge("address_name: "+addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null addressName means the arguments were missing, so none of the views used by
        // bindViews and loadHourlyData exist.
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            relativeLayout = (RelativeLayout) rootView.findViewById(R.id.relHourly);

            if(getActivity() != null ) {

                // The background from MainActivity is applied only when auto-change is on (default
                // true) and a resource id other than 0 is set.
                if(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true)) {
                    if(((MainActivity)getActivity()).getBackgroundRes() != 0) {
                        relativeLayout.setBackgroundResource(((MainActivity) getActivity()).getBackgroundRes());
                    }
                }
            }
            // bindViews must run before loadHourlyData, because loading may hide progressBar and
            // write to timeText.
            bindViews();
            loadHourlyData();
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return this.rootView;
    }

    // Line Chart

    private void setupChartData(Context activity, LineChart lineChart, float[] displayArr, float[] dataArr) {
        ArrayList<c.d.a.a.d.i> values = new ArrayList();
        // Both series are shifted by the maximum of dataArr, so the top value of dataArr plots at
        // 0 and the rest go negative. Example: dataArr {20, 25, 22} becomes {-5, 0, -3}.
        float[] arrayRed = subtractFromAll(dataArr, maxValue(dataArr));
        float[] arrayBlue = subtractFromAll(displayArr, maxValue(dataArr));
        // Maps each shifted value back to its real temperature for the value labels; hours with
        // equal temperatures share one key, which is harmless since they map to the same value.
        final Map<Float, Float> labels1 = new HashMap<Float, Float>();
        final Map<Float, Float> labels2 = new HashMap<Float, Float>();
        for (int i = 0; i < arrayRed.length; i++) {
            labels1.put(arrayRed[i], dataArr[i]);
            float val = arrayRed[i];
            values.add(new c.d.a.a.d.i(i, val));
        }
        ArrayList<c.d.a.a.d.i> values1 = new ArrayList();
        for (int i = 0; i < arrayBlue.length; i++) {
            labels2.put(arrayBlue[i], displayArr[i]);
            float val = arrayBlue[i];
            values1.add(new c.d.a.a.d.i(i, val));
        }
        c.d.a.a.d.k set1;
        c.d.a.a.d.k set2;
        // Builds the datasets on first use; later calls only swap in new entries and notify the
        // chart.
        if (lineChart.getData() == null || ((j) lineChart.getData()).b() <= 0) {
            set1 = new c.d.a.a.d.k(values, "DataSet 1");
            set1.a(c.d.a.a.c.i.a_2.LEFT);
            set1.f(c.d.a.a.j.a_2.a());
            set1.j(Color.WHITE);
            set1.d(1.0f);
            set1.e(3.0f);
            set1.h(65);
            set1.i(c.d.a.a.j.a_2.a());
            set1.g(Color.rgb(244, 117, 117));
            set1.e(false);
            set1.f(false);
            set1.b(false);
            set1.c(false);
            set1.a(new c.d.a.a.e.f_2() {
                @Override
                public String a(float value, c.d.a.a.d.i entry, int dataSetIndex, c.d.a.a.j.j viewPortHandler) {
                    try {
                        // The label is looked up by the plotted value; a missing key unboxes null
                        // and throws, which is caught so the label shows as empty.
                        return ((int)(float) labels1.get(value))+"\u00B0";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            set2 = new c.d.a.a.d.k(values1, "DataSet 2");
            set2.a(c.d.a.a.c.i.a_2.LEFT);
            set2.f(Color.YELLOW);
            set2.j(Color.WHITE);
            set2.d(0.5f);
            set2.e(3.0f);
            set2.h(65);
            set2.i(c.d.a.a.j.a_2.a());
            set2.e(false);
            set2.g(Color.rgb(244, 117, 117));
            set2.a(new c.d.a.a.e.f_2() {
                @Override
                public String a(float value, c.d.a.a.d.i entry, int dataSetIndex, c.d.a.a.j.j viewPortHandler) {
                    try {
                        return ((int)(float) labels2.get(value))+"\u00B0";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            c.d.a.a.d.g<c.d.a.a.g.b.e_2> data = new j(set1, set2);
            data.b(Color.WHITE);
            data.a((float) UtilsLib.convertDPtoPixel(activity, 6));
            lineChart.setData(data);
            return;
        }
        set1 = (c.d.a.a.d.k) ((j) lineChart.getData()).a(0);
        set2 = (c.d.a.a.d.k) ((j) lineChart.getData()).a(1);
        set1.a(values);
        set2.a(values1);
        ((j) lineChart.getData()).i();
        lineChart.l();
    }


    private void setHourlyList(List<DataHour> hourList) {
        if (hourList != null) {
            hourlyData.clear();
            hourlyData.addAll(hourList);
        }
    }

    public void showWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            try {
                // The offset is in hours and may be fractional. Example: "5.5" gives 5.5 * 3600000
                // = 19800000 ms. If parsing fails, the previous offsetMillis is kept.
                float parsedValue = Float.parseFloat(weatherEntity.getOffset());
                offsetMillis = (int) (parsedValue * 60 * 60 * 1000);

            } catch (NumberFormatException e) {
            }

            // The date title is written only once, on the first weather shown.
            if (!timeInitialized) {
                timeText.setText(DateHelper.formatLongDateLocalized(time * 1000, offsetMillis, getContext()));
                timeInitialized = true;
            }

            weatherEntity.getHourly().getData();

            setHourlyList(weatherEntity.getHourly().getData());
            weatherEntity.getTimezone();

            hourlyAdapter = new HourlyWeatherAdapter(getActivity(), hourlyData, weatherEntity.getTimezone(), offsetMillis, isFahrenheit(), isKmDistance(), isTimeFormat12h());
            listView.setAdapter(hourlyAdapter);


            View header = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
            // A new header is added each time showWeather runs, so a second call adds a second
            // header.
            listView.addHeaderView(header);

            // hourly adapter
            RecyclerView rv = (RecyclerView) header.findViewById(R.id.rvHour);

            // setup line chart
            LineChart chartHour = (LineChart) header.findViewById(R.id.chart_hour);
            LinearLayout chartHourWrapper = (LinearLayout) header.findViewById(R.id.chart_hour_wrapper);

            ArrayList<DataHour> hourHourlyData = new ArrayList<>();
            // Reads indexes 0 to 23 and throws IndexOutOfBoundsException when fewer than 24 hours
            // are present.
            for (int i = 0; i < 24; i++) {
                hourHourlyData.add(hourlyData.get(i));
            }

            setupViews(getActivity(),chartHour,chartHourWrapper, rv, hourlyData, offsetMillis, isFahrenheit(), isTimeFormat12h());
            hourlyAdapter.notifyDataSetChanged();

            if (hourlyData.size() == 0) {
                listView.setVisibility(View.GONE);
                mainActivity.setBackgroundResource(R.drawable.bg_search_location);
            }else{
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess2(RequestType requestType, String baseKey, String responseString) {
        super.onSuccess2(requestType, baseKey, responseString);
        progressBar.setVisibility(View.GONE);
        // Only hourly responses are handled here; the requester's pending flag is cleared before
        // parsing.
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            weatherRequester.setPending(false);
            WeatherEntity weatherDataBean = WeatherUtils.parseWeather(responseString);
            if(weatherDataBean != null){
                try {
                    // Only data with a "currently" block is shown and cached, under the key the
                    // request supplied.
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
        super.onError(requestType, statusCode, errorText);
        progressBar.setVisibility(View.GONE);
    }

    private void setupViews(Activity activity,LineChart lineChart, LinearLayout wrapper, RecyclerView recyclerView, ArrayList<DataHour> hourlyData, int timezoneOffset, boolean isFahrenheit, boolean is12hFormat) {
        setupHourlyList(activity, recyclerView,hourlyData, timezoneOffset, isFahrenheit, is12hFormat);
        setupChart(activity, lineChart, recyclerView, wrapper, hourlyData,isFahrenheit);
    }

    private void setupHourlyList(Context context, RecyclerView recyclerView, ArrayList<DataHour> hourlyData, int timezoneOffset, boolean isFahrenheit, boolean is12hFormat) {
        hourViewAdapter = new HourlyTemperatureAdapter(context, hourlyData, timezoneOffset, isFahrenheit, is12hFormat, null,null,true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.c_2());
        recyclerView.setAdapter(hourViewAdapter);
        hourViewAdapter.notifyDataSetChanged();
    }

    private void setupChart(Activity activity, LineChart lineChart, RecyclerView recyclerView, LinearLayout wrapper, ArrayList<DataHour> hourlyData,boolean isFahrenheit) {
        // arrayImage holds the rounded temperature for each hour, in the chosen unit; arrayImage2
        // fills every slot with the minimum of arrayImage, giving a flat baseline series.
        float[] arrayImage = new float[hourlyData.size()];
        float[] arrayImage2 = new float[hourlyData.size()];

        if (isFahrenheit) {
            for (int i = 0; i < hourlyData.size(); i++) {
                arrayImage[i] = Math.round(hourlyData.get(i).getTemperature());
            }
            for (int j = 0; j < arrayImage.length; j++) {
                arrayImage2[j] = (float) minValue(arrayImage);
            }
        } else {
            for (int i = 0; i < hourlyData.size(); i++) {
                // Source temperatures are taken to be Fahrenheit and are converted only for the
                // Celsius display.
                arrayImage[i] = Math.round(WeatherUtils.fahrenheitToCelsius(hourlyData.get(i).getTemperature()));
            }
            for (int j = 0; j < arrayImage.length; j++) {
                arrayImage2[j] = (float) minValue(arrayImage);
            }
        }


        setLineChartStyle(activity, lineChart, recyclerView, wrapper,  arrayImage, arrayImage2);
        lineChart.setVisibility(View.VISIBLE);
    }

    private void setLineChartStyle(Activity activity, LineChart lineChart, RecyclerView recyclerView, LinearLayout wrapper, float[] arrayRed, float[] arrayBlue) {
        lineChart.getDescription().a(false);
        lineChart.setTouchEnabled(true);
        lineChart.setDragDecelerationFrictionCoef(0.9f);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setHighlightPerDragEnabled(true);
        lineChart.setPinchZoom(true);
        c.d.a.a.c.e_2 l = lineChart.getLegend();
        l.a(c.d.a.a.c.e_2.c_2.CIRCLE);
        l.a(11.0f);
        l.a(-1);
        l.a(c.d.a.a.c.e_2.g.BOTTOM);
        l.a(c.d.a.a.c.e_2.d_2.LEFT);
        l.a(c.d.a.a.c.e_2.e_3.HORIZONTAL);
        l.b(false);
        l.a(false);
        c.d.a.a.c.h xAxis = lineChart.getXAxis();
        xAxis.a(11.0f);
        xAxis.a(-1);
        xAxis.c(true);
        xAxis.b(true);
        xAxis.a(false);
        c.d.a.a.c.i leftAxis = lineChart.getAxisLeft();
        leftAxis.a(c.d.a.a.j.a_2.a());
        // The axis bounds use the same shift by max(arrayBlue), with a margin of 1 above and
        // below. Example: temperatures {18, 24} with baseline 18 shift to {-6, 0}, so the axis
        // runs from -7 to 1.
        leftAxis.b((float) (maxValue(subtractFromAll(arrayRed, maxValue(arrayBlue))) + 1.0f));
        leftAxis.c((float) (minValue(subtractFromAll(arrayBlue, maxValue(arrayBlue))) - 1.0f));
        leftAxis.c(false);
        leftAxis.d(true);
        leftAxis.a(false);
        c.d.a.a.c.i rightAxis = lineChart.getAxisRight();
        rightAxis.a(0xFFFF0000);
        rightAxis.b(50.0f);
        rightAxis.c(-10.0f);
        rightAxis.c(false);
        rightAxis.e(false);
        rightAxis.d(false);
        rightAxis.a(false);

        View vi = inflateView(activity, R.layout.item_hour_view);
        int marginChart = 0;
        try {
            marginChart = (int)activity.getResources().getDimension(R.dimen._13sdp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Padding is half an hour cell on each side, shifted left by the margin, so chart points
        // line up with the centres of the cells in the hour strip.
        wrapper.setPadding(measureWidth(vi)/2-marginChart,0,measureWidth(vi)/2,0);
        // Width is the strip width minus one cell plus twice the margin, which places the first
        // and last points at the centres of the first and last cells.
        lineChart.setMinimumWidth(measureWidth(recyclerView)-measureWidth(vi)+(marginChart * 2));
        try {
            lineChart.setMinimumHeight((int)activity.getResources().getDimension(R.dimen._60sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        lineChart.setDrawBorders(false);
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setScaleEnabled(true);
        lineChart.setScaleYEnabled(false);
        lineChart.setScaleXEnabled(false);
        lineChart.invalidate();
        fillChartData(activity, lineChart, arrayRed, arrayBlue);
    }

    private float maxValue(float[] floatArray) {
        float mValue = floatArray[0];
        for (int i = 0; i < floatArray.length; i++) {
            if (floatArray[i] >= mValue) {
                mValue = floatArray[i];
            }
        }
        return mValue;
    }

    private float[] subtractFromAll(float[] array, float value) {
        float[] result = new float[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i] - value;
        }
        return result;
    }

    private void fillChartData(Context activity, LineChart lineChart, float[] floatArray, float[] floatArray2) {
        setupChartData(activity, lineChart, floatArray, floatArray2);

        Iterator it = ((j) lineChart.getData()).c().iterator();
        ((j) lineChart.getData()).a(false);
        while (it.hasNext()) {
            c.d.a.a.d.k lineDataSet = (c.d.a.a.d.k) it.next();
            lineDataSet.a(c.d.a.a.d.k.a_2.LINEAR);
            lineDataSet.d(true);
        }
    }
    private View inflateView(Context context, int resourceId){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(resourceId, null);
    }

    /**
     * Measures with an UNSPECIFIED spec, so the result is the view's natural width regardless of
     * its parent.
     */
    private int measureWidth(View view){
        final int spec = View.MeasureSpec.UNSPECIFIED;
        view.measure(spec, spec);
        return view.getMeasuredWidth();
    }
}
