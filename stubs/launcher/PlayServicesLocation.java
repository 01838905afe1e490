package standin;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Stand-in for the device's Google Play services location, for the start command and the tests
 * (the members of play-services-location 17.0.0 that the app calls): Play services answers
 * available, a GoogleApiClient reports onConnected on the main looper when it connects, and
 * FusedLocationApi.requestLocationUpdates hands the listener one fix on the main looper, as the
 * provider would. The fix is the device's: the system property "fix" ("LAT,LNG"), else the
 * LocationManager's last known GPS location; with neither, no fix comes. Robolectric shadows
 * these classes only with their packages instrumented: com.google.android.gms.common and
 * com.google.android.gms.internal.location.
 */
public class PlayServicesLocation {

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** The client that GoogleApiClient.Builder.build() makes. */
    @Implements(className = "com.google.android.gms.common.api.internal.zaaw", isInAndroidSdk = false)
    public static class ApiClient {
        private List<GoogleApiClient.ConnectionCallbacks> callbacks;
        private boolean connected;

        @Implementation
        protected void __constructor__(Context context, Lock lock, Looper looper, ClientSettings settings,
                GoogleApiAvailability availability, Api.AbstractClientBuilder<?, ?> signIn, Map<?, ?> apis,
                List<GoogleApiClient.ConnectionCallbacks> callbacks, List<?> failedListeners, Map<?, ?> clients,
                int autoManageId, int signInMode, ArrayList<?> apiClients, boolean autoManaged) {
            this.callbacks = new ArrayList<>(callbacks);
        }

        @Implementation
        protected void connect() {
            post(() -> {
                connected = true;
                for (GoogleApiClient.ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            });
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Implementation
        protected void disconnect() {
            connected = false;
        }
    }

    /** The implementation behind LocationServices.FusedLocationApi. */
    @Implements(className = "com.google.android.gms.internal.location.zzq", isInAndroidSdk = false)
    public static class FusedLocation {
        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                LocationListener listener) {
            Location fix = deviceFix();
            if (fix != null) {
                post(() -> listener.onLocationChanged(fix));
            }
            return null;
        }
    }

    private static Location deviceFix() {
        String setting = System.getProperty("fix");
        if (setting == null) {
            return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        String[] latLng = setting.split(",");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(latLng[0].trim()));
        fix.setLongitude(Double.parseDouble(latLng[1].trim()));
        fix.setTime(System.currentTimeMillis());
        return fix;
    }
}
