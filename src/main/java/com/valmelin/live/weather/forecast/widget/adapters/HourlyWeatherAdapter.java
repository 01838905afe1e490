/*
 * Binds a list of hourly forecast entries to detail rows of a list view, one row per entry,
 * reusing inflated rows through a tag-stored ViewHolder. Temperature unit, clock format and time
 * zone offset are fixed when the adapter is built. Wind, precipitation and pressure units are read
 * from PreferenceHelper on every bind, so a changed setting shows on the next redraw. Each bind
 * writes every field and resets every toggled visibility, so a recycled row never keeps text or
 * state from the entry it showed before.
 */
package com.valmelin.live.weather.forecast.widget.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.fragments.WeatherHomeFragment;
import com.valmelin.live.weather.forecast.widget.models.weather.DataHour;
import com.valmelin.live.weather.forecast.widget.util.DateHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HourlyWeatherAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<DataHour> hours;
    /**
     * Both flags are copied once in the constructor, so changing either setting takes a new
     * adapter.
     */
    private boolean use12HourClock;
    private boolean useFahrenheit;
    /**
     * Passed unchanged to DateHelper for both the time text and the long date text of each row.
     */
    private int timeZoneOffset = 0;

    /**
     * Keeps the caller's list reference rather than a copy, so changes to that list appear after
     * notifyDataSetChanged.
     */
    public HourlyWeatherAdapter(Activity activity, ArrayList<DataHour> hours, String label, int timeZoneOffset, boolean useFahrenheit, boolean flag, boolean use12HourClock) {
        this.activity = activity;
        this.hours = hours;
        this.timeZoneOffset = timeZoneOffset;
        this.useFahrenheit = useFahrenheit;
        this.use12HourClock = use12HourClock;
    }

    public int getCount() {
        return this.hours.size();
    }

    public Object getItem(int i) {
        return this.hours.get(i);
    }

    /**
     * The position doubles as the id, so ids are stable only while the list order stays the same.
     */
    public long getItemId(int i) {
        return i;
    }

    public int getItemViewType(int i) {
        return 0;
    }

    public int getViewTypeCount() {
        return 2;
    }

    @SuppressLint("SetTextI18n")
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // views are looked up once, then cached in the holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_list_details_wethear, null);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.tvTimeHour);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.tvDateHourly);
            viewHolder.humidityText = (TextView) convertView.findViewById(R.id.tvHumidity);
            viewHolder.precipitationText = (TextView) convertView.findViewById(R.id.tvPrecipitation);
            viewHolder.windSpeedText = (TextView) convertView.findViewById(R.id.tvWidSpeed);
            viewHolder.precipProbabilityText = (TextView) convertView.findViewById(R.id.tvPrecipProbability);
            viewHolder.uvIndexText = (TextView) convertView.findViewById(R.id.tvUvIndex);
            viewHolder.windChillText = convertView.findViewById(R.id.tvWillChill);
            viewHolder.dewPointText = convertView.findViewById(R.id.tvDewPoint);
            viewHolder.cloudCoverText = convertView.findViewById(R.id.tvCloudCover);
            viewHolder.pressureText = convertView.findViewById(R.id.tvPressure);
            viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.ivWeather);
            viewHolder.temperatureText = convertView.findViewById(R.id.tvTemperature);
            TextView minTemperatureText = convertView.findViewById(R.id.tvMinTemperature);
            TextView maxTemperatureText = convertView.findViewById(R.id.tvMaxTemperature);
            viewHolder.windDirectionText = convertView.findViewById(R.id.tvWindDrect);
            viewHolder.dayText = (TextView) convertView.findViewById(R.id.tvDay);
            viewHolder.typeTemperature = convertView.findViewById(R.id.tvTypeTemperature);
            viewHolder.temperatureLayout =convertView.findViewById(R.id.llTemperature);
            viewHolder.minMaxTemperatureLayout = convertView.findViewById(R.id.llMinMaxTemperature);
            viewHolder.blurView = convertView.findViewById(R.id.img_blur);
            // Storing the holder as the tag is what lets the else branch skip findViewById on
            // recycled rows.
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // These visibility resets run on every bind, including recycled rows, so a row that
        // another bind changed is put back to the hourly layout.
        viewHolder.blurView.setVisibility(View.GONE);
        viewHolder.dateText.setVisibility(View.VISIBLE);
        DataHour dataHourly = (DataHour) getItem(index);
        viewHolder.dayText.setVisibility(View.GONE);
        viewHolder.temperatureLayout.setVisibility(View.VISIBLE);
        viewHolder.minMaxTemperatureLayout.setVisibility(View.GONE);
        // When true, the temperatures are rounded and shown as returned with an F label; otherwise
        // each goes through fahrenheitToCelsius first. For example, 71.6 rounds to 72.
        if (this.useFahrenheit) {
            viewHolder.dewPointText.setText(this.activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(dataHourly.getDewPoint())));
            viewHolder.windChillText.setText(this.activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(dataHourly.getApparentTemperature())));
            viewHolder.temperatureText.setText(String.valueOf(Math.round(dataHourly.getTemperature())));
            viewHolder.typeTemperature.setText("F");
        } else {
            viewHolder.dewPointText.setText(this.activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHourly.getDewPoint()))));
            viewHolder.windChillText.setText(this.activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHourly.getApparentTemperature()))));
            viewHolder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHourly.getTemperature()))));
            viewHolder.typeTemperature.setText("C");
        }
        // Preference value 0, also the default, shows km via milesToKm, 1 shows the raw speed as
        // mi/h, and any other value falls through to milesPerHourToMetersPerSecond.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this.activity, 0);
        if (windSpeedUnit == 0) {
            viewHolder.windSpeedText.setText(this.activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.milesToKm(dataHourly.getWindSpeed())) + " " + this.activity.getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            viewHolder.windSpeedText.setText(this.activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(dataHourly.getWindSpeed()) + " mi/h");
        } else {
            viewHolder.windSpeedText.setText(this.activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.milesPerHourToMetersPerSecond(dataHourly.getWindSpeed())) + " " + this.activity.getString(R.string.distance_mpers));
        }
        if (PreferenceHelper.getIntSPR("key_precipitation_unit", this.activity, 0) == 0) {
            // Prints up to six fraction digits and drops trailing zeros, so 2.5 shows as "2.5" and
            // 3.0 as "3".
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            viewHolder.precipitationText.setText(this.activity.getString(R.string.details_weather_precipitation) + " " + decimalFormat.format(WeatherUtils.inchesToMm(dataHourly.getPrecipIntensity())) + " " + this.activity.getString(R.string.mm_str));
        } else {
            // Uses the default locale, so the decimal separator can be a comma; 0.1 shows as
            // "0.1000".
            viewHolder.precipitationText.setText(this.activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", Double.valueOf(dataHourly.getPrecipIntensity())) + " " + this.activity.getString(R.string.inch_str));
        }
        if (!this.use12HourClock) {
            // The time is multiplied by the long literal 1000L, so the product is computed in long
            // arithmetic.
            viewHolder.timeText.setText(DateHelper.formatDateInZone(dataHourly.getTime() * 1000L, this.timeZoneOffset, "HH:mm"));
        } else {
            // Dots are stripped from the formatted text, so a marker such as "a.m." becomes "am".
            viewHolder.timeText.setText(DateHelper.formatDateInZone(dataHourly.getTime() * 1000L, this.timeZoneOffset, "hh:mm a").replaceAll("\\.", ""));
        }
        viewHolder.dateText.setText(DateHelper.formatLongDateLocalized(dataHourly.getTime() * 1000L, this.timeZoneOffset, this.activity));
        // The fraction is scaled to a percent before rounding, so 0.456 becomes 45.6 and shows as
        // "46%".
        viewHolder.cloudCoverText.setText(this.activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(dataHourly.getCloudCover() * 100.0d) + "%");
        viewHolder.humidityText.setText(this.activity.getString(R.string.details_weather_humidity) + " " + Math.round(dataHourly.getHumidity() * 100.0d) + "%");
        try {
            // A null type or any type other than snow, matched case-insensitively, uses the rain
            // label; only "snow", "Snow" and similar use the snow label.
            if (dataHourly.getPrecipType() == null || !dataHourly.getPrecipType().toLowerCase().equals("snow")) {
                viewHolder.precipProbabilityText.setText(WeatherHomeFragment.chanceRainLabel + ": " + Math.round(dataHourly.getPrecipProbability() * 100.0d) + "%");
            } else {
                viewHolder.precipProbabilityText.setText(WeatherHomeFragment.chanceSnowLabel + ": " + Math.round(dataHourly.getPrecipProbability() * 100.0d) + "%");
            }
        } catch (Exception unused) {
            // If anything in the branch above throws, the row still gets a percentage with the
            // generic precipitation label.
            viewHolder.precipProbabilityText.setText(this.activity.getText(R.string.precip_probability_str) + " " + Math.round(dataHourly.getPrecipProbability() * 100.0d) + "%");
        }
        viewHolder.uvIndexText.setText(this.activity.getString(R.string.uv_index_str) + " " + dataHourly.getUvIndex());
        // The default here is 1, so with no saved setting pressure shows as rounded hPa; 0 uses
        // formatMmHg, 2 uses formatAtmosphere, and any other value uses toFractionString with the
        // mbar label.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", this.activity, 1);
        if (pressureUnit == 0) {
            viewHolder.pressureText.setText(this.activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.formatMmHg(dataHourly.getPressure()) + " " + this.activity.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            viewHolder.pressureText.setText(this.activity.getString(R.string.details_weather_pressure) + " " + Math.round(dataHourly.getPressure()) + " " + this.activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            viewHolder.pressureText.setText(this.activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.formatAtmosphere(dataHourly.getPressure()) + " " + this.activity.getString(R.string.atm_str));
        } else {
            viewHolder.pressureText.setText(this.activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.toFractionString(dataHourly.getPressure()) + " " + this.activity.getString(R.string.mbar_str));
        }
        viewHolder.iconImage.setImageResource(WeatherUtils.getMaxIconRes(dataHourly.getIcon()));
        // The bearing is turned into a localized compass name by WeatherUtils using the activity
        // for string lookup.
        viewHolder.windDirectionText.setText(this.activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getLocalizedCompassDirection(dataHourly.getWindBearing(), this.activity));
        return convertView;
    }

    /**
     * Holds the child views found once at inflation so recycled rows can be rebound without
     * searching the layout again.
     */
    public class ViewHolder {
        TextView cloudCoverText;
        TextView dateText;
        TextView dayText;
        View blurView;

        TextView dewPointText;
        TextView humidityText;
        ImageView iconImage;
        TextView precipProbabilityText;
        LinearLayout minMaxTemperatureLayout;
        TextView precipitationText;
        TextView pressureText;

        LinearLayout temperatureLayout;
        TextView temperatureText;
        TextView timeText;
        TextView typeTemperature;
        TextView uvIndexText;
        TextView windChillText;
        TextView windDirectionText;
        TextView windSpeedText;
    }
}
