/*
 * Builds the radar-type drop-down by inflating a layout and filling a list from RadarTypeProvider.
 * It restores the saved type from PreferenceHelper and shows the entries in a two-column grid
 * through RadarMenuAdapter. The view is also the adapter's selection listener: a tap is checked
 * for network, saved, repainted in the adapter and then passed to the outer RadarTypeListener. The
 * constructor runs initView, where loadRadarTypes must come before setupRecyclerView because the
 * adapter receives the list and the selected type when it is built.
 */
package com.valmelin.live.weather.forecast.widget.activities.radar.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.activities.radar.RadarTypeListener;
import com.valmelin.live.weather.forecast.widget.activities.radar.adapter.RadarMenuAdapter;
import com.valmelin.live.weather.forecast.widget.base.BaseCustomView;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.radar.RadarType;
import com.valmelin.live.weather.forecast.widget.util.radar.RadarTypeProvider;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarMenuView extends BaseCustomView implements RadarMenuSelectionListener {

    private RadarTypeListener listener;
    private RecyclerView recyclerView;
    private View menuView;
    private RadarMenuAdapter adapter;

    /**
     * The adapter holds this same list instance, so it is cleared and refilled rather than
     * reassigned.
     */
    private List<RadarType> radarTypes = new ArrayList<>();
    private Context context;
    private String selectedType = "";

    public RadarMenuView(Context context, RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        initView();
    }

    private void loadRadarTypes() {
        radarTypes.clear();
        radarTypes.addAll(RadarTypeProvider.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);

        // With no saved type, the first provided entry becomes the default and is saved. This
        // expects the provider to return at least one entry, since get(0) on an empty list throws.
        if (selectedType.isEmpty()) {
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    protected void setupRecyclerView() {
        adapter = new RadarMenuAdapter(context, radarTypes, this, selectedType);
        recyclerView = menuView.findViewById(R.id.rv_drop_menu);

        // Two columns, so for example five types fill three rows with the last row half full.
        GridLayoutManager mDynamicLayoutManager = new GridLayoutManager(this.context, 2);
        recyclerView.setLayoutManager(mDynamicLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    public void initView() {
        // The layout is inflated with no parent and then added here, so its root layout_
        // attributes are not applied during inflation.
        menuView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        this.addView(menuView);
        loadRadarTypes();
        setupRecyclerView();
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
        // Without a connection the tap only shows a toast, and the saved preference, the
        // highlighted row and the outer listener are all left unchanged.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        selectedType = type.type;
        // The type is saved before the adapter and the outer listener are told, so anything that
        // reads the preference during the callback already sees the new type.
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        listener.onRadarTypeSelected(type);
    }

}
