/*
 * Shows one RecyclerView row per forecast day with the weekday text, a weather icon and a
 * precipitation block, with dates formatted in the given time zone. onCreateViewHolder inflates
 * the row and DailyViewHolder finds its views once; onBindViewHolder fills them from the DataDay
 * at that position and wires a row click that reports the position to an optional BackHandler.
 */
package com.valmelin.live.weather.forecast.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.models.weather.DataDay;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.weather.BackHandler;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyViewHolder> {

    private Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    private BackHandler clickListener;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days,
                                String timeZone, BackHandler clickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return days.size();
    }


    @Override
    public void onBindViewHolder(final DailyViewHolder holder, final int position) {
        final DataDay day = days.get(position);
        // The day's time is multiplied by 1000L so the product is computed as a long before it is
        // formatted in timeZone with the pattern "EEE".
        String dayString = WeatherUtils.formatDateInZone(day.getTime() * 1000L, timeZone, "EEE");
        holder.dayText.setText(dayString);
        holder.iconView.setImageResource(WeatherUtils.getMinIconRes(day.getIcon()));

        // chance of precipitation
        try {
            // The probability is scaled to a whole percentage: 0.376 becomes Math.round(37.6) =
            // 38, shown as "38%".
            holder.rainChanceText.setText(Math.round(day.getPrecipProbability() * 100.0) + "%");
            // The precipitation type is compared after lower-casing, so "Snow" picks the snow
            // icon; a null or any other type falls back to the rain icon.
            if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainIcon.setImageResource(R.drawable.ic_rain_probability);
            }

            holder.rainLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any exception while filling the precipitation views hides the whole block rather
            // than leaving partial values on a recycled row.
            holder.rainLayout.setVisibility(View.GONE);
        }


        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; with none set, taps on the row are ignored.
                if (clickListener != null) {
                    clickListener.onItemClick(v, position, false);
                }
            }
        });


    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DailyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false));
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public ImageView iconView;
        public RelativeLayout row;
        public TextView rainChanceText;
        public ImageView rainIcon;
        public LinearLayout rainLayout;

        public DailyViewHolder(View view) {
            super(view);
            dayText = (TextView) view.findViewById(R.id.tv_day_of_week);
            iconView = (ImageView) view.findViewById(R.id.iv_summary);
            row = (RelativeLayout) view.findViewById(R.id.rl_day_of_week);

            rainChanceText = (TextView) view.findViewById(R.id.tvRainChanceValue);
            rainIcon = (ImageView) view.findViewById(R.id.ivIconRainChance);
            rainLayout = (LinearLayout) view.findViewById(R.id.llRainChance);

        }
    }

}
