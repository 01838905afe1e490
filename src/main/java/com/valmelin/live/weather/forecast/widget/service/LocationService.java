/*
 * Gets one current fix from Google Play services' fused location, turns it into a place name,
 * saves it as the current-location address and refreshes the widgets. onHandleWork connects the
 * client and blocks on workLatch. onConnected asks for a single high-accuracy update, and
 * onLocationChanged stores it in lastLocation and starts FetchAddressIntentService with
 * AddressResultReceiver. ReceiveAddressTask either saves the returned name or, when none came
 * back, makes a web geocode request whose response ParseAddressTask parses and saves. Each success
 * path, and broadCastChangeLocation on a failure, counts the latch down, so a work item ends then
 * or after 60 seconds. A receiver for location-provider changes reconnects when GPS is on and
 * otherwise retries the address lookup.
 */
package com.valmelin.live.weather.forecast.widget.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.GeoPlace;
import com.valmelin.live.weather.forecast.widget.models.address.AddressLocation;
import com.valmelin.live.weather.forecast.widget.models.address.Components;
import com.valmelin.live.weather.forecast.widget.models.address.CurrentLocation;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.location.Geometry;
import com.valmelin.live.weather.forecast.widget.network.RequestCallback;
import com.valmelin.live.weather.forecast.widget.network.RequestType;
import com.valmelin.live.weather.forecast.widget.network.UrlBuilder;
import com.valmelin.live.weather.forecast.widget.network.VolleyRequester;
import com.valmelin.live.weather.forecast.widget.util.CityRepository;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * service lấy tọa độ current location
 * */

public class LocationService extends JobIntentService implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LocationSource.OnLocationChangedListener, LocationListener, RequestCallback,
		Response.ErrorListener {
	/**
	 * Latest fix; both address lookups read their coordinates from it.
	 */
	protected Location lastLocation;
	private GoogleApiClient apiClient;
	private AddressResultReceiver resultReceiver;
	private Context appContext;
	/**
	 * Set by requestAddress and cleared when a result reaches ReceiveAddressTask; while it is
	 * still set, onConnected asks for the address again.
	 */
	protected boolean locationRequested = false;
	// Counted down when the fix and its address lookup have ended, so the work can end.
	private volatile CountDownLatch workLatch;
	private PreferenceHelper preferences = new PreferenceHelper();

	@Override
	public void onConnected(Bundle bundle) {
		// appContext is only set in onCreate.
		if (appContext == null){
			return;
		}
		try {
			// Without both permissions no update is requested, and the work then waits for another
			// callback or the 60-second limit.
			if(hasLocationPermission(appContext)) {
				LocationRequest locationRequest = LocationRequest.create();
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				// setNumUpdates(1) ends the request after the first fix, so the interval values
				// only pace that single fix.
				locationRequest.setInterval(10000);
				locationRequest.setFastestInterval(1000);
				locationRequest.setNumUpdates(1);
				LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
						locationRequest, this);
			}
			else {
				DebugLog.loge("Location permission not granted");
			}

			// Repeats a lookup whose result had not yet arrived before the reconnect.
			if (locationRequested) {
				requestAddress();
			}
		} catch (Exception ex){
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once; onConnected then runs again and requests a new fix.
		apiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A failed connection still sends the change broadcast and releases the waiting work.
		disconnectApiClient();
		broadCastChangeLocation();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		// The Handler binds to the thread running onCreate, the main thread, so onReceiveResult
		// runs there.
		resultReceiver = new AddressResultReceiver(new Handler());

		buildApiClient();
		// Registered for the life of the service and unregistered in onDestroy.
		registerReceiver(gpsReceiver, new IntentFilter(
				LocationManager.PROVIDERS_CHANGED_ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(gpsReceiver);
		// Also ends a connection still being made, which disconnectApiClient leaves alone.
		if (apiClient != null) {
			apiClient.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		broadCastChangeLocation();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are ignored, so lastLocation keeps the earlier fix.
		if (location != null) {
			lastLocation = location;
			requestAddress();
		}
	}

	/**
	 * Every enqueue of this class uses the same job id 104654; failures to enqueue are only
	 * printed.
	 */
	public static void enqueueWork(Context context, Intent work) {
		try {
			JobIntentService.enqueueWork(context,
					LocationService.class,
					104654,
					work);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onHandleWork(Intent work) {
		// A new latch per work item; callbacks count down whichever latch is current.
		workLatch = new CountDownLatch(1);
		connectApiClient();
		// Without Play services no fix comes. Otherwise the work, and so the service, is kept
		// until the fix and its lookup end, or for at most a minute.
		if (apiClient == null) {
			return;
		}
		try {
			// Returns on countdown or after 60 seconds, ignoring which; an interrupt is re-flagged
			// on the thread instead of being lost.
			workLatch.await(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Once the count is zero, extra calls do nothing, so several paths may call it.
	 */
	private void finishWork() {
		if (workLatch != null) {
			workLatch.countDown();
		}
	}

	// Start connecting to Google Play services. Connection result
	// is handled in callback functions in this class.
	private void connectApiClient() {
		// A connected client is dropped first so that connect starts over and onConnected runs
		// again.
		disconnectApiClient();
		if (apiClient == null) {
			buildApiClient();
		}

		if (apiClient != null) {
			apiClient.connect();
		}
	}

	/**
	 * Runs on every provider change: with GPS on it reconnects for a new fix, otherwise it redoes
	 * the lookup for the last fix.
	 */
	BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isGpsEnabled()) {
				connectApiClient();
			} else {
				retryAddressLookup();
			}
		}
	};

	// Ham ngat ket noi.
	private void disconnectApiClient() {
		if (apiClient != null && apiClient.isConnected()) {
			apiClient.disconnect();
		}
	}

	/**
	 * Without any fix there is nothing to look up.
	 */
	private void retryAddressLookup() {
		if (lastLocation != null) {
			requestAddress();
		}
	}

	// Schedules NotificationService every 30 minutes and starts it right away.
	private void scheduleLocationAlarm() {
		Intent intent = new Intent(this, NotificationService.class);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// FLAG_CANCEL_CURRENT cancels the earlier PendingIntent for this intent and makes a new
		// one.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// Every half hour; the first run is now.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar
				.getInstance().getTimeInMillis(),
				AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
		startService(new Intent(this, NotificationService.class));
	}

	private void broadCastChangeLocation() {
		// Sent on failures and on both success paths, so listeners hear about the end of every
		// lookup; the work is then released.
		Intent intent = new Intent("com.droidteam.weather.location.service");
		sendBroadcast(intent);
		finishWork();
	}

	// Create an instance of GoogleAPIClient.
	protected synchronized void buildApiClient() {
		try {
			// The client is only built when Play services report SUCCESS; otherwise apiClient
			// stays null and onHandleWork returns without waiting.
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
					appContext) == ConnectionResult.SUCCESS) {
				apiClient = new GoogleApiClient.Builder(appContext)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.addApi(LocationServices.API).build();
			}

		} catch (Exception ex){
			broadCastChangeLocation();
		}
	}

	// ham cap nhat lai widgets
	public void refreshWidget() {
		// Besides the widget update, the half-hour alarm is scheduled only while the
		// ongoing-notification setting is on.
		WeatherUtils.updateWidgetsPeriodically(this);
		if(preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)){
			scheduleLocationAlarm();
		}

	}

	public void requestAddress() {
		// The flag stays set until ReceiveAddressTask clears it, which lets onConnected repeat the
		// lookup.
		locationRequested = true;
		startAddressService();
	}

	public boolean isGpsEnabled() {
		try {
			LocationManager locationManager = (LocationManager) appContext
					.getSystemService(LOCATION_SERVICE);
			return locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			// A missing or failing location service counts as GPS off.
			return false;
		}
	}


	/**
	 * The reply arrives in resultReceiver; lastLocation is passed as it is at call time.
	 */
	protected void startAddressService() {
		try {
			Intent intent = new Intent(this, FetchAddressIntentService.class);
			// Pass the result receiver as an extra to the service.
			intent.putExtra("com.valmelin.live.weather.forecast.widget.RECEIVER", resultReceiver);

			// Pass the location data as an extra to the service.
			intent.putExtra("com.valmelin.live.weather.forecast.widget.LOCATION_DATA_EXTRA", lastLocation);

			// Start the service. If the service isn't already running, it is instantiated and started
			// (creating a process for it if needed); if it is running then it remains running.
			appContext.startService(intent);
		} catch (Exception e) {
		}

	}

	// Kiem tra quyen, neu co dc phep ban lay tt
	@TargetApi(Build.VERSION_CODES.M)
	public boolean hasLocationPermission(Context context){
		// Both fine and coarse location must be granted for the check to pass.
		int permissionAccessFineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionAccessCoarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		return (permissionAccessFineLocation == PackageManager.PERMISSION_GRANTED && permissionAccessCoarseLocation == PackageManager.PERMISSION_GRANTED);
	}

	private void requestAddressFromCoordinates(double latitude, double longitude){
		try {
			// Without a network no request is sent, and the work then ends only by another
			// callback or the timeout.
			if (WeatherUtils.isNetworkConnected(this)) {
				VolleyRequester requester = new VolleyRequester();
				// The response comes back through onSuccess or onError tagged ADDRESS_DETAILS.
				requester.requestTyped(UrlBuilder.latLngGeocodeUrl(latitude, longitude), "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
			}
		} catch (Exception ex){
		}
	}

	/**
	 * Parses in two steps, first to a JsonObject and then to CurrentLocation; malformed text gives
	 * null instead of an exception.
	 */
	private CurrentLocation parseAddressJson(String json){
		try {
			Gson gson = new Gson();
			JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
			return gson.fromJson(jsonObject,
					new TypeToken<CurrentLocation>() {
					}.getType());
		}
		catch (Exception ex){
			return null;
		}
	}


	private ParseAddressTask geocodeTask;
	/**
	 * Turns a web geocode response into the saved current address on a background thread, using
	 * only the first result.
	 */
	private class ParseAddressTask extends AsyncTask<String, Void, Boolean> {
		String addressJson;
		Context context;

		ParseAddressTask(Context context, String addressJson) {
			this.addressJson = addressJson;
			this.context = context;
		}
		protected Boolean doInBackground(String... urls) {
			CurrentLocation currentLocation = parseAddressJson(addressJson);

			if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
				try {
					String full_address_name = currentLocation.getResults().get(0).getFormatted_address();
					// With GPS off the short name replaces the full one, the same rule
					// FetchAddressIntentService follows.
					String short_address_name = formatAddressName(currentLocation.getResults().get(0));
					if (!WeatherUtils.isGpsEnabled(this.context)) {
						full_address_name = short_address_name;
					}

					Address address = new Address();
					// Coordinates stored are those of the fix, not of the geocode result.
					Geometry geometry = new Geometry(new com.valmelin.live.weather.forecast.widget.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));

					address.setFormatted_address(full_address_name);
					address.setGeometry(geometry);

					PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", this.context);
					// Marks the current-location weather as needing an update, so it is fetched
					// again for the new address.
					PreferenceHelper.saveKeyWeatherDataCurAllChange(this.context,
							ApplicationModules.IS_NEED_UPDATE_CURRENT);

					Intent intent = new Intent("com.droidteam.weather.location.service");
					sendBroadcast(intent);
					// refreshWidget also calls updateWidgetsPeriodically, so the widgets are asked
					// to update twice here.
					refreshWidget();
					WeatherUtils.updateWidgetsPeriodically(this.context);




					// Cached with the four-decimal format FetchAddressIntentService reads, so a
					// later failed Geocoder lookup can reuse this name.
					DecimalFormat df = new DecimalFormat("#.####");
					GeoPlace geoPlace = new GeoPlace();
					geoPlace.latitude = df.format(lastLocation.getLatitude());
					geoPlace.longitude = df.format(lastLocation.getLongitude());
					geoPlace.full_address_name = full_address_name;
					geoPlace.short_address_name = short_address_name;

					CityRepository.savePlace(this.context, geoPlace);
				} catch (Exception ex){
				}
				// Reached even when saving threw, so the work is still released.
				finishWork();
				return true;
			}
			else {
				// Empty or unparseable results end the work through the change broadcast.
				broadCastChangeLocation();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}
	}
	/**
	 * Appends names in component order, e.g. a first-level area "North" then country "Land" gives
	 * "North, Land"; a null input gives "", and an exception gives the full formatted address.
	 */
	private String formatAddressName(AddressLocation addressLocation){
		if (addressLocation == null) return "";
		try {
			StringBuilder nameBuilder = new StringBuilder();
			ArrayList<Components> fragments = addressLocation.address_components;
			for (int i = 0; i < fragments.size(); i++) {
				if (fragments.get(i).types.contains("administrative_area_level_1")) {
					nameBuilder.append(fragments.get(i).long_name);
				}
				if (fragments.get(i).types.contains("country")) {
					nameBuilder.append(", ");
					nameBuilder.append(fragments.get(i).long_name);
				}
			}
			return nameBuilder.toString().trim();
		}
		catch (Exception ex){
			DebugLog.loge(ex);
			return addressLocation.getFormatted_address();
		}
	}


	@Override
	public void onSuccess(RequestType method, String content,
			String urlRequest) {
		// Only non-empty address-details responses are parsed; an earlier parse still running is
		// cancelled.
		if (method == RequestType.ADDRESS_DETAILS &&
			content != null &&
			!content.isEmpty()){

			if (geocodeTask != null) {
				geocodeTask.cancel(true);
				geocodeTask = null;
			}
			geocodeTask = new ParseAddressTask(this, content);
			geocodeTask.execute("");
		}
	}

	@Override
	public void onError(RequestType method, int errorCode, String errorMessage) {
		// An address-details failure ends the work.
		if (method == RequestType.ADDRESS_DETAILS) {
			broadCastChangeLocation();
		}
	}


	/**
	 * Most recent result task, kept so that a newer result can cancel it.
	 */
	private ReceiveAddressTask resultTask;
	/**
	 * Receives the address lookup result from FetchAddressIntentService.
	 */
    class AddressResultReceiver extends ResultReceiver {

        /**
         * Create a new ResultReceive to receive results.  Your
         * {@link #onReceiveResult} method will be called from the thread running
         * <var>handler</var> if given, or from an arbitrary thread if null.
         *
         * @param handler
         */
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }
		/**
		 * Parsing and saving move to an AsyncTask; an older task still running is cancelled first.
		 */
		@Override
		protected void onReceiveResult(int resultCode, final Bundle resultData) {
			if (resultTask != null) {
				resultTask.cancel(true);
				resultTask = null;
			}
			resultTask = new ReceiveAddressTask(resultCode, resultData);
			resultTask.execute("");
		}
	}

    /**
     * Applies a FetchAddressIntentService reply on a background thread: a name is saved, and a
     * missing one leads to the web geocoder.
     */
    private class ReceiveAddressTask extends AsyncTask<String, Void, Boolean> {
    	int resultCode;
		Bundle resultData;
		ReceiveAddressTask(int resultCode, final Bundle resultData) {
			this.resultCode = resultCode;
			this.resultData = resultData;
		}

		protected Boolean doInBackground(String... urls) {
			// Cleared first so that a reconnect does not start another lookup for this fix.
			locationRequested = false;
        	String full_address_name = resultData.getString("com.valmelin.live.weather.forecast.widget.RESULT_DATA_KEY");

            // See if we got a result address
            if (lastLocation != null) {
                // Code 0 with a non-empty name saves it; an empty name or code 1 falls back to
                // geocoding the fix over the web.
                if (resultCode == 0){
                	if (full_address_name == null || full_address_name.isEmpty()){
						requestAddressFromCoordinates(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                	else {
                		Address address = new Address();
						Geometry geometry = new Geometry(new com.valmelin.live.weather.forecast.widget.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
						address.setFormatted_address(full_address_name);
                		address.setGeometry(geometry);
                		// The name is stored with the coordinates of the fix.
                		PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", appContext);

						PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext,
								ApplicationModules.IS_NEED_UPDATE_CURRENT);

                		Intent intent = new Intent("com.droidteam.weather.location.service");
                		sendBroadcast(intent);
                		refreshWidget();
                		// The work ends here only on this branch; the fallback paths end it from
                		// their own callbacks.
                		finishWork();
                    }
                }
                else {
                	DebugLog.loge("ERROR: " + full_address_name);
					requestAddressFromCoordinates(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
            return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}
	}

}
