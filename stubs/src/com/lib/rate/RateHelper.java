package com.lib.rate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.center.lib.RateDialogActivity;
import com.center.lib.RateState;

/**
 * Stand-in for the maker's unpublished rate library {@code com.lib.rate.RateHelper}: decides
 * whether the rate prompt is due and, if so, starts {@link RateDialogActivity}.
 */
public class RateHelper {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Starts the rate screen when it is due and returns whether it was started (the caller then
     * waits for {@link RateState#isDone()}).
     *
     * @param maxCount     the prompt is due while the recorded answer count is at most this
     * @param minDays      days since installation before the first prompt; -1 for none
     * @param storeStars   a rating of at least this many stars opens the store listing
     * @param requestCode  started for a result under this code; -1 for a plain start
     */
    public static boolean show(Activity activity, int maxCount, int minDays, int storeStars, int requestCode) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences(RateDialogActivity.PREF_NAME, 0);
        if (prefs.getInt(RateDialogActivity.KEY_RATE_STARS, 0) > 0
                || prefs.getInt(RateDialogActivity.KEY_RATE_COUNT, 0) > maxCount) {
            return false;
        }
        if (minDays >= 0 && daysSinceInstall(activity) < minDays) {
            return false;
        }
        RateState.setDone(false);
        Intent intent = new Intent(activity, RateDialogActivity.class);
        intent.putExtra(RateDialogActivity.EXTRA_STORE_STARS, storeStars);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
        return true;
    }

    private static long daysSinceInstall(Activity activity) {
        try {
            long installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
            return (System.currentTimeMillis() - installed) / DAY_MILLIS;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
