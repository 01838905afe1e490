/*
 * Binds one bar of a daily temperature chart per BarChartItem in a RecyclerView: each row shows
 * the item's min and max values as text and an image whose height is scaled to the item's
 * progress. onCreateViewHolder inflates the row and ChartViewHolder looks up its three views once;
 * onBindViewHolder fills in the text and then calls setBarHeight.
 */
package com.valmelin.live.weather.forecast.widget.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.ChartViewHolder> {


    private List<BarChartItem> items;
    private Context context;

    public BarChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    public class ChartViewHolder extends RecyclerView.ViewHolder {
        public TextView minTempText;
        public TextView maxTempText;
        public ImageView chartImage;

        public ChartViewHolder(View view) {
            super(view);
            maxTempText = (TextView) view.findViewById(R.id.tv_temp_max);
            minTempText = (TextView) view.findViewById(R.id.tv_temp_min);
            chartImage = (ImageView) view.findViewById(R.id.iv_chart_item_daily);
        }
    }

    @Override
    public void onBindViewHolder(BarChartAdapter.ChartViewHolder holder, int position) {
        StringBuilder minStringBuilder = new StringBuilder();
        StringBuilder maxStringBuilder = new StringBuilder();
        // Each value is prefixed with a space that the trim below removes; on API 21 and above a
        // fixed suffix character is appended, while older versions show the bare number.
        minStringBuilder.append(" ");
        minStringBuilder.append(items.get(position).min);
        maxStringBuilder.append(" ");
        maxStringBuilder.append(items.get(position).max);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            minStringBuilder.append("\u1D52");
            maxStringBuilder.append("\u1D52");
        }
        holder.minTempText.setText(minStringBuilder.toString().trim());
        holder.maxTempText.setText(maxStringBuilder.toString().trim());
        setBarHeight(holder.chartImage, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BarChartAdapter.ChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChartViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false));
    }

    private void setBarHeight(View view, BarChartItem item) {
        try {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // The bar is a share of a 165dp track converted to pixels: for example, with a 330px
            // track, progressMax 10 and progress 4, the height is 330 / 10 * 4 = 132px.
            params.height = UtilsLib.convertDPtoPixel(context, 165) / item.progressMax * item.progress;
            view.setLayoutParams(params);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
