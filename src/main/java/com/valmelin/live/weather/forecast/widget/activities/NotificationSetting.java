/*
 * Settings screen for daily weather notifications. It shows the stored morning, afternoon and
 * night times and opens TimePickerActivity with a slot index to change one. A toggle turns the
 * daily alarms on or off and stores the choice as the string value of KEY_DAILY_NOTIFICATION.
 * Turning it on cancels and re-creates three repeating alarms that start AlarmService, keyed by
 * request codes 111, 112 and 113; turning it off cancels them. After a time is picked,
 * onActivityResult redraws the labels and, when alarms are on and allowed, reschedules all three.
 */
package com.valmelin.live.weather.forecast.widget.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaeger.library.StatusBarUtil;

import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.util.NotificationHelper;
import com.valmelin.live.weather.forecast.widget.util.ScreenUtils;
import com.valmelin.live.weather.forecast.widget.service.AlarmService;

import java.util.Calendar;
import java.util.Random;

/**
 * Settings screen for the three daily weather alarms (morning, afternoon, night); the toggle only
 * reacts when notificationHelper.areNotificationsEnabled() holds at creation.
 */
public class NotificationSetting extends AppCompatActivity {

    private Toolbar toolbar;
    private ToggleButton notifToggle;

    private LinearLayout morningLayout;
    private LinearLayout afternoonLayout;
    private LinearLayout nightLayout;

    private TextView morningText;
    private TextView afternoonText;
    private TextView nightText;

    private NotificationHelper notificationHelper;

    /**
     * Request codes 111, 112 and 113 and the plain AlarmService intent must match those used in
     * scheduleAlarm, because PendingIntent matching ignores extras and relies on the request code
     * to tell the three alarms apart.
     */
    private void cancelNotifications() {

        Intent alarmIntent = new Intent(this, AlarmService.class);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntentMorning = PendingIntent.getService(this,
                111, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(pendingIntentMorning);

        PendingIntent pendingIntentAfternoon = PendingIntent.getService(this,
                112, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(pendingIntentAfternoon);

        PendingIntent pendingIntentNight = PendingIntent.getService(this,
                113, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(pendingIntentNight);
    }

    private void scheduleNotifications() {

        // All three slots read the same minute key, so they share one stored minute. Hours default
        // to 6, 12 and 18 and the minute to 0 when nothing is stored.
        int morningHour = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6);
        int morningMinute = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);

        int afternoonHour = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12);
        int afternoonMinute = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);

        int nightHour = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18);
        int nightMinute = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);

        // One random second is drawn per call and shared by all three alarms; each alarm fires
        // in its stored minute.
        Random random = new Random();
        // nextInt(59) yields 0 to 58, so the second is never 59.
        int randomSecond = random.nextInt(59);

//        Alarm for morning notification
        scheduleAlarm(111, morningHour, morningMinute, randomSecond);

//        Alarm for afternoon notification
        scheduleAlarm(112, afternoonHour, afternoonMinute, randomSecond);

//        Alarm for night notification
        scheduleAlarm(113, nightHour, nightMinute, randomSecond);

    }

    private void refreshTimeLabels() {

        // Each label starts as AM and switches to PM only in the branch for hours 12 and up.
        String morningMeridian = "AM";
        String afternoonMeridian = "AM";
        String nightMeridian = "AM";

        int morningHour = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6);
        int morningMinute = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        // Minutes below 10 get a leading zero, so 5 becomes 05.
        String morningMinuteFormatted = morningMinute < 10 ? "0" + morningMinute : morningMinute + "";
        // Hours 12 and up are PM, and 0 shows as "12 AM". Example: 18 gives "6 PM", 12 "12 PM".
        if (morningHour >= 12) {
            morningMeridian = "PM";
            // Example: 13 % 12 gives 1, so 13:05 shows as 1:05 PM.
            morningHour = morningHour > 12 ? morningHour % 12 : morningHour;
        }
        morningText.setText((morningHour == 0 ? 12 : morningHour) + ":" + morningMinuteFormatted + " " + morningMeridian);

        int afternoonHour = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12);
        int afternoonMinute = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        String afternoonMinuteFormatted = afternoonMinute < 10 ? "0" + afternoonMinute : afternoonMinute + "";
        if (afternoonHour >= 12) {
            afternoonMeridian = "PM";
            afternoonHour = afternoonHour > 12 ? afternoonHour % 12 : afternoonHour;
        }
        afternoonText.setText((afternoonHour == 0 ? 12 : afternoonHour) + ":" + afternoonMinuteFormatted + " " + afternoonMeridian);

        int nightHour = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18);
        int nightMinute = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        String nightMinuteFormatted = nightMinute < 10 ? "0" + nightMinute : nightMinute + "";
        if (nightHour >= 12) {
            nightMeridian = "PM";
            nightHour = nightHour > 12 ? nightHour % 12 : nightHour;
        }
        nightText.setText((nightHour == 0 ? 12 : nightHour) + ":" + nightMinuteFormatted + " " + nightMeridian);

        // The toggle is made clickable here only when notifications are allowed; otherwise it
        // keeps the clickable state from its layout.
        if(notificationHelper.areNotificationsEnabled()) {
            notifToggle.setClickable(true);
        }

        // Boolean.parseBoolean gives false for null or any text other than "true", so a flag that
        // was never saved shows the toggle off and hides the time info.
        boolean currentNotifVal = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
        // When this runs from onActivityResult the change listener is already attached, so
        // setChecked runs it if the stored value differs from the toggle's current state.
        notifToggle.setChecked(currentNotifVal);

        if(!currentNotifVal)
            findViewById(R.id.notif_time_info).setVisibility(View.GONE);
        else
            findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
    }

    /**
     * Returns from TimePickerActivity (request 1990) refresh the labels whatever the result code;
     * a time saved there (RESULT_OK) reschedules the alarms while they are on and allowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        refreshTimeLabels();
        if (requestCode == 1990 && resultCode == RESULT_OK && notificationHelper.areNotificationsEnabled()
                && Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this))) {
            // Cancelling first removes the alarms set with the old times before new ones are
            // scheduled.
            cancelNotifications();
            scheduleNotifications();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucent(this, 0);
        setContentView(R.layout.activity_notification_setting);

        LinearLayout statusBar = findViewById(R.id.status_bar_overlay);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBar.getLayoutParams();
        // The overlay is given the status bar's height so it fills the area under the translucent
        // status bar.
        params.height = ScreenUtils.getStatusBarHeight(this);
        statusBar.setLayoutParams(params);

        notificationHelper = new NotificationHelper(getApplicationContext());

        morningLayout = (LinearLayout) findViewById(R.id.layout_morning_notify);
        afternoonLayout = (LinearLayout) findViewById(R.id.layout_afternoon_notify);
        nightLayout = (LinearLayout) findViewById(R.id.layout_night_notify);

        morningText = (TextView) findViewById(R.id.tv_morning_time);
        afternoonText = (TextView) findViewById(R.id.tv_afternoon_time);
        nightText = (TextView) findViewById(R.id.tv_night_time);

        notifToggle = (ToggleButton) findViewById(R.id.toggle_notiff_show);

        // Must follow the view lookups above, since it writes to the labels and the toggle. It
        // also runs before the change listener is attached, so setting the stored state here saves
        // and schedules nothing.
        refreshTimeLabels();

        morningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                // Extra 0, 1 or 2 marks the tapped slot (morning, afternoon, night). All three
                // taps use request code 1990, so onActivityResult handles them the same way.
                intent.putExtra("key_time_type_notify", 0);
                startActivityForResult(intent, 1990);

                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        afternoonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 1);
                startActivityForResult(intent, 1990);

                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        nightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 2);
                startActivityForResult(intent, 1990);

                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The listener is attached only when notifications are allowed at creation; otherwise
        // toggling saves nothing and changes no alarm.
        if (notificationHelper.areNotificationsEnabled()) {
            notifToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                    // Stored as the text "true" or "false", which refreshTimeLabels and
                    // onActivityResult parse back.
                    PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", isChecked + "", NotificationSetting.this);

                    if (isChecked) {
                        // Existing alarms are cleared before the three are set again from the
                        // stored times.
                        cancelNotifications();

                        scheduleNotifications();

                        findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
                    } else {
                        cancelNotifications();

                        findViewById(R.id.notif_time_info).setVisibility(View.GONE);
                    }
                }
            });
        }

    }


    /**
     * Sets a daily repeating RTC_WAKEUP alarm at the given time, from tomorrow when that time has
     * already passed today. AlarmService acts on the HOUR_OF_DAY extra.
     */
    private void scheduleAlarm(int requestCode, int alarmHour, int alarmMinute, int alarmSecond) {

        Intent alarmIntent = new Intent(this, AlarmService.class);
        // HOUR_OF_DAY is the only extra; the request code, not this extra, keeps the three alarms
        // apart.
        alarmIntent.putExtra("HOUR_OF_DAY", alarmHour);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this request code, so the new
        // one carries the current hour extra.
        PendingIntent pendingIntent = PendingIntent.getService(this,
                requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Starts from the current time and overwrites only hour, minute and second, so the date is
        // today and the current milliseconds are kept.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
        calendar.set(Calendar.MINUTE, alarmMinute);
        calendar.set(Calendar.SECOND, alarmSecond);
        // Example: at 19:30 an 18:00 alarm would already be past, so it moves to 18:00 tomorrow;
        // at 17:00 it stays today.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // RTC_WAKEUP uses wall-clock time and wakes the device, and INTERVAL_DAY repeats the alarm
        // every 24 hours from the first trigger.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
