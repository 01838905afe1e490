/*
 * Fills an AdapterView list with one daily forecast card per DataDay, covering temperatures, wind,
 * precipitation, humidity, cloud cover, UV index, pressure and wind direction. getView inflates a
 * row only when no recycled view is given and caches its children in a DetailsViewHolder stored as
 * the view's tag. On every call it rewrites each field and visibility, so a reused row never shows
 * an earlier day's values. The temperature unit comes from the constructor, while the wind,
 * precipitation and pressure units are read from stored preferences for each row, so a changed
 * preference shows once rows are drawn again.
 */
package com.valmelin.live.weather.forecast.widget.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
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
import com.valmelin.live.weather.forecast.widget.models.weather.DataDay;
import com.valmelin.live.weather.forecast.widget.util.DateHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherDetailsAdapter extends BaseAdapter {
    /**
     * The zone name goes to getDayName for the day label, while the numeric offset below is used
     * for the long date line.
     */
    private String timeZone = "";
    private int timeZoneOffset = 0;
    
    private Activity activity;
    private ArrayList<DataDay> days;
    private boolean useFahrenheit;
    
    /**
     * useKmDistance and use12HourClock are accepted but never stored.
     */
    public WeatherDetailsAdapter(Activity activity, ArrayList<DataDay> days,
    							 String timeZone, int timeZoneOffset, boolean useFahrenheit,
    						     boolean useKmDistance, boolean use12HourClock) {
    	this.activity = activity;
    	this.days = days;
    	this.timeZone = timeZone;
    	this.timeZoneOffset = timeZoneOffset;
    	this.useFahrenheit = useFahrenheit;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, so an id names a slot in the list rather than a particular
        // day.
        return position;
    }

    /**
     * Every row reports type 0, so all recycled views come from one pool and any convertView can
     * be read back as a DetailsViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    /**
     * A plain holder stored in each row's tag; its fields are set once, when getView inflates the
     * row.
     */
    public class DetailsViewHolder {
    	TextView hourText;
    	TextView dateText;

    	TextView humidityText;
    	TextView precipitationText;
    	TextView windSpeedText;
    	
    	TextView precipProbabilityText;
    	TextView uvIndexText;
    	TextView windChillText;
        TextView dewPointText;
        TextView cloudCoverText;
    	TextView pressureText;
    	
	    ImageView weatherIcon;
	    TextView temperatureText;
	    TextView minTemperatureText;
	    TextView maxTemperatureText;
        TextView windDirectionText;
	    TextView dayText;
	    LinearLayout temperatureLayout;
	    LinearLayout minMaxTemperatureLayout;
	    View blurImage;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
		DetailsViewHolder holder;
		
		// A null convertView means there is no row to reuse. The layout is inflated, every child
		// is looked up once, and the holder goes into the tag that the else branch reads back.
		if (convertView == null) {
			holder = new DetailsViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the root layout params from the XML are not applied when
            // inflating.
            v = inflater.inflate(R.layout.item_list_details_wethear, null);

            holder.hourText = v.findViewById(R.id.tvTimeHour);
            holder.dateText = v.findViewById(R.id.tvDateHourly);
            holder.humidityText = v.findViewById(R.id.tvHumidity);
            holder.precipitationText = v.findViewById(R.id.tvPrecipitation);
            holder.windSpeedText = v.findViewById(R.id.tvWidSpeed);
            holder.precipProbabilityText = v.findViewById(R.id.tvPrecipProbability);
            holder.uvIndexText = v.findViewById(R.id.tvUvIndex);
            holder.windChillText = v.findViewById(R.id.tvWillChill);
            holder.dewPointText = v.findViewById(R.id.tvDewPoint);
            holder.cloudCoverText = v.findViewById(R.id.tvCloudCover);
            holder.pressureText = v.findViewById(R.id.tvPressure);
            holder.weatherIcon = v.findViewById(R.id.ivWeather);
            holder.temperatureText = v.findViewById(R.id.tvTemperature);
            holder.minTemperatureText = v.findViewById(R.id.tvMinTemperature);
            holder.maxTemperatureText = v.findViewById(R.id.tvMaxTemperature);
            holder.windDirectionText = v.findViewById(R.id.tvWindDrect);

            holder.dayText = v.findViewById(R.id.tvDay);
            TextView tvTypeTemperature = v.findViewById(R.id.tvTypeTemperature);
            holder.temperatureLayout = v.findViewById(R.id.llTemperature);
            holder.minMaxTemperatureLayout = v.findViewById(R.id.llMinMaxTemperature);

            holder.blurImage = v.findViewById(R.id.img_blur);
	           
            v.setTag(holder);
	    }else{
			holder =(DetailsViewHolder) convertView.getTag();
			Log.d("holder", ""+convertView.getTag());
	    }
		
		// Visibilities are reset on each bind because a reused row keeps its last state. The blur
		// is hidden, the date and day are shown, the single-temperature block is hidden and the
		// min/max block is shown.
		holder.blurImage.setVisibility(View.GONE);
		holder.dateText.setVisibility(View.VISIBLE);
	    DataDay day = (DataDay) getItem(position);
	    holder.dayText.setVisibility(View.VISIBLE);

	    holder.temperatureLayout.setVisibility(View.GONE);
	    holder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);
	    
	    // When useFahrenheit is true the values are shown as received, rounded. Otherwise each one is
	    // passed through fahrenheitToCelsius first.
	    if (useFahrenheit) {
		    // The wind chill line shows the day's apparent maximum temperature, rounded.
		    holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill)+" "+ String.valueOf(Math.round(day.getApparentTemperatureMax())));
            holder.dewPointText.setText(activity.getString(R.string.DewPoint)+": " +String.valueOf(Math.round(day.getDewPoint())));
	    	holder.maxTemperatureText.setText(String.valueOf(Math.round(day.getTemperatureMax())));
	    	holder.minTemperatureText.setText(String.valueOf(Math.round(day.getTemperatureMin())));
	    } else {
            holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill)+" "+ String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getApparentTemperatureMax()))));
            holder.dewPointText.setText(activity.getString(R.string.DewPoint)+": "+String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getDewPoint()))));

	    	holder.maxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()))));
	    	holder.minTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()))));
	    }

	    // The stored preference defaults to 0. A value of 0 gives km via milesToKm, 1
	    // shows the raw value as mi/h, and any other value gives m/s.
	    int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
	    if (windSpeedUnit == 0) {
	    	holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " +Math.round(WeatherUtils.milesToKm(day.getWindSpeed()))+" " +activity.getString(R.string.distance_km));
	    } else if (windSpeedUnit == 1) {
	    	holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " +Math.round(day.getWindSpeed()) + " mi/h");
	    } else {
	    	holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " +Math.round(WeatherUtils.milesPerHourToMetersPerSecond(day.getWindSpeed()))+" " +activity.getString(R.string.distance_mpers));    		    		
	    }
	    
        // The precipitation unit defaults to 0, which converts the value through inchesToMm. Any
        // other value shows the raw value labelled in inches.
        int precipUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        if (precipUnit == 0) {
            // The #.###### pattern prints up to six decimals and drops trailing zeros, so 2.54
            // shows as "2.54" and 3.0 as "3".
            DecimalFormat df = new DecimalFormat("#.######");
            holder.precipitationText.setText(activity.getString(R.string.details_weather_precipitation) + " " +df.format(WeatherUtils.inchesToMm(day.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
        }else {
            // %.4f always prints four decimals in the default locale's format, so 0.1 becomes
            // "0.1000".
            holder.precipitationText.setText(activity.getString(R.string.details_weather_precipitation) + " " +String.format("%.4f",day.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }

        // Cloud cover, like the humidity and precipitation probability below, is a fraction turned
        // into a whole percent: 0.456 × 100 = 45.6, rounded to 46.
        holder.cloudCoverText.setText(activity.getText(R.string.lbl_cloud_cover) + " " +Math.round(day.getCloudCover()*100)+"%");
	    String date = WeatherUtils.getDayName(day.getTime(), timeZone, activity);
	    // The day label stays visible but is cleared, and the day name goes into dateText instead.
	    holder.dayText.setText("");
	    holder.dateText.setText(date);

	    // Seconds are scaled to milliseconds before the long date is formatted in the stored
	    // offset.
	    holder.hourText.setText(DateHelper.formatLongDateLocalized(day.getTime()*1000L, timeZoneOffset, activity));
	    
	    holder.humidityText.setText(activity.getString(R.string.details_weather_humidity) + " " +Math.round(day.getHumidity()*100)+"%");
        // A type equal to "snow" in any case selects the snow label, and a null or other type
        // selects the rain label. Both labels are static fields read from WeatherHomeFragment. Any
        // exception falls back to the generic precip_probability_str label with the same
        // percentage.
        try{
            if(day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")){
                holder.precipProbabilityText.setText(WeatherHomeFragment.chanceSnowLabel+ ": "+Math.round(day.getPrecipProbability()*100)+"%");
            }else{
                holder.precipProbabilityText.setText(WeatherHomeFragment.chanceRainLabel+ ": "+Math.round(day.getPrecipProbability()*100)+"%");
            }
        }catch (Exception e){
            holder.precipProbabilityText.setText(activity.getText(R.string.precip_probability_str) + " " +Math.round(day.getPrecipProbability()*100)+"%");
        }
	    // The UV index is appended as it is, without rounding.
	    holder.uvIndexText.setText(activity.getString(R.string.uv_index_str) + " " + day.getUvIndex());
	    
	    // The pressure unit defaults to 1, shown as rounded hPa (1013.25 becomes 1013). 0 uses
	    // formatMmHg, 2 uses formatAtmosphere, and any other value uses toFractionString labelled
	    // in millibars.
	    int pressureUnits = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
	    if (pressureUnits == 0) {
	    	holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " +WeatherUtils.formatMmHg(day.getPressure()) + " " + activity.getString(R.string.mmhg_str));
	    } else if (pressureUnits == 1) {
	    	holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " +Math.round(day.getPressure())+ " " + activity.getString(R.string.hpa_str));
	    } else if (pressureUnits == 2) {
	    	holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " +WeatherUtils.formatAtmosphere(day.getPressure()) + " "  + activity.getString(R.string.atm_str));
	    } else {
	    	holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " +WeatherUtils.toFractionString(day.getPressure())+ " " + activity.getString(R.string.mbar_str));
	    }
	    // Only the min/max block carries temperatures on these cards, so the single temperature
	    // view stays hidden.
	    holder.temperatureText.setVisibility(View.GONE);
	    // Daily cards take their icon from getMaxIconRes rather than the getMinIconRes used by the
	    // hourly rows.
	    holder.weatherIcon.setImageResource(WeatherUtils.getMaxIconRes(day.getIcon()));

        // WeatherUtils turns the wind bearing into a localized compass label.
        holder.windDirectionText.setText(activity.getString(R.string.details_weather_wind_direct)+" "+WeatherUtils.getLocalizedCompassDirection(day.getWindBearing(), activity));
        return v;
    }
}
