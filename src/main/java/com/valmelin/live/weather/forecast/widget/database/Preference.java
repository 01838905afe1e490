/*
 * Keeps the user's saved addresses as one JSON array in a private SharedPreferences file under the
 * WEATHER_LIST key. Each change reads the whole list with getAddressList, edits it in memory and
 * writes it all back through saveDataBase, which also stores the update flag through
 * PreferenceHelper.
 */
package com.valmelin.live.weather.forecast.widget.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.valmelin.live.weather.forecast.widget.models.location.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preference {
    public static final String PREFS_NAME = "com.droidteam.weather.WEATHER_APP";
    public static final String WEATHER_LIST = "WEATHER_LIST";

    /**
     * Replaces the stored list with the JSON of addressList, using commit so the write is on disk
     * before the flag step. It then stores ApplicationModules.IS_NEED_UPDATE_ALL through
     * PreferenceHelper.saveKeyWeatherDataCurAllChange. If anything before that throws, the
     * exception is only printed and the flag is not written.
     */
    public static void saveDataBase(Context context, List<Address> addressList) {
        try {
            SharedPreferences settings;
            SharedPreferences.Editor editor;
            settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            editor = settings.edit();

            Gson gson = new Gson();
            String json = gson.toJson(addressList);

            editor.putString(WEATHER_LIST, json);
            editor.commit();
            PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_ALL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addDataBase(Context context, Address address) {
        List<Address> items = getAddressList(context);
        if (items == null) {
            items = new ArrayList<>();
        }
        // Appends to the end, so the new address takes the last position as removeDataBase counts
        // it. Duplicates are not checked.
        items.add(address);
        saveDataBase(context, items);
    }

    public static void removeAddressInDB(Context context, String address) {
        List<Address> items = getAddressList(context);
        if (items == null)
            return;
        // Removes only the first address whose formatted address equals the argument. The list is
        // saved and the flag set even when nothing matched.
        for (int i = 0; i < items.size(); i++) {
            Address item = items.get(i);
            if (item.getFormatted_address().equals(address)) {
                items.remove(i);
                break;
            }
        }
        saveDataBase(context, items);
    }

    public static void removeDataBase(Context context, int position) {

        List<Address> items = getAddressList(context);
        if (items == null)
            return;
        // position must be within 0..size-1 of the stored list. Otherwise ArrayList.remove throws
        // and nothing is saved.
        items.remove(position);
        saveDataBase(context, items);
    }

    /**
     * Returns a new mutable ArrayList on every path. It is empty when the key is absent or parsing
     * fails, so callers can add or remove entries without touching stored data until they save.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        try {
            SharedPreferences settings;
            settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings.contains(WEATHER_LIST)) {
                String jsonFavorites = settings.getString(WEATHER_LIST, null);
                Gson gson = new Gson();
                Address[] favoriteItems = gson.fromJson(jsonFavorites,
                        Address[].class);

                return new ArrayList<>(Arrays.asList(favoriteItems));
            } else
                return new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
