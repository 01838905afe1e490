/*
 * Feeds a list of search-result addresses into an AdapterView, one row per address showing its
 * formatted text. getView inflates a row only when no recycled view is passed in, keeps its two
 * child views in a SearchViewHolder stored as the view's tag, and attaches a click listener on
 * each bind that reports the row's position to the supplied BackHandler with a false flag.
 */
package com.valmelin.live.weather.forecast.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.weather.BackHandler;

import java.util.ArrayList;

public class AddressSearchAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Address> addresses;
    private BackHandler clickListener;


    public AddressSearchAdapter(Context context,
                                ArrayList<Address> addresses, BackHandler clickListener) {

        this.context = context;
        this.addresses = addresses;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only stays tied to an address while the list is
        // not reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;

        // A null convertView means no recycled row is available; otherwise the holder saved in the
        // tag is reused, so each row view is inflated and searched only once.
        if (convertView == null) {
            holder = new SearchViewHolder();

            LayoutInflater layoutInflator = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflator.inflate(R.layout.item_search_location, null);
            holder.addressText = (TextView) convertView.findViewById(R.id.tv_info_location_search);
            holder.container = (LinearLayout) convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        Address address = addresses.get(position);
        holder.addressText.setText(address.getFormatted_address());

        // The listener is replaced on every bind so a recycled row reports its new position, not
        // the one it was first built for.
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickListener.onItemClick(v, position, false);
            }
        });
        return convertView;
    }

    public class SearchViewHolder {
        TextView addressText;
        LinearLayout container;
    }
}
