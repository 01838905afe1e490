/*
 * Shows a list of RadarType entries as drop-menu rows, each with a title and an icon. A row whose
 * type string equals the selected type, ignoring case, gets the active icon, active background and
 * black text, and every other row gets the inactive ones with white text. A tap only reports the
 * tapped RadarType to the listener. The highlight moves only when the owner calls setSelectedType,
 * which rebinds the rows. The list is kept by reference, so changes the caller makes to it show up
 * on the next rebind.
 */
package com.valmelin.live.weather.forecast.widget.activities.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.activities.radar.menu.RadarMenuSelectionListener;
import com.valmelin.live.weather.forecast.widget.models.radar.RadarType;

import java.util.List;

public class RadarMenuAdapter extends RecyclerView.Adapter<RadarMenuAdapter.RadarTypeViewHolder> {

    private RadarMenuSelectionListener listener;
    private List<RadarType> radarTypes;
    private Context context;
    /**
     * A null value matches no row, because equalsIgnoreCase(null) is false, so every row is drawn
     * inactive.
     */
    private String selectedType;

    public RadarMenuAdapter(Context context, List<RadarType> radarTypes, RadarMenuSelectionListener listener, String selectedType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    public void setSelectedType(String type) {
        selectedType = type;
        // Rebinding everything repaints both the previously selected row and the new one, since
        // the old row's position is not tracked.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type lets any recycled holder be reused for any position with the one
        // inflated layout.
        return 0;
    }

    @Override
    public RadarTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the item layout's params apply, and attachToRoot is false
        // because RecyclerView attaches the view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RadarTypeViewHolder holder, int position) {
        final RadarType radarType = radarTypes.get(position);
        holder.titleView.setText(radarType.title);

        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(radarType.iconActive);
            holder.containerView.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(radarType.icon);
            holder.containerView.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // A fresh listener on every bind makes a recycled holder report the RadarType at its
        // current position rather than one captured earlier.
        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }


    /**
     * Looks up the row's views once when the holder is created, so binds only set their values.
     */
    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        ViewGroup containerView;

        public RadarTypeViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.tv_type_map_radar);
            this.iconView = view.findViewById(R.id.iv_type_map_radar);
            this.containerView = view.findViewById(R.id.view_type_radar_item);
        }
    }
}
