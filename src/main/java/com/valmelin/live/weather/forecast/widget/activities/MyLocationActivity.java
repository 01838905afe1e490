/*
 * Keeps the list of saved places shown by LocationListAdapter in step with Preference, and is the
 * adapter's listener for taps and for changes to the data. Rows are removed through the adapter
 * and then reloaded here in onDataChanged. Rows are added through the search screen and appended
 * in onActivityResult. Both paths call setListChanged, so the result already carries the changed
 * flag if the user simply backs out. A tap builds a new result and carries that flag forward.
 */
package com.valmelin.live.weather.forecast.widget.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.adapters.LocationListAdapter;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.weather.BackHandler;

import java.util.ArrayList;

/**
 * My locations: lists the saved places; a tap returns the place to show (KEY_FORMATTED_ADDRESS),
 * deletes are confirmed first (one row, or the rows picked in selection mode), and the add control
 * opens SearchLocationActivity. A changed list is returned as KEY_ADDRESS_LIST_BE_CHANGED
 * (RESULT_OK, request 110 of MainActivity).
 */
public class MyLocationActivity extends BaseActivity
        implements BackHandler, LocationListAdapter.OnDataChangedListener {
    /**
     * onActivityResult acts only on results that come back with this request code.
     */
    private static final int REQUEST_SEARCH_LOCATION = 1100;

    /**
     * Positions reported by the adapter index into this list, so onItemClick checks them against
     * its size first.
     */
    private final ArrayList<Address> addresses = new ArrayList<>();
    private LocationListAdapter adapter;
    private boolean selectionMode = false;
    /**
     * Remembers that setListChanged ran, because any later setResult replaces the whole result and
     * would otherwise drop the flag.
     */
    private boolean listChanged = false;
    private TextView selectButton;
    private View deleteSelectedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);

        // The list must be filled before the adapter is built and attached.
        addresses.addAll(Preference.getAddressList(this));
        adapter = new LocationListAdapter(this, addresses, false, this, this);
        RecyclerView recyclerView = findViewById(R.id.rv_my_location);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        selectButton = findViewById(R.id.tv_select_my_location);
        deleteSelectedButton = findViewById(R.id.iv_delete_selected_location);
        findViewById(R.id.iv_back_my_location).setOnClickListener(v -> finishOnce());
        findViewById(R.id.iv_add_location).setOnClickListener(v -> startActivityForResult(
                new Intent(this, SearchLocationActivity.class), REQUEST_SEARCH_LOCATION));
        selectButton.setOnClickListener(v -> setSelectionMode(!selectionMode));
        deleteSelectedButton.setOnClickListener(v -> {
            // With nothing picked, a toast is shown and no confirmation dialog opens.
            if (adapter.hasNoSelection()) {
                Toast.makeText(this, R.string.my_location_select_to_delete, Toast.LENGTH_SHORT).show();
            } else {
                adapter.showDeleteDialog(0);
            }
        });
        // Starts outside selection mode, so the delete-selected control is gone and the select
        // label is shown.
        setSelectionMode(false);
    }

    private void setSelectionMode(boolean selection) {
        selectionMode = selection;
        adapter.setSelectionMode(selection);
        selectButton.setText(selection ? R.string.my_location_cancel : R.string.my_location_select);
        deleteSelectedButton.setVisibility(selection ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks the list as changed in the result MainActivity reads.
     */
    private void setListChanged() {
        // Setting RESULT_OK here means MainActivity sees the change even when the screen is left
        // with back and no place is tapped.
        listChanged = true;
        Intent result = new Intent();
        result.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        setResult(Activity.RESULT_OK, result);
    }

    @Override
    public void onDataChanged() {
        // Reloads from Preference rather than editing the list in place, so the rows match what is
        // stored after a delete.
        addresses.clear();
        addresses.addAll(Preference.getAddressList(this));
        setListChanged();
        // In selection mode, the refresh goes through setSelectionMode(false), which also leaves
        // the mode; otherwise the adapter is told directly.
        if (selectionMode) {
            setSelectionMode(false);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean isLongClick) {
        // A position outside the list returns without setting a result or finishing.
        if (position < 0 || position >= addresses.size()) {
            return;
        }
        Intent result = new Intent();
        // For example, if one place is deleted and another is then tapped, the result carries both
        // extras.
        if (listChanged) {
            result.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        }
        result.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
        setResult(Activity.RESULT_OK, result);
        finishOnce();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SearchLocationActivity has already saved the new place; it is appended here the same way.
        if (requestCode == REQUEST_SEARCH_LOCATION && resultCode == Activity.RESULT_OK && data != null
                && data.hasExtra("KEY_ADD_ADDRESS_SEARCH")) {
            addresses.add((Address) data.getSerializableExtra("KEY_ADD_ADDRESS_SEARCH"));
            // The new place goes at the end, so its index is size - 1: three places become four,
            // and position 3 is inserted.
            adapter.notifyItemInserted(addresses.size() - 1);
            setListChanged();
        }
    }
}
