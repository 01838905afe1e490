/*
 * Supplies the two pages of a weather lock screen to a ViewPager: page 0 is a banner with clock,
 * current conditions, an hourly strip, an unlock bar and a settings menu, and page 1 is a detail
 * page with daily and hourly lists. The constructor stores the forecast, registers with three
 * WeatherEvents registries and a minute-tick receiver, and fixes the time offset that the hourly
 * adapters use. instantiateItem inflates and binds a page, and the binders read unit and clock
 * preferences on every bind. The settings dialog starts or stops the lock service and schedules or
 * cancels three daily alarms, and the Done button sends an unlock broadcast.
 */
package com.valmelin.live.weather.forecast.widget.adapters;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valmelin.live.weather.forecast.widget.BuildFlags;
import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.weather.Currently;
import com.valmelin.live.weather.forecast.widget.models.weather.DataDay;
import com.valmelin.live.weather.forecast.widget.models.weather.DataHour;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.service.AlarmService;
import com.valmelin.live.weather.forecast.widget.service.ServiceLockScreen;
import com.valmelin.live.weather.forecast.widget.weather.ForecastItemListener;
import com.valmelin.live.weather.forecast.widget.weather.ItemClickListener;
import com.valmelin.live.weather.forecast.widget.weather.UnlockBar;
import com.valmelin.live.weather.forecast.widget.weather.WeatherEvents;
import com.valmelin.live.weather.forecast.widget.weather.WeatherListener;
import com.valmelin.live.weather.forecast.widget.weather.listeners.data.WeatherDataCallback;
import com.valmelin.live.weather.forecast.widget.weather.listeners.location.OnLocationListener;
import com.valmelin.live.weather.forecast.widget.weather.listeners.update.OnWeatherUpdateListener;
import com.valmelin.live.weather.forecast.widget.util.DateHelper;
import com.valmelin.live.weather.forecast.widget.util.NotificationHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * One instance serves as pager adapter, weather and location listener and forecast item listener.
 * Its fields hold the forecast, the address and the callbacks that all bound views share.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements OnWeatherUpdateListener, OnLocationListener, WeatherDataCallback, ForecastItemListener {

    private Context mContext;
    /**
     * Milliseconds east of UTC, passed to each HourlyTemperatureAdapter and used to format sunrise
     * and sunset. After construction it always equals the device's current offset including
     * daylight saving.
     */
    private int timeZoneOffset = 0;
    private ItemClickListener mItemClickListener;
    private WeatherListener mUnlockHandler;
    private String address;
    private WeatherEntity weather;
    private PreferenceHelper preferences = new PreferenceHelper();
    private NotificationHelper notificationChecker;
    private ViewPager viewPager;
    /**
     * Set by bindBannerViews to the banner's hour and AM/PM labels, so updateTime writes only to
     * the banner. Both stay null until page 0 is bound, and updateTime does nothing before then.
     */
    private TextView txtHome;
    private TextView txtAmPm;

    public LockScreenPagerAdapter(Service context, WeatherEntity weather, String address, ItemClickListener itemClickHandler,
                                  LockScreenListener lockScreenHandler, WeatherListener unlockHandler, NotificationHelper notificationChecker, ViewPager viewPager) {
        mContext = context;
        this.weather = weather;
        mItemClickListener = itemClickHandler;
        mUnlockHandler = unlockHandler;
        this.address = address;
        // Registration here is undone in destroyItem, which runs for either page, so destroying
        // one page stops events for the whole adapter.
        WeatherEvents.ConnectivityRegistry.register(this);
        WeatherEvents.CurrentWeatherCache.register(this);
        WeatherEvents.HourlyForecastCache.register(this);
        this.notificationChecker = notificationChecker;
        this.viewPager = viewPager;
        // ACTION_TIME_TICK is delivered once a minute, and only to receivers registered at runtime
        // like this one. The owner must call unregisterTimeReceiver to release it, because the
        // adapter keeps the service context.
        context.registerReceiver(mTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        boolean networkLoadEnabled = BuildFlags.networkLoadEnabled;
        if (weather != null) {
            try {
                // The offset string is in hours, for example "5.5" gives 5.5 * 60 * 60 * 1000 =
                // 19,800,000 ms. A value that is not a number leaves the field at 0.
                timeZoneOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
            }// do nothing;
        }
        // The raw offset leaves out daylight saving, so the next step adds DST savings when the
        // current moment falls in daylight time. A zone at +1 h with 1 h DST in summer gives
        // 7,200,000 ms.
        int currentOffsetFromUTC = TimeZone.getDefault().getRawOffset();

        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            currentOffsetFromUTC += TimeZone.getDefault().getDSTSavings();
        }

        // Whenever the forecast's offset differs from the device's offset, the device's offset
        // replaces it. This is why the field ends up holding the device's offset.
        if (timeZoneOffset != currentOffsetFromUTC) {
            timeZoneOffset = currentOffsetFromUTC;
        }
    }

    /**
     * Starts the lock screen service. The settings toggle calls it when the lock screen is
     * switched on.
     */
    private void startLockService() {
        mContext.startService(new Intent(mContext, ServiceLockScreen.class));
    }

    /**
     * The three alarms share one random minute from 6 to 10 and one random second from 0 to 58.
     * They fire near 6:00, 12:00 and 18:00. Request codes 111, 112 and 113 must match those in
     * cancelAlarms.
     */
    private void scheduleAlarms() {
        int randomMinute = 6 + (new Random().nextInt(5));
        int randomSecond = new Random().nextInt(59);
        scheduleAlarm(111, 6, randomMinute, randomSecond);
        scheduleAlarm(112, 12, randomMinute, randomSecond);
        scheduleAlarm(113, 18, randomMinute, randomSecond);
    }

    private void stopLockService() {
        mContext.stopService(new Intent(mContext, ServiceLockScreen.class));
    }

    /**
     * Binds page 0. Everything runs inside one try block, so a missing view or a forecast with an
     * empty daily list (get(0) throws) is only logged. The page then stays partly bound, with
     * whatever was set before the failure.
     */
    private void bindBannerViews(View view, final PageViews page) {
        try {
            // Boolean.parseBoolean yields true only for the text "true" in any case, so a missing
            // or other stored value means Celsius and a 24-hour clock.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", mContext));
            boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", mContext));
            page.leftPanel = (LinearLayout) view.findViewById(R.id.ll_native_lock_left);
            page.summaryText = (TextView) view.findViewById(R.id.tv_summary_lock);
            page.temperatureUnitText = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
            page.hourText = (TextView) view.findViewById(R.id.tv_time_hour_lock);
            page.timeTypeText = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
            page.dayText = (TextView) view.findViewById(R.id.tv_time_day_lock);
            page.temperatureText = (TextView) view.findViewById(R.id.tv_temperature_lock);
            page.maxTemperatureText = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
            page.minTemperatureText = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
            page.windSpeedText = (TextView) view.findViewById(R.id.tv_wind_speed);
            page.thumbnailIcon = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);
            page.hourlyWeatherList = (RecyclerView) view.findViewById(R.id.rv_hour_weather);
            page.settingButton = (ImageView) view.findViewById(R.id.iv_setting_lock);
            page.cameraButton = (ImageView) view.findViewById(R.id.iv_camera_lock);
            page.addressText = (TextView) view.findViewById(R.id.tv_address_lock);
            page.unlockBar = (UnlockBar) view.findViewById(R.id.iv_unlock);
            txtHome = page.hourText;
            txtAmPm = page.timeTypeText;
            // Returns the bar to its start state each time the page is bound, before the listeners
            // are attached.
            page.unlockBar.reset();
            page.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {

                @Override
                public void onUnlock() {
                    if (mUnlockHandler != null) {
                        mUnlockHandler.onUnlock();
                    }
                }
            });

            // Returning false leaves the event unconsumed, so the UnlockBar still gets the touch
            // and can track the drag after the handler is told about it.
            page.unlockBar.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mUnlockHandler.onUnlockTouch();
                    return false;
                }
            });

            // The click listener is told first with flag true, then the settings dialog for this
            // page opens.
            page.settingButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(v, true);
                    showSettingsMenu(page, v);
                }
            });

            page.cameraButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(v, true);
                }
            });

            if (weather != null) {
                Currently currently = weather.getCurrently();
                DataDay today = weather.getDaily().getData().get(0);
                page.unlockBar.setContentDescription("Gif");
                page.addressText.setText(address);
                page.dayText.setText(DateHelper.formatShortDateLocalized(mContext));
                page.summaryText.setText(WeatherUtils.localizeSummary(currently.getSummary(), mContext));
                page.thumbnailIcon.setImageResource(WeatherUtils.getMaxIconRes(currently.getIcon()));

                // Fills the clock labels right away instead of waiting up to a minute for the
                // first time tick.
                updateTime();

                // Wind speed arrives in miles per hour. Unit 0 (the default) converts it to
                // kilometres, 1 shows it as is, and any other value converts it to metres per
                // second.
                int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", mContext, 0);
                if (windSpeedUnit == 0) {
                    page.windSpeedText.setText(Math.round(WeatherUtils.milesToKm(currently.getWindSpeed())) + mContext.getString(R.string.distance_km));
                } else if (windSpeedUnit == 1) {
                    page.windSpeedText.setText(Math.round(currently.getWindSpeed()) + " mi/h");
                } else {
                    page.windSpeedText.setText(Math.round(WeatherUtils.milesPerHourToMetersPerSecond(currently.getWindSpeed())) + " " + mContext.getString(R.string.distance_mpers));
                }

                // Temperatures arrive in Fahrenheit and are shown rounded as they are, or
                // converted to Celsius first.
                if (isFahrenheit) {
                    page.temperatureText.setText(Math.round(currently.getTemperature()) + "");
                    page.maxTemperatureText.setText(mContext.getString(R.string.max_temperature) + Math.round(today.getTemperatureMax()));
                    page.minTemperatureText.setText(mContext.getString(R.string.min_temperature) + Math.round(today.getTemperatureMin()));
                    page.temperatureUnitText.setText("f");
                } else {
                    page.temperatureUnitText.setText("c");
                    // Celsius values from 1 to 9 get a leading zero, so 41 °F gives 5 and shows
                    // "05". A value of 0, any negative and anything from 10 up are shown without
                    // padding.
                    boolean isOnes = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10;
                    boolean isNotZero = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0;
                    if (isNotZero & isOnes) {
                        page.temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        page.temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    }
                    page.maxTemperatureText.setText(mContext.getString(R.string.max_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
                    page.minTemperatureText.setText(mContext.getString(R.string.min_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
                }

                ArrayList<DataHour> hourly = weather.getHourly().getData();
                // The adapter receives this object as its forecast item listener, which lets
                // onItemTouch keep the pager from taking swipes over the strip.
                RecyclerView.Adapter<HourlyTemperatureAdapter.HourViewHolder> adapterHour = new HourlyTemperatureAdapter(mContext, hourly, timeZoneOffset, isFahrenheit, is12Hour, null, this);
                LinearLayoutManager layoutManagerHour = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
                page.hourlyWeatherList.setLayoutManager(layoutManagerHour);
                page.hourlyWeatherList.setItemAnimator(new DefaultItemAnimator());
                page.hourlyWeatherList.setAdapter(adapterHour);
                adapterHour.notifyDataSetChanged();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Rebuilds the same service intent and request codes that scheduleAlarms uses. PendingIntent
     * matching ignores extras, so these cancel the alarms even without HOUR_OF_DAY.
     */
    private void cancelAlarms() {
        AlarmManager alarmManager;
        Intent intent;
        PendingIntent operation;
        intent = new Intent(mContext, AlarmService.class);
        alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        operation = PendingIntent.getService(mContext, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(operation);
        operation = PendingIntent.getService(mContext, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(operation);
        operation = PendingIntent.getService(mContext, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(operation);
    }

    /**
     * Sends the custom unlock action after the settings menu closes, for whichever receiver
     * listens for it.
     */
    private void sendUnlockBroadcast() {
        mContext.sendBroadcast(new Intent("com.valmelin.live.weather.forecast.widget.unlock"));
    }

    /**
     * Runs on every minute tick and after banner binding. The 24-hour branch clears the AM/PM
     * label so that a value left from an earlier 12-hour display disappears.
     */
    @Override
    public void updateTime() {
        if (txtHome != null && txtAmPm != null) {
            try {
                boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", mContext));
                if (!is12Hour) {
                    txtHome.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    txtAmPm.setText("");
                } else {
                    // The hour and the marker are read with two separate clock calls. A minute
                    // boundary can fall between them, though both use the same source.
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String amPm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    txtHome.setText(time);
                    txtAmPm.setText(amPm);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. Here that
     * is only logged, so a second call does no harm.
     */
    public void unregisterTimeReceiver() {
        try {
            mContext.unregisterReceiver(mTimeTickReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    /**
     * The lifecycle callbacks from the listener interfaces do nothing in this adapter.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }


    /**
     * Holds the views of one page. The banner fields and the home fields are never filled for the
     * same instance. menuDialog is created the first time the settings menu opens on the banner,
     * then reused.
     */
    private class PageViews {
        LinearLayout leftPanel;
        private Dialog menuDialog;
        TextView summaryText, timeTypeText, hourText, dayText, temperatureUnitText,
                temperatureText, maxTemperatureText, minTemperatureText, windSpeedText, addressText;
        ImageView thumbnailIcon;
        ImageView settingButton;
        ImageView cameraButton;
        UnlockBar unlockBar;
        RecyclerView hourlyWeatherList;
        LinearLayout bottomAdContainer, topAdContainer;
        //for bind view in home page
        TextView titleText, detailTemperatureUnit, humidityText, windChillText, precipitationText,
                sunriseText, dewPointText, cloudCoverText, pressureText, sunsetText, detailTemperature,
                detailMaxTemperature,
                detailMinTemperature, detailWindSpeed, detailWindBearing, detailSummary;
        ImageView detailPrecipIcon, detailWeatherIcon, shareButton, rateButton;
        RecyclerView hourlyList, dailyList;
    }

    /**
     * Stops the ViewPager from intercepting the current gesture, so a horizontal drag inside a
     * forecast list scrolls the list instead of turning the page.
     */
    @Override
    public void onItemTouch(View view, int action) {
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageViews views = null;
        View mCurrentView = new View(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getCount is 2, so only positions 0 and 1 occur. Any other position would return a bare
        // View that was never added to the container.
        switch (position) {
            case 0:
                mCurrentView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                // The index places the banner first and the home page second within the container.
                container.addView(mCurrentView, 0);
                views = new PageViews();
                bindBannerViews(mCurrentView, views);
                break;
            case 1:
                mCurrentView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                container.addView(mCurrentView, 1);
                views = new PageViews();
                bindHomePage(mCurrentView, views);
                break;
        }
        // The inflated view is the page key itself, which is why isViewFromObject can compare
        // references.
        return mCurrentView;
    }

    /**
     * Binds page 1 only when a forecast exists, otherwise the inflated layout is left empty.
     * Unlike the banner there is no try block, so a failure here propagates out of
     * instantiateItem.
     */
    private void bindHomePage(View mCurrentView, final PageViews page) {
        if (weather != null) {
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", mContext));
            boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", mContext));

            page.topAdContainer = (LinearLayout) mCurrentView.findViewById(R.id.ll_native_adview_lock_top);
            page.bottomAdContainer = (LinearLayout) mCurrentView.findViewById(R.id.ll_native_adview_lock_botton);
            page.detailTemperature = (TextView) mCurrentView.findViewById(R.id.tv_temperature_lock_details);
            page.detailTemperatureUnit = (TextView) mCurrentView.findViewById(R.id.tv_type_temperature_details);
            page.detailMaxTemperature = (TextView) mCurrentView.findViewById(R.id.tv_temperature_max_lock_details);
            page.detailMinTemperature = (TextView) mCurrentView.findViewById(R.id.tv_temperature_min_lock_details);
            page.detailWindBearing = (TextView) mCurrentView.findViewById(R.id.tv_wind_details);
            page.detailWindSpeed = (TextView) mCurrentView.findViewById(R.id.tv_wind_speed_details);
            page.detailSummary = (TextView) mCurrentView.findViewById(R.id.tv_summary_details);
            page.detailPrecipIcon = (ImageView) mCurrentView.findViewById(R.id.iv_precip_type_lock_details);
            page.dailyList = (RecyclerView) mCurrentView.findViewById(R.id.rv_day_lock_details);
            page.hourlyList = (RecyclerView) mCurrentView.findViewById(R.id.rv_hour_lock_details);
            page.titleText = (TextView) mCurrentView.findViewById(R.id.tv_name_lock);
            page.humidityText = (TextView) mCurrentView.findViewById(R.id.tvHumidityLock);
            page.precipitationText = (TextView) mCurrentView.findViewById(R.id.tvPrecipitationLock);
            page.windChillText = (TextView) mCurrentView.findViewById(R.id.tvWindChillLock);
            page.sunriseText = (TextView) mCurrentView.findViewById(R.id.tvSunriseLock);
            page.dewPointText = (TextView) mCurrentView.findViewById(R.id.tvDewPointLock);
            page.cloudCoverText = (TextView) mCurrentView.findViewById(R.id.tvCloudCoverLock);
            page.pressureText = (TextView) mCurrentView.findViewById(R.id.tvPressureLock);
            page.sunsetText = (TextView) mCurrentView.findViewById(R.id.tvSunsetLock);
            page.detailWeatherIcon = (ImageView) mCurrentView.findViewById(R.id.iv_weather_details_lock);
            page.shareButton = (ImageView) mCurrentView.findViewById(R.id.iv_share_details_lock);
            page.rateButton = (ImageView) mCurrentView.findViewById(R.id.iv_rate_details_lock);

            final Currently currently = weather.getCurrently();
            ArrayList<DataDay> daily = weather.getDaily().getData();
            ArrayList<DataHour> hourly = weather.getHourly().getData();
            // Entry 0 of the daily data is treated as today for the min and max values and for
            // sunrise and sunset.
            DataDay today = weather.getDaily().getData().get(0);

            String timezone = weather.getTimezone();
            page.titleText.setText(address);
            page.titleText.setSelected(true);

            page.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(v, true);
                }
            });

            page.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(v, true);
                }
            });

            // Cloud cover and humidity arrive as fractions, so 0.42 shows as "42 %".
            page.cloudCoverText.setText(Math.round(currently.getCloudCover() * 100.0) + " %");
            page.detailPrecipIcon.setImageResource(WeatherUtils.getMaxIconRes(currently.getIcon()));
            page.detailWeatherIcon.setImageResource(WeatherUtils.getMaxIconRes(currently.getIcon()));
            page.humidityText.setText(Math.round(currently.getHumidity() * 100.0) + " %");

            // The default unit is 1 (hPa). Units 0 and 2 format as mmHg and atm, and any value
            // from 3 up falls through to millibars.
            int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", mContext, 1);
            if(pressureUnit == 0) {
                page.pressureText.setText(WeatherUtils.formatMmHg(currently.getPressure()) + " " + mContext.getString(R.string.mmhg_str));
            } else if(pressureUnit == 1){
                page.pressureText.setText(Math.round(currently.getPressure()) + " " + mContext.getString(R.string.hpa_str));
            }else {
                if (pressureUnit == 2){
                    page.pressureText.setText(WeatherUtils.formatAtmosphere(currently.getPressure()) + " " + mContext.getString(R.string.atm_str));
                }else{
                    page.pressureText.setText(WeatherUtils.toFractionString(currently.getPressure()) + " " + mContext.getString(R.string.mbar_str));
                }
            }

            page.dewPointText.setText(Math.round(currently.getDewPoint()) + "");
            page.detailSummary.setText(WeatherUtils.localizeSummary(currently.getSummary(), mContext));
            page.detailWindBearing.setText(WeatherUtils.getLocalizedCompassDirection(currently.getWindBearing(), mContext));
            if (!is12Hour)
            {
                // Sunrise and sunset are in epoch seconds, so multiplying by 1000L gives
                // milliseconds without int overflow. They are shown in timeZoneOffset.
                page.sunriseText.setText(DateHelper.formatDateInZone(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "HH:mm"));
                page.sunsetText.setText(DateHelper.formatDateInZone(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "HH:mm"));
            } else {
                page.sunriseText.setText(DateHelper.formatDateInZone(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "hh:mm a"));
                page.sunsetText.setText(DateHelper.formatDateInZone(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "hh:mm a"));
            }

            int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", mContext, 0);
            if (windSpeedUnit == 0) {
                page.detailWindSpeed.setText(Math.round(WeatherUtils.milesToKm(currently.getWindSpeed())) + " " + mContext.getString(R.string.distance_km));
            } else if (windSpeedUnit == 1) {
                page.detailWindSpeed.setText(Math.round(currently.getWindSpeed()) + " " + mContext.getString(R.string.distance_mi));
            } else {
                page.detailWindSpeed.setText(Math.round(WeatherUtils.milesPerHourToMetersPerSecond(currently.getWindSpeed())) + " " + mContext.getString(R.string.distance_mpers));
            }

            // Unit 0 (the default) converts inches to millimetres, shown with up to six decimals
            // and no trailing zeros, so 2.5 shows as "2.5". Any other unit shows inches with
            // exactly four decimals, so 0.01234 becomes "0.0123", formatted in the default locale.
            int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", mContext, 0);
            if(precipitationUnit == 0){
                DecimalFormat decimalFormat = new DecimalFormat("#.######");
                page.precipitationText.setText(decimalFormat.format(WeatherUtils.inchesToMm(currently.getPrecipIntensity())) + " " + mContext.getString(R.string.mm_str));
            }else{
                page.precipitationText.setText(String.format("%.4f", currently.getPrecipIntensity()) + mContext.getString(R.string.inch_str));
            }

            // The apparent temperature fills the wind chill label and, like the other
            // temperatures, is converted only for Celsius.
            if (isFahrenheit) {
                page.windChillText.setText(Math.round(currently.getApparentTemperature()) + "");
                page.detailTemperatureUnit.setText("f");
                page.detailTemperature.setText(Math.round(currently.getTemperature()) + "");
                page.detailMinTemperature.setText(Math.round(today.getTemperatureMin()) + "");
                page.detailMaxTemperature.setText(Math.round(today.getTemperatureMax()) + "");
            } else {
                page.windChillText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
                page.detailTemperatureUnit.setText("c");
                // Uses the same padding as the banner: Celsius values from 1 to 9 become "01" to
                // "09".
                boolean isOnes = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10;
                boolean isNotZero = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0;
                if (isNotZero & isOnes) {
                    page.detailTemperature.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                } else {
                    page.detailTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }
                page.detailMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
                page.detailMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            }
            //add view to RecyclerView of home page
            RecyclerView.Adapter<HourlyTemperatureAdapter.HourViewHolder> adapterHour = new HourlyTemperatureAdapter(mContext, hourly, timeZoneOffset, isFahrenheit, is12Hour, null, this);
            LinearLayoutManager layoutManagerHour = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            page.hourlyList.setLayoutManager(layoutManagerHour);
            page.hourlyList.setItemAnimator(new DefaultItemAnimator());
            page.hourlyList.setAdapter(adapterHour);
            adapterHour.notifyDataSetChanged();
            // The daily adapter gets the forecast's timezone name, while the hourly adapter gets
            // the numeric offset.
            RecyclerView.Adapter<TemperatureDayAdapter.DayViewHolder> adapterDay = new TemperatureDayAdapter(mContext, daily, timezone, isFahrenheit, null, null);
            LinearLayoutManager layoutManagerDay = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
            page.dailyList.setLayoutManager(layoutManagerDay);
            page.dailyList.setItemAnimator(new DefaultItemAnimator());
            page.dailyList.setNestedScrollingEnabled(true);
            // On API 23 and above the daily list gets a minimum height of 600 pixels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                page.dailyList.setMinimumHeight(600);
            }

            page.dailyList.setAdapter(adapterDay);
            adapterDay.notifyDataSetChanged();

        }
    }

    /**
     * Builds the dialog once per page and reuses it. Toggle states are reloaded from preferences
     * on every opening, and new listeners replace the ones set on the previous opening.
     */
    private void showSettingsMenu(final PageViews page, final View v) {
        if (page.menuDialog == null) {
            page.menuDialog = new Dialog(mContext);
            page.menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            final LayoutInflater layoutInflater
                    = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.dialog_rename, null);

            // requestFeature must come before setContentView, or the framework throws.
            // TYPE_SYSTEM_ALERT lets a dialog created from a service context show as its own
            // window.
            page.menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            page.menuDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            page.menuDialog.setContentView(popupView);
            page.menuDialog.setCancelable(true);
            WeatherUtils.setViewSizePercent(mContext, popupView, 90, -1);
        }

        final ToggleButton tgLockView = (ToggleButton) page.menuDialog.findViewById(R.id.tg_lock_screen_menu);
        final ToggleButton tgNotifiView = (ToggleButton) page.menuDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView txtDone = (TextView) page.menuDialog.findViewById(R.id.tvDoneLock);

        // The daily notification flag is stored as the text "true" or "false", while the lock
        // screen flag is a stored boolean. The two use different read calls.
        boolean dailyNotifi = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", mContext));
        tgNotifiView.setChecked(dailyNotifi);
        tgLockView.setChecked(preferences.getBooleanSPR("KEY_LOCK_SCREEN", mContext));
        // While system notifications are disabled the toggle cannot be tapped. Its listener checks
        // again and shows a toast instead of changing alarms.
        if(notificationChecker.areNotificationsEnabled()){
            tgNotifiView.setClickable(true);
        } else {
            tgNotifiView.setClickable(false);
        }
        tgLockView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Service state and the stored flag change together, so the next opening of the
                // menu shows the service state.
                if (isChecked) {
                    startLockService();
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, mContext);
                } else {
                    stopLockService();
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, mContext);
                }
            }
        });

        tgNotifiView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the flag on schedules all three daily alarms, and turning it off cancels
                // all three, before the new value is saved.
                if(notificationChecker.areNotificationsEnabled()){
                    if (isChecked) {
                        scheduleAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", mContext);
                    } else {
                        cancelAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", mContext);
                    }
                } else {
                    Toast.makeText(mContext, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Done reports the click with flag false, closes the dialog and then sends the unlock
        // broadcast.
        txtDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                mItemClickListener.onItemClick(v1, false);
                page.menuDialog.dismiss();
                sendUnlockBroadcast();
            }
        });
        page.menuDialog.show();
    }

    /**
     * Removes the page view that instantiateItem added, then leaves all three event registries
     * joined in the constructor.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        WeatherEvents.ConnectivityRegistry.unregister(this);
        WeatherEvents.CurrentWeatherCache.unregister(this);
        WeatherEvents.HourlyForecastCache.unregister(this);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * An empty interface, used only as a constructor parameter type.
     */
    public interface LockScreenListener {
    }

    /**
     * The request code identifies the PendingIntent, and FLAG_CANCEL_CURRENT replaces any earlier
     * one with the same code. The trigger is today's date at the given hour, minute and second, or
     * tomorrow's when that time has already passed today. It then repeats every INTERVAL_DAY.
     */
    private void scheduleAlarm(int requestCode, int hourOfDay, int minute, int second) {
        // The hour is added as an extra so the service can tell which of the three slots fired.
        Intent intentSync = new Intent(mContext, AlarmService.class);
        intentSync.putExtra("HOUR_OF_DAY", hourOfDay);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntentSync = PendingIntent.getService(mContext, requestCode, intentSync, PendingIntent.FLAG_CANCEL_CURRENT);
        //Set time trigger Alarm
        Calendar calendar = Calendar.getInstance();
        // Only hour, minute and second are set. The milliseconds keep the current value, and the
        // date stays today until the check below.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // If 06:08:30 is already past, the first trigger moves to tomorrow at the same time, so
        // setRepeating never gets a start time in the past.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // RTC_WAKEUP fires on wall-clock time and wakes the device. INTERVAL_DAY repeats it every
        // 24 hours from that first trigger.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntentSync);
    }

}
