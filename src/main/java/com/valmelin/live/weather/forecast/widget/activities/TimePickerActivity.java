/*
 * Reads the slot from the intent and keeps it within 0..2. It then uses the slot to pick the hour
 * key, the default hour and the title from three arrays indexed the same way. The picker is loaded
 * from the saved values before Done can write them back.
 */
package com.valmelin.live.weather.forecast.widget.activities;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;

/**
 * Picks the time of one daily notification for NotificationSetting (extra key_time_type_notify:
 * 0 morning, 1 afternoon, 2 night; request 1990). Done saves the hour under that slot's key and
 * the minute under key_notiff_minutes, then returns RESULT_OK; Cancel returns without saving.
 */
public class TimePickerActivity extends AppCompatActivity {
    /**
     * Indexed by slot, so these three arrays must keep the same length and order.
     */
    private static final String[] HOUR_KEYS = {
            "key_notiff_hour_morning", "key_notiff_hour_afternoon", "key_notiff_hour_night"};
    /**
     * Used when nothing has been saved for the slot yet.
     */
    private static final int[] DEFAULT_HOURS = {6, 12, 18};
    private static final int[] TITLES = {
            R.string.time_picker_morning, R.string.time_picker_afternoon, R.string.time_picker_night};

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_picker);

        int type = getIntent().getIntExtra("key_time_type_notify", 0);
        // A slot outside 0..2, for example 5, falls back to morning instead of indexing past the
        // arrays.
        if (type < 0 || type > 2) {
            type = 0;
        }
        final String hourKey = HOUR_KEYS[type];
        ((TextView) findViewById(R.id.tv_time_picker_title)).setText(TITLES[type]);

        final TimePicker timePicker = findViewById(R.id.time_picker);
        // Only the display follows the system 12/24-hour setting; the hour read back is always
        // 0-23.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        timePicker.setCurrentHour(PreferenceHelper.getIntSPR(hourKey, this, DEFAULT_HOURS[type]));
        // All three slots share one minute key, so saving any slot changes the minute of the other
        // two.
        timePicker.setCurrentMinute(PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0));

        findViewById(R.id.btn_time_picker_done).setOnClickListener(v -> {
            PreferenceHelper.saveIntSPR(hourKey, timePicker.getCurrentHour(), this);
            PreferenceHelper.saveIntSPR("key_notiff_minutes", timePicker.getCurrentMinute(), this);
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.btn_time_picker_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
