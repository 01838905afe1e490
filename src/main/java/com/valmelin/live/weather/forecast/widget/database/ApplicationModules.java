/*
 * Keeps the weather app's saved data in shared preferences: the followed address list, weather and
 * hourly weather as Gson JSON per key, famous and local city lists, and three JSON maps of past
 * address searches. getAddressList rebuilds a static cached list when a change code is set and
 * resets the code to IS_NO_UPDATE. Each weather save also updates a key-to-time map, which drops
 * old keys at intervals. getWeatherData starts one-off background moves of older stored weather
 * into the current store. searchLocal matches typed text against past searches and both city lists
 * off the main thread.
 */
package com.valmelin.live.weather.forecast.widget.database;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.valmelin.live.weather.forecast.widget.BuildFlags;
import com.valmelin.live.weather.forecast.widget.models.FamousCity;
import com.valmelin.live.weather.forecast.widget.models.LocalCity;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.location.Geometry;
import com.valmelin.live.weather.forecast.widget.models.location.Location;
import com.valmelin.live.weather.forecast.widget.models.search.SearchAddress;
import com.valmelin.live.weather.forecast.widget.models.search.SearchAddressEntity;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationModules {
	private static final String WEATHER_DATA = "WEATHER_DATA";
	private static final String WEATHER_DATA_IS_FIRST_TIME = "WEATHER_DATA_IS_FIRST_TIME";
	private static final String WEATHER_DATA_IS_FIRST_TIME_V3 = "WEATHER_DATA_IS_FIRST_TIME_V3";

	private static final String FAMOUS_CITIES = "FAMOUS_CITIES_DATA";
	private static final String LOCAL_CITIES = "LOCAL_CITIES_DATA";
	private static final String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";
	private static final String ADDRESS_NAME_SEARCH = "ADDRESS_NAME_SEARCH";
	private static final String ADDRESS_KEY_SEARCH = "ADDRESS_KEY_SEARCH";

	private static final String HOURLY_WEATHER_DATA_BY_TIME = "HOURLY_WEATHER_DATA_BY_TIME";
	private static String syncConvertDate = "syncConvertDate";
	private static ApplicationModules applicationModules;
	private static final long defaultDayToDel = 706400000L;
	//dung singleton la vi Static Object se ton tai suot khi app con ton tai
	//tranh load lai list
	private static List<Address> listAddress;
	/**
	 * Values of the change code read by getAddressList: 0 means reuse the cached list, 1 means
	 * re-read only the current address, 2 means reload the saved addresses.
	 */
	public static int IS_NO_UPDATE = 0;
	public static int IS_NEED_UPDATE_CURRENT = 1;
	public static int IS_NEED_UPDATE_ALL = 2;
	//list following before update widget.
	private static List<Address> mListAddress;
	private static Address currentAddress;//cache current address be4 update widget

	/**
	 * "CURRENT_ADDRESS" selects the current-location entry whatever its formatted address, so an
	 * id built by getAddressId always finds its address again here.
	 */
	public static Address getAddressByName(Context context, String addressName) {
		if (context == null || addressName == null) return null;
		List<Address> listAddress = getAddressList(context);
		if (listAddress != null && !listAddress.isEmpty()) {
			for (Address address : listAddress) {
				if (addressName.equals(address.getFormatted_address())
						|| (address.isCurrentAddress && addressName.equals("CURRENT_ADDRESS"))) {
					return address;
				}
			}
		}
		return null;
	}

	/**
	 * Builds the same id that getAddressByName accepts. A current-location entry gets the fixed id
	 * "CURRENT_ADDRESS", and any other address gets its trimmed formatted address.
	 */
	public static String getAddressId(Address address){
		try {
			StringBuilder builder = new StringBuilder();
			if(address.isCurrentAddress){
				builder.append("CURRENT_ADDRESS");
			}else {
				builder.append(address.getFormatted_address());
			}
			return builder.toString().trim();
		}catch (Exception e){
			DebugLog.loge(e);
		}
		return "";
	}

	/**
	 * return instances of list Address and have to be sync
	 *
	 * @param context
	 * @return
	 */
	public static synchronized List<Address> getAddressList(Context context) {
		PreferenceHelper preferenceHelper = new PreferenceHelper();
		int updateRequestCode = preferenceHelper.getKeyWeatherDataCurAllChange(context);
		// A zero code with an empty or unset cache does not return here. It falls through to the
		// last branch and rebuilds everything.
		if (updateRequestCode == IS_NO_UPDATE
				&& mListAddress != null
				&& mListAddress.size() != 0) {
			return mListAddress;
		}else if(updateRequestCode == IS_NEED_UPDATE_CURRENT
				|| updateRequestCode == IS_NEED_UPDATE_ALL){
			// The old list is cleared before it is replaced, so any caller still holding it sees
			// it empty instead of out of date.
			if(mListAddress != null){
				mListAddress.clear();
			}
			mListAddress = new ArrayList<>();

			// Under code 1, the saved addresses are read from preferences only if no list was
			// loaded yet in this process. Only the current address is read again.
			if(updateRequestCode == IS_NEED_UPDATE_CURRENT) {
				currentAddress = getCurrentAddressOrPlaceholder(context);
				if(listAddress == null){
					listAddress = new ArrayList<>();
					listAddress.addAll(Preference.getAddressList(context));
				}
			}

			if(updateRequestCode == IS_NEED_UPDATE_ALL){
				if(listAddress!= null) {
					listAddress.clear();
				}
				listAddress = new ArrayList<>();
				listAddress.addAll(Preference.getAddressList(context));
				// Under code 2 a current address already cached is reused rather than read again; with
				// none saved, the same placeholder as under code 1 keeps the slot.
				if(currentAddress == null){
					currentAddress = getCurrentAddressOrPlaceholder(context);
				}
			}
			// The current entry goes at index 0, ahead of the saved addresses, only while the
			// current-location setting is on. Both codes 1 and 2 set currentAddress before this
			// line.
			if(preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
				mListAddress.add(currentAddress);
			}
			mListAddress.addAll(listAddress);
			// Resetting the code means the next call returns this same list instance without
			// reading preferences.
			preferenceHelper.saveKeyWeatherDataCurAllChange(context, IS_NO_UPDATE);
			return mListAddress;
		}else {
			// Handles any other code value, or code 0 with no cached list. It reloads both the
			// current address and the saved addresses.
			try {
				if(listAddress!= null) {
					listAddress.clear();
				}
				listAddress = new ArrayList<>();
				mListAddress = new ArrayList<>();

				if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
					currentAddress = getCurrentAddressOrPlaceholder(context);
					mListAddress.add(currentAddress);
				}
				listAddress.addAll(Preference.getAddressList(context));
				mListAddress.addAll(listAddress);
				preferenceHelper.saveKeyWeatherDataCurAllChange(context, IS_NO_UPDATE);
			} catch (Exception e) {
				DebugLog.loge(e);
				// On failure the caller gets a fresh empty list, while mListAddress keeps whatever
				// was added before the exception.
				return new ArrayList<>();
			}
		}
		return mListAddress;
	}

	public static Address getCurrentAddress(Context context){
		try {
			Type type = new TypeToken<Address>() {
			}.getType();
			return  (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, context);
		}catch (Exception e){
			DebugLog.loge(e);
			return null;
		}
	}

	/**
	 * A missing saved address, or one without geometry, becomes an empty Address marked as
	 * current, so the current-location slot is never null.
	 */
	private static Address getCurrentAddressOrPlaceholder(Context context) {
		Address address = getCurrentAddress(context);
		if (address == null || address.getGeometry() == null) {
			address = new Address();
			address.isCurrentAddress = true;
		}
		return address;
	}

	/**
	 * Created lazily on the first call. The save, conversion and search tasks are inner classes,
	 * so they need this instance.
	 */
	public static ApplicationModules getInstants() {
		if (applicationModules == null) {
			applicationModules = new ApplicationModules();
		}
		return applicationModules;
	}

	public List<FamousCity> getFamousCities(Context context) {
		try {
			if (context == null)
				return new ArrayList<>();
			String famousCitiesJson = SharedPreference.getString(context, FAMOUS_CITIES, "");
			// An empty stored string, the default, gives an empty list without calling Gson.
			if (!famousCitiesJson.isEmpty()) {
				Type type;
				Gson gson;
				List<FamousCity> famousCities = new ArrayList<>();
				if (!famousCitiesJson.isEmpty()) {
					type = new TypeToken<List<FamousCity>>() {
					}.getType();
					gson = new Gson();
					famousCities = gson.fromJson(famousCitiesJson, type);
				}
				return famousCities;
			}
		}catch (Exception e){
			DebugLog.loge(e);
		}
		return new ArrayList<>();
	}
	public List<LocalCity> getLocalCities(Context context) {
		try {
			if (context == null)
				return new ArrayList<>();
			String listCityJson = SharedPreference.getString(context, LOCAL_CITIES, "");
			if (!listCityJson.isEmpty()) {
				Type type;
				Gson gson;
				List<LocalCity> localCities = new ArrayList<>();
				if (!listCityJson.isEmpty()) {
					type = new TypeToken<List<LocalCity>>() {
					}.getType();
					gson = new Gson();
					localCities = gson.fromJson(listCityJson, type);
				}
				return localCities;
			}
		}catch (JsonSyntaxException e){
		}
		return new ArrayList<>();
	}

	public JSONObject getAddressSearched(Context context){
		try {
			if(context != null){
			// With nothing stored, the "{}" default parses to an empty object. A context of null
			// or a parse failure also gives an empty object.
			String addressSearched = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
				return new JSONObject(addressSearched);
		}
		}catch (Exception e){}
		return new JSONObject();
	}

	public WeatherEntity getWeatherData(Context context, String address_name) {
		if(context != null){
			// A stored entry in the current store wins. Otherwise the else branch below may run
			// one of the two data conversions.
			String weatherJson = PreferenceHelper.getWeatherData(context, address_name);
			if (weatherJson != null) {
				WeatherEntity weatherEntity;
				try {
					Type type = new TypeToken<WeatherEntity>() {}.getType();
					weatherEntity = new Gson().fromJson(weatherJson, type);
				}catch (Exception e){
					weatherEntity = null;
					e.printStackTrace();
				}
				return weatherEntity;
			} else {
				try {
					// On the first call ever, the flag is cleared before the old single blob is
					// read. The blob's conversion is queued in the background, and this call
					// parses the blob itself to answer right away.
					if (SharedPreference.getBoolean(context, WEATHER_DATA_IS_FIRST_TIME, true)) {
						SharedPreference.setBoolean(context, WEATHER_DATA_IS_FIRST_TIME, false);
						String oldData = SharedPreference.getString(context, WEATHER_DATA, "{}");
						if (oldData != null && !oldData.equalsIgnoreCase("{}")) {
							new AsyncTaskConvertNewWeatherData(context).execute(oldData);
							JSONObject jsonObject = new JSONObject(oldData);
							if (jsonObject.has(address_name)) {
								DebugLog.logd("Exist data for: " + address_name);
								Type type = new TypeToken<WeatherEntity>() {}.getType();
								return new Gson().fromJson(String.valueOf(jsonObject.get(address_name)), type);
							}
						}
					} else if(SharedPreference.getBoolean(context, WEATHER_DATA_IS_FIRST_TIME_V3, true)){
						new AsyncConvertToV3(context).execute();
					}
				} catch (Exception e) {
					DebugLog.loge(e);
				} catch (OutOfMemoryError e) {
					DebugLog.loge(e);
				}
			}
		}
		return null;
	}

	public void saveWeatherData(final Context context, final String key, final WeatherEntity weatherEntity) {
		try {
			synchronized (this) {
				// The lock is held only while the task is queued. The write itself runs later on
				// the task's background thread.
				new AsyncTaskSaveWeatherData(context, key, weatherEntity).execute("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void insertFamousCity(Context context, List<FamousCity> listFamousCity) {
		try {
			if (context != null && listFamousCity != null) {
				String jsonCacheInfo = new Gson().toJson(listFamousCity);
				DebugLog.logd("cities: " + listFamousCity.size());
				SharedPreference.setString(context, FAMOUS_CITIES, jsonCacheInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void insertLocalCities(Context context, List<LocalCity> localCities) {
		try {
			if (context != null && localCities != null) {
				String jsonCacheInfo = new Gson().toJson(localCities);
				SharedPreference.setString(context, LOCAL_CITIES, jsonCacheInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveAddressSearched(Context context, SearchAddress searchAddresses){
		try {
			// A null result list saves nothing. All three maps are read, extended and written back
			// as a whole.
			if(context != null && searchAddresses != null && searchAddresses.results != null) {
			String addressSearched = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
			String addressSearchedMap = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
			String keySearchMap = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");

			JSONObject jsonObject = new JSONObject(addressSearched);
			JSONObject jsonNameMap = new JSONObject(addressSearchedMap);
			JSONObject jsonkeyMap = new JSONObject(keySearchMap);

				for(int i=0; i < searchAddresses.results.size(); i++) {
					String data = new Gson().toJson(searchAddresses.results.get(i));

					// Each result is keyed by latitude, "ll", then longitude, so a result at 21.0,
					// 105.8 is stored under "21.0ll105.8". A later result with the same
					// coordinates replaces the earlier one.
					StringBuilder keyName = new StringBuilder();
					keyName.append(searchAddresses.results.get(i).latitude);
					keyName.append("ll");
					keyName.append(searchAddresses.results.get(i).longitude);
					jsonObject.put(keyName.toString().trim(), new JSONObject(data));
					// Maps the result's diacritic-free name to its coordinate key.
					jsonNameMap.put(WeatherUtils.removeDiacritics(searchAddresses.results.get(i).address_name), keyName.toString().trim());
					// Maps the diacritic-free query text to a coordinate key. Because put
					// overwrites, a query with three results keeps only the third result's key in
					// this map, while the name map keeps all three.
					jsonkeyMap.put(WeatherUtils.removeDiacritics(searchAddresses.key), keyName.toString().trim());
				}

				DebugLog.logd("rootData: " + jsonObject);
				DebugLog.logd("mapAddressName: " + jsonNameMap);
				DebugLog.logd("mapKeySearch: " + jsonkeyMap);
				SharedPreference.setString(context, ADDRESS_SEARCHED, jsonObject.toString());
				SharedPreference.setString(context, ADDRESS_NAME_SEARCH, jsonNameMap.toString());
				SharedPreference.setString(context, ADDRESS_KEY_SEARCH, jsonkeyMap.toString());
			}
		}catch (Exception e){
			DebugLog.loge(e);
		}catch (OutOfMemoryError e){
		}
	}

	/**
	 * Copies each key listed in the key-to-time map from its plain per-key preference into
	 * PreferenceHelper's weather store. Keys with no stored value are skipped.
	 */
	private void loadV2toV3Data(Context context) {
		try {
			JSONObject jsonObject = new JSONObject(PreferenceHelper.getKeyMapWeatherData(context));
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				final String keyName = iterator.next();
				String weatherData = SharedPreference.getString(context, keyName, null);
				if (weatherData != null) {
					PreferenceHelper.saveWeatherData(context, keyName, weatherData);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//kiem traxem DB cu co ton tai khong, neu co thi save ra SharePref moi.
	public boolean loadAndSaveOldWeatherData(Context context, String oldDataStr) {
		try {
			// Each top-level key of the old blob becomes its own entry, either in the plain
			// per-key store or in PreferenceHelper's store, depending on
			// BuildFlags.legacyStoreEnabled.
			JSONObject jsonObject = new JSONObject(oldDataStr);
			Iterator<String> iterator = jsonObject.keys();
			Map<String, Long> mapKey = new HashMap<>();
			while (iterator.hasNext()) {
				final String keyName = iterator.next();
				String value = String.valueOf(jsonObject.get(keyName));
				if (BuildFlags.legacyStoreEnabled) {
					SharedPreference.setString(context, keyName, value);
				} else {
					PreferenceHelper.saveWeatherData(context, keyName, value);
				}
				//gan gia tri last save update cu de phuc vu viec xoa cac data cu trong PRef
				mapKey.put(keyName, System.currentTimeMillis());
			}
			// Clearing the flag and nulling the WEATHER_DATA blob means getWeatherData does not
			// start this conversion again. A conversion task queued earlier sees the null blob and
			// skips the work.
			SharedPreference.setBoolean(context, WEATHER_DATA_IS_FIRST_TIME, false);
			PreferenceHelper.saveKeyMapWeatherData(context, new JSONObject(mapKey).toString());
			SharedPreference.setString(context, WEATHER_DATA, null);
		} catch (Exception e) {
			DebugLog.loge(e);
		}
		// The result is true even when parsing failed and nothing was moved.
		return true;
	}

	/**
	 * @param context
	 * @param keyName
	 * @param currentTimeMillis
	 * @param needUpdateLastUpdate drop entries older than defaultDayToDel and reset the last update time
	 * this called whenever save new item.
	 */
	private boolean saveMapKey(Context context, String keyName, long currentTimeMillis, boolean needUpdateLastUpdate) {
		// Rebuilds the key-to-time map from scratch, so a stored key that is not copied into
		// mapKey is dropped from it.
		Map<String, Long> mapKey = new HashMap<>();
		try {
			JSONObject jsonObject = new JSONObject(PreferenceHelper.getKeyMapWeatherData(context));
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				final String keyNameSub = iterator.next();
				long savedTime = (Long) jsonObject.get(keyNameSub);
				// For example, with now at 1,000,000,000 and a saved time of 200,000,000, the gap
				// of 800,000,000 is more than 706,400,000. The key's preference is removed and the
				// key leaves the map. Without needUpdateLastUpdate, every key is kept.
				if (needUpdateLastUpdate && currentTimeMillis - savedTime > defaultDayToDel) {
					PreferenceManager.getDefaultSharedPreferences(context).edit().remove(keyNameSub).commit();
					continue;
				}
				mapKey.put(keyNameSub, savedTime);
			}
			if (needUpdateLastUpdate) {
				PreferenceHelper.saveKeyMapLastUpdateWeatherData(context, currentTimeMillis);
			}
			// The key being saved is always stamped with the current time after the pruning, so it
			// is never dropped by this same call.
			mapKey.put(keyName, currentTimeMillis);
			PreferenceHelper.saveKeyMapWeatherData(context, new JSONObject(mapKey).toString());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * clear cached hourly weather data
	 *
	 * @param context
	 */
	public void clearOldDataOfHourlyWeather(Context context) {
		try {
			PreferenceHelper.clearHourlyWeatherData(context);
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	/**
	 * Moves the old single-blob weather data into per-key entries. It runs under the
	 * syncConvertDate lock, so it never overlaps the per-key copy task.
	 */
	private class AsyncTaskConvertNewWeatherData extends AsyncTask<String, Void, String> {
		Context context;

		public AsyncTaskConvertNewWeatherData(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			synchronized (syncConvertDate) {

				// The old blob is checked again here because the task may run after another
				// conversion has already moved and removed it (the flag is already cleared by then).
				if (SharedPreference.getString(context, WEATHER_DATA, null) != null) {
					String oldWeatherData = params[0];
					if (context == null || oldWeatherData == null)
						return "";
					loadAndSaveOldWeatherData(context, oldWeatherData);
				}
				return "";
			}
		}
	}

	private class AsyncConvertToV3 extends AsyncTask<String, Void, String>{
		Context context;
		public AsyncConvertToV3(Context context){
			this.context = context;
		}
		@Override
		protected String doInBackground(String... strings) {
			// Both conversion tasks lock the same static string, so only one of them works at a
			// time.
			synchronized (syncConvertDate) {
				// Only the first queued run copies, so later runs do not put old values over newer
				// saves.
				if (SharedPreference.getBoolean(context, WEATHER_DATA_IS_FIRST_TIME_V3, true)) {
					loadV2toV3Data(context);
				}
				SharedPreference.setBoolean(context, WEATHER_DATA_IS_FIRST_TIME_V3, false);
			}
			return "";
		}
	}

	private class AsyncTaskSaveWeatherData extends AsyncTask<String, Void, String> {
		private Context context;
		private String key = "";
		private WeatherEntity weatherEntity;

		public AsyncTaskSaveWeatherData(Context context, String key, WeatherEntity weatherEntity) {
			this.context = context;
			this.key = key;
			this.weatherEntity = weatherEntity;
		}

		@Override
		protected String doInBackground(String... params) {
			if (context == null || weatherEntity == null) {
				return "";
			}
			try {
				long currentTimeMillis = System.currentTimeMillis();
				// The entity is stamped with its save time before it is serialized, so the stored
				// JSON carries that time.
				weatherEntity.setUpdatedTime(System.currentTimeMillis());
				boolean needUpdateLastUpdate;
				String jsonString = new Gson().toJson(weatherEntity);

				if (BuildFlags.legacyStoreEnabled) {
					SharedPreference.setString(context, key, jsonString);
				}
				PreferenceHelper.saveWeatherData(context, key, jsonString);


				long lastUpdateMapWeatherData = PreferenceHelper.getKeyLastUpdateMapWeatherData(context);
				//first time init weather data.
				if(lastUpdateMapWeatherData == 0){
					needUpdateLastUpdate = false;
					PreferenceHelper.saveKeyMapLastUpdateWeatherData(context,currentTimeMillis);
				}else {
					//check whether the last cleanup is older than defaultDayToDel.
					needUpdateLastUpdate = (currentTimeMillis - lastUpdateMapWeatherData > defaultDayToDel);
				}

				saveMapKey(context, key, currentTimeMillis, needUpdateLastUpdate);

			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String s) {

		}
	}

	public WeatherEntity getHourlyWeatherData(Context context, Object time) {
		if(context != null){
			// The time argument is turned into a string and used as the key, so a save and a read
			// find the same entry only if both calls give the same String.valueOf text.
			String rootDataString = PreferenceHelper.getHourlyWeatherData(String.valueOf(time), context);
			WeatherEntity weatherEntity;
			if (rootDataString != null) {
				try {
					Type type = new TypeToken<WeatherEntity>() {}.getType();
					weatherEntity = new Gson().fromJson(rootDataString, type);
				} catch (Exception e) {
					e.printStackTrace();
					weatherEntity = null;
				}
				return weatherEntity;
			}
		}
		return null;
	}

	public void saveHourlyWeatherData(Context context, Object time, WeatherEntity weatherEntity) {
		if(context != null && weatherEntity != null) {
			try {
				PreferenceHelper.saveHourlyWeatherData(String.valueOf(time), new Gson().toJson(weatherEntity), context);
			} catch (Exception e) {
				DebugLog.loge(e);
			}
		}
	}

	public interface SearchLocalListener{
		void onSuccess(String txtSearch, List<Address> addressList);
	}
	public void searchLocal(Context context, String txtSearch, SearchLocalListener listener) {
		// Runs on the thread pool, not the serial executor that execute() uses, so a search is not
		// queued behind pending saves or conversions.
		new AsyncTask<Object, Object, List<Address>>() {
			@Override
			protected List<Address> doInBackground(Object... params) {

				List<Address> listAddress = new ArrayList<>();

				// Past searched addresses come first, then famous cities, then local cities.
				// Entries found in more than one source are not merged, so duplicates are
				// possible.
				searchAddressHaveBeenSearchedInLocal(context, txtSearch, listAddress);

					List<FamousCity> famousCities = getFamousCities(context);
					List<LocalCity> localCities = getLocalCities(context);

					if (famousCities.size() > 0) {
						for (int i = 0; i < famousCities.size(); i++) {
							// The query is stripped of diacritics, but the city's search_name is
							// used as stored.
							if (isMatch(famousCities.get(i).search_name, WeatherUtils.removeDiacritics(txtSearch))) {
								Address address = new Address();
								Location location = new Location(famousCities.get(i).latitude, famousCities.get(i).longitude);
								address.setFormatted_address(famousCities.get(i).address_name);
								address.setGeometry(new Geometry(location));
								listAddress.add(address);
							}
						}
					}

					if (localCities.size() > 0) {
						for (int i = 0; i < localCities.size(); i++) {
							if (isMatch(localCities.get(i).search_name, WeatherUtils.removeDiacritics(txtSearch))) {
								Address address = new Address();
								Location location = new Location(localCities.get(i).latitude, localCities.get(i).longitude);
								address.setFormatted_address(localCities.get(i).address_name);
								address.setGeometry(new Geometry(location));
								listAddress.add(address);
							}
						}
					}
				return listAddress;
			}

			@Override
			protected void onPostExecute(List<Address> listAddress) {
				super.onPostExecute(listAddress);
				if(listener!= null){
					listener.onSuccess(txtSearch, listAddress);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Matches when the query starts any space-separated word of the target, ignoring case. For "
	 * ha noi", "no" matches through " no", but "oi" does not, because " oi" is not found.
	 */
	private boolean isMatch(String searchTarget, String textSearch) {
		searchTarget = " " + searchTarget.toLowerCase();//add 1 space in previous
		return searchTarget.contains(" " + textSearch.toLowerCase().trim());
	}

	public void searchAddressHaveBeenSearchedInLocal(Context context, String data, List<Address> listAddress){
		try {
			JSONObject jsonObject = getAddressSearched(context);
			// Both maps can point to the same coordinate key, so the set keeps each result only
			// once. The set's iteration order decides the order of the added addresses.
			HashSet<String> hashSet = new HashSet<>();
			String addressSearchedMap = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
			String keySearchMap = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");

			JSONObject jsonNameMap = new JSONObject(addressSearchedMap);
			JSONObject jsonkeyMap = new JSONObject(keySearchMap);

			Iterator<String> iteratorByName = jsonNameMap.keys();
			//put all query name to hash set
			while(iteratorByName.hasNext()){
				String keyName = iteratorByName.next();
				if(isMatch(keyName, WeatherUtils.removeDiacritics(data))){
					String name = jsonNameMap.getString(keyName);
					hashSet.add(name);
				}
			}
			Iterator<String> iteratorByKey = jsonkeyMap.keys();
			while(iteratorByKey.hasNext()){
				String keyName = iteratorByKey.next();
				if (isMatch(keyName, WeatherUtils.removeDiacritics(data))) {
					String name = jsonkeyMap.getString(keyName);
					hashSet.add(name);
				}
			}

			DebugLog.loge("hashSet: "+hashSet);
			Iterator<String> iterator = hashSet.iterator();
			while(iterator.hasNext()){
				String nameSearch = iterator.next();
				try {
						Type type = new TypeToken<SearchAddressEntity>() {
						}.getType();
						// A coordinate key with no entry in the root map throws JSONException. The
						// exception is caught for that key alone, so the other matches are still
						// added.
						SearchAddressEntity searchAddressEntity = new Gson().fromJson(String.valueOf(jsonObject.getJSONObject(nameSearch)), type);
						Address address = new Address();
						Location location = new Location(searchAddressEntity.latitude, searchAddressEntity.longitude);
						address.setFormatted_address(searchAddressEntity.address_name);
						address.setGeometry(new Geometry(location));
						listAddress.add(address);
				}catch (JSONException e){
					DebugLog.loge(e);
				}
			}
		}catch (Exception e){
			DebugLog.loge(e);
		}
	}
}
