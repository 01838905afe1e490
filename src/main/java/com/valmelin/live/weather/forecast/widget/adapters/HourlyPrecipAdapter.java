/*
 * Binds a list of hourly forecast entries into RecyclerView rows that show a weather icon, a
 * precipitation chance with a rain or snow icon, and an hour label in the given zone offset. The
 * constructor stores the list, offset, clock format and two listeners. onCreateViewHolder inflates
 * item_hourly and caches its child views in a PrecipViewHolder, and onBindViewHolder fills them
 * for each position. The list is kept by reference, so getItemCount reads the caller's list size
 * at the moment it is asked.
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
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyPrecipAdapter extends RecyclerView.Adapter<HourlyPrecipAdapter.PrecipViewHolder> {
    private int timeZoneOffset = 0;
    private ArrayList<DataHour> hours;
    private boolean use12Hour;
    private ItemClickListener clickListener;
    private ForecastItemListener touchListener;

    protected Context context;

    /**
     * _useFahrenheit is accepted but not used. The Context is kept for the dp-to-pixel
     * conversion.
     */
    public HourlyPrecipAdapter(Context c, ArrayList<DataHour> _hours, int _timeZoneOffset, boolean _useFahrenheit, 
    		boolean _use12Hour, ItemClickListener _clickListener, ForecastItemListener _touchListener) {
        context = c;
        timeZoneOffset = _timeZoneOffset;
        hours = _hours;
        use12Hour = _use12Hour;
        clickListener = _clickListener;
        touchListener = _touchListener;
    }

    @Override
    public PrecipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hourly, parent, false);
        PrecipViewHolder viewHolder = new PrecipViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PrecipViewHolder holder, final int position) {
        DataHour hour = hours.get(position);
        holder.iconImage.setImageResource(WeatherUtils.getMinIconRes(hour.getIcon()));
        // Any exception while filling the chance row hides the whole row instead of leaving it
        // half set. Visibility is set on both paths because recycled rows keep their last state.
        try{ 
        	// The probability is a fraction: 0.374 × 100 = 37.4, which rounds to 37 and shows as
        	// "37%".
        	holder.rainChanceText.setText(Math.round(hour.getPrecipProbability()*100) + "%");
        	// Only a precipitation type equal to "snow", ignoring case, picks the snow icon. A
        	// null or any other type falls back to the rain icon.
        	if(hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")){
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            }else{
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
        	holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        	holder.rainChanceLayout.setVisibility(View.GONE);
        }
        // The label width is rewritten on every bind, so a recycled row never keeps the other
        // format's width. 50dp fits "HH:mm", and 70dp leaves room for the am/pm marker.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.hourText.getLayoutParams();
        if (!use12Hour) {        	
        	lp.width = UtilsLib.convertDPtoPixel(context, 50);
        	// getTime is in seconds, and multiplying by 1000L gives milliseconds as a long:
        	// 1700000000 becomes 1700000000000.
        	holder.hourText.setText(DateHelper.formatDateInZone(hour.getTime()*1000L, timeZoneOffset, "HH:mm"));	        	
        } else {
        	lp.width = UtilsLib.convertDPtoPixel(context, 70);
        	// The 12-hour text is lowercased and stripped of dots, so a marker written "P.M." ends
        	// up as "pm".
        	holder.hourText.setText(DateHelper.formatDateInZone(hour.getTime()*1000L, timeZoneOffset, "hh:mm a").toLowerCase().replaceAll("\\.",""));
        }
        // Setting the params back on the view makes it apply the changed width.
        holder.hourText.setLayoutParams(lp);
        
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click reports only the view and a fixed false, never the position. A null
                // click listener turns the click into a no-op.
                if (clickListener != null)
                    clickListener.onItemClick(view, false);
            }
        });
        
        // The touch handler forwards the position captured at bind time. It returns false so the
        // event is not consumed and the click listener above still fires.
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
   			@Override
   			public boolean onTouch(View v, MotionEvent event) {
   				touchListener.onItemTouch(v, position);
   				return false;
   			}
       	});
        
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    public class PrecipViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText;
        public ImageView iconImage;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        private LinearLayout hourLayout;
        public LinearLayout rainChanceLayout; 
        

        public PrecipViewHolder(View v) {
            super(v);
            hourText = v.findViewById(R.id.tvHourItem);
            iconImage = v.findViewById(R.id.ivIconHourly);
            rainChanceText = v.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = v.findViewById(R.id.ivIconRainChance);
            hourLayout = v.findViewById(R.id.ll_hour);
            rainChanceLayout =  v.findViewById(R.id.llRainChance);
        }

    }
}
