package com.valmelin.live.weather.forecast.widget.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

/**
 * Started by ScreenStateReceiver for the daily weather news: hands the work to GetDataService,
 * which shows the pop-up, and finishes at once without a view.
 */
public class DailyNewsDIalogActivity extends Activity {
    private static final int JOB_ID = 1313;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JobIntentService.enqueueWork(getApplicationContext(), GetDataService.class, JOB_ID,
                new Intent(getApplicationContext(), GetDataService.class));
        finish();
    }
}
