/*
 * Lists saved locations in a RecyclerView and handles deleting them in two modes. In normal mode
 * each row shows a delete icon, and a tap on the row reports its position to the BackHandler. In
 * selection mode the icon is hidden and taps toggle the row's formatted address in
 * selectedAddresses, which drives the highlight. Deleting goes through a confirmation dialog that
 * either removes one location by position or removes every selected address from storage, and both
 * paths end by calling the OnDataChangedListener.
 */
package com.valmelin.live.weather.forecast.widget.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.weather.BackHandler;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.LocationViewHolder> {

    private Context context;
    private ArrayList<Address> addresses = new ArrayList<>();
    private boolean selectionMode = false;
    /**
     * Selection is keyed by formatted address text, not by position, so two entries with the same
     * text are selected and highlighted together.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    private BackHandler itemClickListener;
    private OnDataChangedListener dataChangedListener;

    /**
     * Called after stored locations are removed so the owner can react to the change.
     */
    public interface OnDataChangedListener {
        void onDataChanged();
    }

    public LocationListAdapter(Context context,
                               ArrayList<Address> addresses,
                               boolean selection,
                               BackHandler clickListener,
                               OnDataChangedListener dataChangedListener) {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selection;
        this.itemClickListener = clickListener;
        this.dataChangedListener = dataChangedListener;

    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * Removes each selected address from storage by its text and then clears the selection; the
     * in-memory addresses list is not changed here.
     */
    private void deleteSelected() {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        dataChangedListener.onDataChanged();
    }

    public boolean hasNoSelection() {
        return selectedAddresses.isEmpty();
    }


    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location,
                parent, false);
        LocationViewHolder viewHolder = new LocationViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, final int position) {

        // The background is reset first because holders are recycled, and a row may still carry
        // the highlight colour from another address.
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));
        if (selectionMode) {
            holder.deleteIcon.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }

        holder.locationText.setText(addresses.get(position).getFormatted_address());

        // setup item click listeners
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at this bind; the icon is only visible outside
                // selection mode.
                showDeleteDialog(position);
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    itemClickListener.onItemClick(v, position, false);
                }
            }
        });
    }

    private void toggleSelection(String currentAddress) {
        if (selectedAddresses.contains(currentAddress)) {
            selectedAddresses.remove(currentAddress);
        } else {
            selectedAddresses.add(currentAddress);
        }
        // The whole list is rebound so that onBindViewHolder repaints the highlight for the
        // toggled row.
        notifyDataSetChanged();
    }

    /**
     * Removes one entry from both the adapter list and storage using the same index, so it relies
     * on the stored entries being indexed the same way as addresses.
     */
    private void deleteLocation(int position) {
        addresses.remove(position);
        Preference.removeDataBase(context, position);
        notifyItemRemoved(position);
        // Rows after the removed one are rebound so their click listeners pick up their new,
        // shifted positions instead of the ones captured earlier.
        notifyItemRangeChanged(position, addresses.size());
        dataChangedListener.onDataChanged();
    }

    /**
     * Switching mode in either direction drops any selection and rebinds every row, so the delete
     * icons and highlights match the new mode.
     */
    public void setSelectionMode(boolean selection) {
        selectionMode = selection;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }


    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView locationText;
        private ImageView deleteIcon;
        private LinearLayout container;

        public LocationViewHolder(View itemView) {
            super(itemView);
            locationText = (TextView) itemView.findViewById(R.id.tvInfoLocation);
            deleteIcon = (ImageView) itemView.findViewById(R.id.ivDelete);
            container = (LinearLayout) itemView.findViewById(R.id.ll_my_location);
        }

    }

    public void showDeleteDialog(final int position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.dialog_delete_address);

        alertDialogBuilder
                .setMessage(R.string.dialog_msg_delete_address)
                .setPositiveButton(R.string.dialog_button_delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // In selection mode the confirmation deletes every selected
                                // address and ignores position; otherwise only the location at
                                // position is deleted.
                                if (selectionMode) {
                                    deleteSelected();
                                } else {
                                    deleteLocation(position);
                                }
                            }
                        })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes the caller makes affect what
     * is highlighted.
     */
    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * Replaces the selection list by reference; rows are not rebound here, so the highlight only
     * updates on the next bind.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

}
