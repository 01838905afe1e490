/*
 * Stores and reads geocoded places and loads city lists into the app database. Places live in one
 * JSON object in shared preferences under "GEO_PLACES", keyed by a "lat,lon" string. savePlace
 * writes on a background thread, and loadPlace reads on the caller's thread. City text records are
 * parsed into FamousCity or LocalCity lists and inserted in one batch through ApplicationModules.
 * ensureLocalCitiesLoaded reads a country's city asset and inserts it only when the local table is
 * still empty.
 */
package com.valmelin.live.weather.forecast.widget.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.models.FamousCity;
import com.valmelin.live.weather.forecast.widget.models.GeoPlace;
import com.valmelin.live.weather.forecast.widget.models.LocalCity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CityRepository {
  /**
   * Returns at once; the read-modify-write of the preference runs on the shared AsyncTask thread
   * pool.
   */
  public static void savePlace(Context context, GeoPlace place) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        String placesJson = SharedPreference.getString(context, "GEO_PLACES", "{}");
        try {
          JSONObject places = new JSONObject(placesJson);
          StringBuilder builder = new StringBuilder();
          // The key is built from the doubles' string forms. For example, 21.03 and 105.85 give
          // "21.03,105.85".
          builder.append(place.latitude).append(",").append(place.longitude);
          // An existing entry is never overwritten, so a place saved once for a coordinate stays
          // as it was.
          if (!places.has(builder.toString().trim())) {
            Gson gson = new Gson();
            String json = gson.toJson(place);
            JSONObject placeJson = new JSONObject(json);
            DebugLog.loge("Save Place:\n" + placeJson.toString());
            places.put(builder.toString().trim(), placeJson);
            SharedPreference.setString(context, "GEO_PLACES", places.toString());
          }
        } catch (Exception e) {
          DebugLog.loge(e);
        }
        return null;
      }
      // execute AsyncTask parallel with others
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public static void insertFamousCities(Context context, String data) {
    try {
      DebugLog.logd("insertFamousCities: \n" + data);
      if (context == null) return;

      if (data == null || data.isEmpty()) return;
      // Records are separated by the literal "[dev]"; fields are separated by ";" and wrapped in
      // quotes, with country, city, latitude and longitude at indices 1 to 4. A record with
      // fewer fields, or without numbers there, is skipped.
      String[] cities = data.split("\\[dev\\]");

      // Records that fail to parse are logged and skipped, so the batch holds only the good ones.
      // If every record fails, an empty list is still passed to insertFamousCity.
      List<FamousCity> cityList = new ArrayList<>();
      for (int i = 0; i < cities.length; i++) {
        try {
          String[] cityLine = cities[i].split("\\;");
          String strCountry = cityLine[1].replaceAll("\"", "");
          String strCity = cityLine[2].replaceAll("\"", "");
          String address_name = strCity + ", " + strCountry;
          double latitude = Double.parseDouble(cityLine[3].replaceAll("\"", ""));
          double longitude = Double.parseDouble(cityLine[4].replaceAll("\"", ""));
          // When city and country match, the name is not doubled. Country "Singapore" with city
          // "Singapore" gives "Singapore", while "Hanoi" in "Vietnam" gives "Hanoi, Vietnam".
          if (strCity.equals(strCountry)) {
            address_name = strCountry;
          }
          FamousCity city = new FamousCity();
          city.address_name = address_name;
          // search_name is the same text with diacritics removed, so searches can match accented
          // names.
          city.search_name = WeatherUtils.removeDiacritics(address_name);
          city.city_name = strCity;
          city.country_name = strCountry;
          city.latitude = latitude;
          city.longitude = longitude;
          cityList.add(city);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
          DebugLog.loge(e);
        }
      }
      ApplicationModules.getInstants().insertFamousCity(context, cityList);
    } catch (Exception e) {
      DebugLog.loge(e);
    }
  }

  /**
   * Uses the same record format as insertFamousCities. Here, though, the address is always "city,
   * country", even when the two are equal.
   */
  public static void insertLocalCities(Context context, String cityAsset) {
    try {
      if (context == null || cityAsset == null || cityAsset.isEmpty()) return;
      String[] cities = cityAsset.split("\\[dev\\]");

      List<LocalCity> cityList = new ArrayList<>();
      for (int i = 0; i < cities.length; i++) {
        try {
          String[] cityLine = cities[i].split("\\;");
          String strCountry = cityLine[1].replaceAll("\"", "");
          String strCity = cityLine[2].replaceAll("\"", "");
          String address_name = strCity + ", " + strCountry;
          double latitude = Double.parseDouble(cityLine[3].replaceAll("\"", ""));
          double longitude = Double.parseDouble(cityLine[4].replaceAll("\"", ""));
          LocalCity city = new LocalCity();
          city.address_name = address_name;
          city.search_name = WeatherUtils.removeDiacritics(address_name);
          city.city_name = strCity;
          city.country_name = strCountry;
          city.latitude = latitude;
          city.longitude = longitude;
          cityList.add(city);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
          DebugLog.loge(e);
        }
      }

      ApplicationModules.getInstants().insertLocalCities(context, cityList);
    } catch (Exception e) {
      DebugLog.loge(e);
    }
  }

  /**
   * The key is built from lat and lon as given, so they must match the double string forms used by
   * savePlace. For example, "21.0" matches but "21" does not. Returns null when the key is absent
   * or the stored JSON fails to parse.
   */
  public static GeoPlace loadPlace(Context context, String lat, String lon) {
    StringBuilder builder = new StringBuilder();
    String placesJson = SharedPreference.getString(context, "GEO_PLACES", "{}");
    builder.append(lat).append(",").append(lon);
    try {
      JSONObject places = new JSONObject(placesJson);
      if (places.has(builder.toString().trim())) {
        JSONObject item = places.getJSONObject(builder.toString().trim());
        Type type = new TypeToken<GeoPlace>() {
        }.getType();
        Gson gson = new Gson();
        GeoPlace place = gson.fromJson(String.valueOf(item), type);
        DebugLog.loge("Get Place:\n" + item);
        return place;
      }
    } catch (Exception e) {
      DebugLog.loge(e);
    }
    return null;
  }

  /**
   * The argument is matched case-insensitively against CountryList.countries, so "vietnam" matches
   * "Vietnam". Nothing happens for a name not in the list.
   */
  public static void ensureLocalCitiesLoaded(Context context, String city) {
    try {
      if (context == null || city == null || city.isEmpty()) return;
      for (int i = 0; i < CountryList.countries.length; i++) {
        if (CountryList.countries[i].equalsIgnoreCase(city)) {
          List<LocalCity> localCityList =
              ApplicationModules.getInstants().getLocalCities(context);
          // The asset is read and inserted only when the local city table is empty, so repeated
          // calls do not insert duplicates.
          if (localCityList == null || localCityList.isEmpty()) {
            String citiesAsset = WeatherUtils.readCityAsset(context, city);
            insertLocalCities(context, citiesAsset);
          }
          return;
        }
      }
    } catch (Exception e) {
      DebugLog.loge(e);
    }
  }
}
