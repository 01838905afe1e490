/*
 * Binds hourly forecast entries into RecyclerView rows showing a weather icon, a rounded
 * temperature in the chosen unit and an hour label in the given zone offset. Two constructors
 * store the same settings; only the second sets hideTemperatureText, which the first leaves false.
 * onCreateViewHolder inflates item_hour_view into an HourViewHolder, and onBindViewHolder fills it
 * for each position and attaches the click and touch listeners to the row layout.
 */
package com.valmelin.live.weather.forecast.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.models.weather.DataHour;
import com.valmelin.live.weather.forecast.widget.util.DateHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.weather.ForecastItemListener;
import com.valmelin.live.weather.forecast.widget.weather.ItemClickListener;

import java.util.ArrayList;

public class HourlyTemperatureAdapter extends RecyclerView.Adapter<HourlyTemperatureAdapter.HourViewHolder> {
    private int timeZoneOffset = 0;
    private ArrayList<DataHour> hours;
    private boolean useFahrenheit;
    private boolean use12Hour;
    private ItemClickListener clickListener;
    private ForecastItemListener touchListener;
    
    /**
     * When true, every bound row hides both the temperature value and its degree symbol, while the
     * icon and hour still show.
     */
    private boolean hideTemperatureText = false;
    
    /**
     * The Context is not kept.
     */
    public HourlyTemperatureAdapter(Context c, ArrayList<DataHour> _hours, int _timeZoneOffset, boolean _useFahrenheit, boolean _use12Hour, 
    								ItemClickListener _clickListener, ForecastItemListener _touchListener) {
        timeZoneOffset = _timeZoneOffset;
        hours = _hours;
        use12Hour = _use12Hour;
        useFahrenheit = _useFahrenheit;
        clickListener = _clickListener;
        touchListener = _touchListener;
    }

    public HourlyTemperatureAdapter(Context c, ArrayList<DataHour> _hours, int _timeZoneOffset, boolean _useFahrenheit, boolean _use12Hour, 
    		ItemClickListener _clickListener, ForecastItemListener _touchListener, boolean _hideTemperatureText) {
	    timeZoneOffset = _timeZoneOffset;
	    hours = _hours;
	    use12Hour = _use12Hour;
	    useFahrenheit = _useFahrenheit;
	    clickListener = _clickListener;
	    touchListener = _touchListener;
		hideTemperatureText = _hideTemperatureText;
	}

	@Override
    public HourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false);
        HourViewHolder viewHolder = new HourViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(HourViewHolder holder, final int position) {
        DataHour hour = hours.get(position);

        holder.iconImage.setImageResource(WeatherUtils.getMinIconRes(hour.getIcon()));
        // As in the daily view, the value is shown as received when useFahrenheit is true and
        // converted with fahrenheitToCelsius otherwise.
        if (useFahrenheit) {
            // Rounding drops the decimals, so 71.6 is shown as "72".
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }
        // The value and its degree symbol always change visibility together. The text is still
        // filled above even when it ends up hidden.
        if (hideTemperatureText) {
        	holder.temperatureText.setVisibility(View.GONE);
        	holder.degreeSymbol.setVisibility(View.GONE);
		} else {
        	holder.temperatureText.setVisibility(View.VISIBLE);
        	holder.degreeSymbol.setVisibility(View.VISIBLE);
		}
        
        // Unlike the precipitation rows, the 12-hour label here is only stripped of dots and keeps
        // its case, so "P.M." becomes "PM".
        if (!use12Hour) {
        	// The seconds value is scaled by 1000L to milliseconds as a long before formatting.
        	holder.hourText.setText(DateHelper.formatDateInZone(hour.getTime()*1000L, timeZoneOffset, "HH:mm"));	
        } else {
        	holder.hourText.setText(DateHelper.formatDateInZone(hour.getTime()*1000L, timeZoneOffset, "hh:mm a").replaceAll("\\.",""));
        }        
        
        // A click reports the view and a fixed false, never the position. A null click listener
        // makes the click do nothing.
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null)
                    clickListener.onItemClick(view, false);
            }
        });
        
        // The touch handler forwards the position fixed at bind time and returns false, leaving
        // the event unconsumed so the click listener still runs. A null touch listener is skipped.
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchListener != null)
                	touchListener.onItemTouch(v,position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    /**
     * Child views are looked up once per inflated row so that later binds skip findViewById.
     * hourLayout is the target of both listeners.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder{
        public TextView hourText;
        public TextView temperatureText;
        public ImageView iconImage;
        private LinearLayout hourLayout;
        private TextView degreeSymbol;

        public HourViewHolder(View v) {
            super(v);
            hourText = v.findViewById(R.id.tvHourItem);
            temperatureText = v.findViewById(R.id.tvTemperature);
            iconImage = v.findViewById(R.id.ivIconHourly);
            hourLayout = v.findViewById(R.id.ll_hour);
            degreeSymbol = v.findViewById(R.id.degree_symbol);
        }

    }
}
