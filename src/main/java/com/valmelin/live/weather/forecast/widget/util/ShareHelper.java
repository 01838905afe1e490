/*
 * Opens store pages and builds a share chooser for the app. Each store method tries the market:
 * URI first and, on ActivityNotFoundException, retries with a web URL; other failures are ignored.
 * shareApp asks createShareIntent for one targeted ACTION_SEND intent per app keyword and merges
 * those found into one chooser.
 */
package com.valmelin.live.weather.forecast.widget.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

  public static void rateApp(Context context) {
    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
    // NEW_TASK is needed so that a non-Activity context, such as the application context, can
    // start the activity.
    rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      rateIntent.setData(Uri.parse("market://details?id=com.valmelin.live.weather.forecast.widget"));
      context.startActivity(rateIntent);
    } catch (ActivityNotFoundException ignored) {
      try {
        rateIntent.setData(Uri.parse("https://sites.google.com/view/example-developer/"));
        context.startActivity(rateIntent);
      } catch (Exception ex) {
      }
    }
  }

  public static void openDeveloperPage(Context context) {
    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
    rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      rateIntent.setData(Uri.parse("market://developer?id=N+Tech,+Weather+%26+Radar"));
      context.startActivity(rateIntent);
    } catch (ActivityNotFoundException ignored) {
      try {
        rateIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=N+Tech,+Weather+%26+Radar"));
        context.startActivity(rateIntent);
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Does the same as rateApp, opening the same listing with the same fallback.
   */
  public static void openAppListing(Context context) {
    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
    rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      rateIntent.setData(Uri.parse("market://details?id=com.valmelin.live.weather.forecast.widget"));
      context.startActivity(rateIntent);
    } catch (ActivityNotFoundException ignored) {
      try {
        rateIntent.setData(Uri.parse("https://sites.google.com/view/example-developer/"));
        context.startActivity(rateIntent);
      } catch (Exception ex) {
      }
    }
  }


  public static void shareApp(Context context) {
    if (context == null) {
      return;
    }

    List<Intent> targetedShareIntents = new ArrayList<Intent>();

    // Each keyword is matched as a substring, in this order. The first app found becomes the
    // chooser's main intent.
    String[] sharedPackageNames = new String[]{"facebook", "twitter", "plus",
        "line", "zalo", "gmail"};

    for (String name : sharedPackageNames) {
      Intent intent = createShareIntent(context, name);
      if (intent != null) {
        targetedShareIntents.add(intent);
      }
    }

    //if no intent, do nothing
    if (targetedShareIntents.isEmpty()) {
      return;
    }

    try {
      // The first intent is removed so it is not also listed among the initial intents. The rest
      // are offered as extra targets.
      Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share app");
      chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
          targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
      context.startActivity(chooserIntent);
    } catch (Exception ignored) {

    }
  }

  /**
   * Returns an intent pinned to the first installed share target whose lower-cased package or
   * activity name contains the keyword. For example, "plus" matches any such name containing
   * "plus". Returns null when nothing matches.
   */
  private static Intent createShareIntent(Context context, String packageName) {
    Intent share = new Intent(Intent.ACTION_SEND);
    if (packageName.equals("gmail")) {
      share.setType("*/*");
    } else {
      share.setType("text/plain");
    }

    PackageManager pm = context.getPackageManager();
    List<ResolveInfo> resInfo = pm
        .queryIntentActivities(share, 0);
    if (!resInfo.isEmpty()) {
      boolean found = false;
      for (ResolveInfo info : resInfo) {
        if (info.activityInfo.packageName.toLowerCase().contains(packageName)
            || info.activityInfo.name.toLowerCase().contains(packageName)) {
          share.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
          String content =
              "http://play.google.com/store/apps/details?id=com.valmelin.live.weather.forecast.widget";
          share.putExtra(Intent.EXTRA_TEXT, content);
          share.setPackage(info.activityInfo.packageName);
          found = true;
          break;
        }
      }
      if (!found) {
        return null;
      }
    } else {
      return null;
    }
    return share;
  }
}
