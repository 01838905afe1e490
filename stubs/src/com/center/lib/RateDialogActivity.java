/*
 * Shows a dialog asking for one to five stars; Submit, enabled once a star is set, records the
 * rating and opens the store listing when it reaches the extra's threshold (five by default), and
 * any way of closing counts one answer and sets RateState done.
 */
package com.center.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valmelin.live.weather.forecast.widget.R;

/**
 * Stand-in for the maker's unpublished rate screen {@code com.center.lib.RateDialogActivity}: asks
 * for a star rating, records the answer in its preferences ({@link #PREF_NAME}: the number of
 * answers under {@link #KEY_RATE_COUNT} and the last rating under {@link #KEY_RATE_STARS}), opens
 * the store listing for a rating of at least {@link #EXTRA_STORE_STARS} stars, and marks itself
 * done through {@link RateState} when it closes. Started by {@code com.lib.rate.RateHelper}.
 */
public class RateDialogActivity extends Activity {

    public static final String PREF_NAME = "com.center.lib.RATE_PREF";
    public static final String KEY_RATE_COUNT = "KEY_RATE_COUNT";
    public static final String KEY_RATE_STARS = "KEY_RATE_STARS";
    public static final String EXTRA_STORE_STARS = "EXTRA_STORE_STARS";

    private static final int STAR_COUNT = 5;

    private RatingBar ratingBar;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);

        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(R.string.rate_title);
        title.setTextSize(20);
        root.addView(title);

        TextView message = new TextView(this);
        message.setText(R.string.rate_message);
        message.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(message);

        ratingBar = new RatingBar(this);
        ratingBar.setNumStars(STAR_COUNT);
        ratingBar.setStepSize(1f);
        root.addView(ratingBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button later = new Button(this);
        later.setText(R.string.rate_later);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final Button submit = new Button(this);
        submit.setText(R.string.rate_submit);
        submit.setEnabled(false);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRating(Math.round(ratingBar.getRating()));
            }
        });
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                submit.setEnabled(rating > 0);
            }
        });
        buttons.addView(later);
        buttons.addView(submit);
        root.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private void submitRating(int stars) {
        recordAnswer(stars);
        int storeStars = getIntent().getIntExtra(EXTRA_STORE_STARS, STAR_COUNT);
        if (stars >= storeStars) {
            openStoreListing();
        }
        finish();
    }

    private void openStoreListing() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /** Counts the answer; a rating (stars above 0) is kept, "later" keeps the previous rating. */
    private void recordAnswer(int stars) {
        if (answered) {
            return;
        }
        answered = true;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_RATE_COUNT, prefs.getInt(KEY_RATE_COUNT, 0) + 1);
        if (stars > 0) {
            editor.putInt(KEY_RATE_STARS, stars);
        }
        editor.apply();
    }

    @Override
    public void finish() {
        recordAnswer(0);
        super.finish();
        RateState.setDone(true);
    }
}
