/*
 * Turns a Location passed in an intent extra into a place name and sends it to the ResultReceiver
 * passed in another extra, with code 0 and the name, or code 1 when no name is found. Android's
 * Geocoder is asked for a single address. All of its lines joined form the full name and the last
 * two form the short name; the short name is sent when GPS is off and the full name otherwise.
 * Both names are saved in CityRepository under coordinates rounded to four decimals. When the
 * geocoder returns nothing or a later step throws, sendCachedAddress sends the name saved earlier
 * for the same rounded coordinates.
 */
package com.valmelin.live.weather.forecast.widget.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.valmelin.live.weather.forecast.widget.models.GeoPlace;
import com.valmelin.live.weather.forecast.widget.util.CityRepository;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class FetchAddressIntentService extends IntentService {

	/**
	 * Set from the intent before any sendResult call; sendResult depends on it.
	 */
	protected ResultReceiver resultReceiver;

	public FetchAddressIntentService() {
		super("FetchAddressIntentService");
	}

	private void sendCachedAddress(Location location){
		// "#.####" keeps up to four decimals and drops trailing zeros, e.g. 21.028511 gives
		// "21.0285" and 105.8 gives "105.8"; saving uses the same pattern, so a lookup finds a
		// place stored for nearby coordinates.
		DecimalFormat df = new DecimalFormat("#.####");
		String latitude = df.format(location.getLatitude());
		String longitude = df.format(location.getLongitude());

		GeoPlace geoPlace = CityRepository.loadPlace(this, latitude, longitude);
		if (geoPlace != null){
			// Picks between short and full name with the same GPS rule as a fresh lookup.
			if (!WeatherUtils.isGpsEnabled(this)) {
				sendResult(0, geoPlace.short_address_name);
			}
			else {
				sendResult(0, geoPlace.full_address_name);
			}
		} else {
			// Code 1 tells the receiver that neither the geocoder nor the cache had a name.
			sendResult(1, "No address found");
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		try {
			// A missing extra leaves location null, so the calls below throw; the outer catch then
			// ends the work without sending anything.
			Location location = intent
					.getParcelableExtra("com.valmelin.live.weather.forecast.widget.LOCATION_DATA_EXTRA");

			try {
				Geocoder geocoder = new Geocoder(this, Locale.getDefault());

				// Get the result receiver passed to this service through an extra.
				resultReceiver = intent
						.getParcelableExtra("com.valmelin.live.weather.forecast.widget.RECEIVER");

				List<android.location.Address> addresses = null;

				try {
					// At most one result is asked for; I/O errors and invalid coordinates are
					// swallowed, which leaves addresses null and sends the work to the cache path.
					addresses = geocoder.getFromLocation(location.getLatitude(),
							location.getLongitude(), 1);
				} catch (IOException ioException) {
					// Catch network or other I/O problems.

				} catch (IllegalArgumentException illegalArgumentException) {
					// Catch invalid latitude or longitude values.

				}

				DecimalFormat df = new DecimalFormat("#.####");
				// Handle case where no address was found.
				if (addresses == null || addresses.size() == 0) {
					sendCachedAddress(location);
				} else {
					android.location.Address address = addresses.get(0);
					ArrayList<String> addressFragments = new ArrayList<String>();
					ArrayList<String> addressShortFragments = new ArrayList<String>();

					try {
						// Every address line, from line 0, is part of the name.
						for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
							addressFragments.add(address.getAddressLine(i));
						}
					} catch (Exception e) {
					}

					// A short name exists only for more than two lines, e.g. lines "A", "B", "C"
					// give "B, C"; with one or two lines it stays empty.
					if (addressFragments.size() > 2) {
						addressShortFragments.add(addressFragments
								.get(addressFragments.size() - 2));
						addressShortFragments.add(addressFragments
								.get(addressFragments.size() - 1));
					}
					String fullAddress = TextUtils.join(", ", addressFragments);
					String shortAddress = TextUtils.join(", ",
							addressShortFragments);

					// An empty short name is still sent with code 0, and LocationService's
					// receiver answers an empty name by asking its web geocoder.
					if (!WeatherUtils.isGpsEnabled(this)) {
						sendResult(0, shortAddress);
					}
					else {
						sendResult(0, fullAddress);
					}

					// Saved after the reply, so later lookups for the same rounded coordinates can
					// be answered from the cache when the geocoder fails.
					GeoPlace geoPlace = new GeoPlace();
					geoPlace.latitude = df.format(location.getLatitude());
					geoPlace.longitude = df.format(location.getLongitude());
					geoPlace.full_address_name = fullAddress;
					geoPlace.short_address_name = shortAddress;
					CityRepository.savePlace(this, geoPlace);
				}
			} catch (Exception e) {
				// Any other failure in the lookup falls back to the cached place.
				sendCachedAddress(location);
			}
		} catch (Exception ee) {}
	}

	/**
	 * Sends a resultCode and message to the receiver.
	 */
	private void sendResult(int resultCode, String message) {
		// The message goes under the RESULT_DATA_KEY extra, which is the key the receiver reads.
		Bundle bundle = new Bundle();
		bundle.putString("com.valmelin.live.weather.forecast.widget.RESULT_DATA_KEY", message);
		resultReceiver.send(resultCode, bundle);
	}
}
