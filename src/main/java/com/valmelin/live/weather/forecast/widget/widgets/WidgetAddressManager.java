package com.valmelin.live.weather.forecast.widget.widgets;

import android.content.Context;

import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the saved place each home-screen widget shows: the one stored for its id in
 * WidgetStateStore, moved on by next and previous, and reads that place's cached weather.
 */
public class WidgetAddressManager {

    public void showNextAddress(Context context, int widgetId) {
        moveAddress(context, widgetId, 1);
    }

    public void showPreviousAddress(Context context, int widgetId) {
        moveAddress(context, widgetId, -1);
    }

    /**
     * The place stored for the widget while it is still saved; otherwise the place at index (the
     * last one when index is past the end), which is then stored for the widget. Null when no
     * place with coordinates is saved.
     */
    public Address loadAddressForWidget(Context context, int index, int widgetId) {
        List<Address> addresses = getAddresses(context);
        if (addresses.isEmpty()) {
            return null;
        }
        // Matches the widget's stored key against the current list. A place removed since, or
        // never stored, gives -1.
        int position = indexOf(addresses, WidgetStateStore.getAddressId(context, widgetId));
        if (position < 0) {
            // Clamped into range. With 3 places, index 7 picks 2 and index -1 picks 0.
            position = Math.max(0, Math.min(index, addresses.size() - 1));
            // Storing the pick means later calls return the same place, whatever index they pass.
            WidgetStateStore.setAddressId(context, widgetId, getAddressId(addresses.get(position)));
        }
        return addresses.get(position);
    }

    /**
     * The cached weather of the place with this "lat,lng" key. Reads storage: call it off the main
     * thread.
     */
    public WeatherEntity fetchWeatherData(Context context, String addressId) {
        // Without a key there is no place to read weather for.
        if (addressId == null) {
            return null;
        }
        return ApplicationModules.getInstants().getWeatherData(context, addressId);
    }

    private void moveAddress(Context context, int widgetId, int step) {
        List<Address> addresses = getAddresses(context);
        if (addresses.isEmpty()) {
            return;
        }
        int position = indexOf(addresses, WidgetStateStore.getAddressId(context, widgetId));
        // Wraps around. With 3 places, next from 2 goes to 0 and previous from 0 goes to 2; adding
        // size keeps 0 - 1 from going negative. A widget with no valid stored place starts at 0
        // whatever the step.
        position = position < 0 ? 0 : (position + step + addresses.size()) % addresses.size();
        WidgetStateStore.setAddressId(context, widgetId, getAddressId(addresses.get(position)));

        // Runs after the new key is stored, so whatever it notifies reads the new place.
        WeatherUtils.notifyAddressListChanged(context);
    }

    /**
     * The saved places in the app's order (the current place first when that setting is on),
     * without those that have no coordinates yet.
     */
    private List<Address> getAddresses(Context context) {
        List<Address> addresses = new ArrayList<>();
        List<Address> saved = ApplicationModules.getAddressList(context);
        if (saved != null) {
            // Walks a copy, so the returned list is separate from the saved one.
            for (Address address : new ArrayList<>(saved)) {
                // Places without coordinates are dropped because their key is built from latitude
                // and longitude, and getAddressId dereferences both.
                if (address != null && address.getGeometry() != null
                        && address.getGeometry().getLocation() != null) {
                    addresses.add(address);
                }
            }
        }
        return addresses;
    }

    /**
     * Linear search by key. It returns -1 when the key is null or no place matches, and the first
     * match wins when keys repeat.
     */
    private int indexOf(List<Address> addresses, String addressId) {
        if (addressId != null) {
            for (int i = 0; i < addresses.size(); i++) {
                if (addressId.equals(getAddressId(addresses.get(i)))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The same key form that fetchWeatherData and the weather cache are read with.
     */
    private String getAddressId(Address address) {
        return WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());
    }
}
