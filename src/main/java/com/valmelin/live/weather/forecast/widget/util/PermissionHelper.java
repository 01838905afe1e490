/*
 * Checks and requests runtime permissions through a lazily created single instance. Phone-state
 * access can be checked and requested, while location can only be checked.
 */
package com.valmelin.live.weather.forecast.widget.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

  private static PermissionHelper instance;

  /**
   * The instance is created on the first call and reused afterwards.
   */
  public static PermissionHelper getInstance() {
    if (instance == null) {
      instance = new PermissionHelper();
    }
    return instance;
  }

  @TargetApi(Build.VERSION_CODES.M)
  public boolean hasPhoneStatePermission(Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Only an Activity can show the request; any other context makes this a no-op. The result
   * arrives in the activity's onRequestPermissionsResult with request code 1010.
   */
  public void requestPhoneStatePermission(Context context) {
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
          1010);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  public boolean hasLocationPermission(Context context) {
    int fineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    int coarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    // Returns true only when both fine and coarse location are granted.
    return fineLocation == PackageManager.PERMISSION_GRANTED
        && coarseLocation == PackageManager.PERMISSION_GRANTED;
  }
}
