/*
 * Binds one RecyclerView row per forecast day with the day name, an icon and the day's max and min
 * temperatures, shown either as given or converted by WeatherUtils.fahrenheitToCelsius, depending
 * on useRawTemps. Rounded values from 0 to 9 are zero-padded to two digits. A tap on the row goes
 * to the optional summary ItemClickListener without a position, while a tap on the day name goes
 * to the optional BackHandler with the row's position.
 */
package com.valmelin.live.weather.forecast.widget.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.models.weather.DataDay;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.weather.BackHandler;
import com.valmelin.live.weather.forecast.widget.weather.ItemClickListener;

import java.util.ArrayList;

public class TemperatureDayAdapter extends RecyclerView.Adapter<TemperatureDayAdapter.DayViewHolder> {

    private ArrayList<DataDay> days;
    /**
     * When true, the stored temperatures are shown unconverted; when false, they are passed
     * through fahrenheitToCelsius first.
     */
    private boolean useRawTemps;
    private String timeZone;
    protected Context context;

    /**
     * Either listener may be null; each click handler checks before calling it.
     */
    private ItemClickListener summaryListener;
    private BackHandler itemClickListener;

    public TemperatureDayAdapter(Context context,
                                 ArrayList<DataDay> days,
                                 String timeZone,
                                 boolean useRawTemps,
                                 ItemClickListener summaryListener,
                                 BackHandler itemClickListener) {
        this.context = context;
        this.days = days;
        this.useRawTemps = useRawTemps;
        this.timeZone = timeZone;
        this.summaryListener = summaryListener;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, final int position) {
        final DataDay day = days.get(position);
        String name = WeatherUtils.getDayName(day.getTime(), timeZone, context);
        // The day name is underlined only when a BackHandler is present; Html.fromHtml with
        // FROM_HTML_MODE_LEGACY is used from API 24, and the older one-argument overload is used
        // below that.
        if (itemClickListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayText.setText(Html.fromHtml("<u>" + name + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + name + "</u>"));
            }
        } else {
            holder.dayText.setText(name);
        }
        holder.iconView.setImageResource(WeatherUtils.getMinIconRes(day.getIcon()));
        // These rounded values decide the zero padding below; the text rounds the same inputs
        // again, so the check and the displayed number agree.
        long maxFahrenheit = Math.round(day.getTemperatureMax());
        long minFahrenheit = Math.round(day.getTemperatureMin());
        long maxCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));

        if (useRawTemps) {
            // Only rounded values from 0 to 9 get a leading zero: 7.4 shows as "07", -0.4 rounds
            // to 0 and shows as "00", while -3 and 12 stay "-3" and "12".
            if (minFahrenheit < 10 && minFahrenheit >= 0)
                holder.minText.setText("0" + Math.round(day.getTemperatureMin()));
            else
                holder.minText.setText(Math.round(day.getTemperatureMin()) + "");

            if (maxFahrenheit < 10 && maxFahrenheit >= 0)
                holder.maxText.setText("0" + Math.round(day.getTemperatureMax()));
            else
                holder.maxText.setText(Math.round(day.getTemperatureMax()) + "");
        } else {
            // The converted branch pads the same way but after conversion, so a converted value
            // that rounds to 5 shows as "05".
            if (maxCelsius < 10 && maxCelsius >= 0) {
                holder.maxText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else
                holder.maxText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())) + "");


            if (minCelsius < 10 && minCelsius >= 0)
                holder.minText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            else
                holder.minText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())) + "");
        }

        // The row click carries no position, only the view and a false flag.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (summaryListener != null) {
                    summaryListener.onItemClick(v, false);
                }
            }
        });

        // The day label has its own listener, so taps on it are handled here rather than by the
        // row's summary listener.
        holder.dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position, false);
                }
            }
        });

    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        DayViewHolder viewHolder = new DayViewHolder(v);
        return viewHolder;
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView minText;
        public TextView maxText;
        public ImageView iconView;
        public RelativeLayout row;

        public DayViewHolder(View view) {
            super(view);
            dayText = (TextView) view.findViewById(R.id.tvDayItem);
            minText = (TextView) view.findViewById(R.id.tvMinTemperature);
            maxText = (TextView) view.findViewById(R.id.tvMaxTemperature);
            iconView = (ImageView) view.findViewById(R.id.ivIconDay);
            row = (RelativeLayout) view.findViewById(R.id.rl_day);
        }
    }
}
