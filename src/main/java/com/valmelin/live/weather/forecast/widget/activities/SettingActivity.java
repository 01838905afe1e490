/*
 * Runs a settings screen where the user picks units for temperature, time format, precipitation,
 * wind speed and pressure, and switches the lock screen, daily notification and ongoing
 * notification options. onCreate looks up the views, attaches listeners and then calls
 * loadSettings, which reads the saved preferences into both the labels and an in-memory Settings
 * object. Dropdowns and toggles change only that object until Done is tapped. Done writes every
 * value to preferences, schedules or cancels the notification alarms, clears the weather caches
 * and opens MainActivity. Each dropdown is a tooltip held in its own field, which is non-null only
 * while that tooltip is showing; every row click closes the others first, so at most one is open.
 * Unless opened in unit-reset mode, the screen forwards at once to MainActivity when a remembered
 * flag is already saved.
 */
package com.valmelin.live.weather.forecast.widget.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.valmelin.live.weather.forecast.widget.MainActivity;
import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.LocationNetwork;
import com.valmelin.live.weather.forecast.widget.models.Settings;
import com.valmelin.live.weather.forecast.widget.network.LocationFinder;
import com.valmelin.live.weather.forecast.widget.network.RequestType;
import com.valmelin.live.weather.forecast.widget.service.AlarmService;
import com.valmelin.live.weather.forecast.widget.service.NotificationService;
import com.valmelin.live.weather.forecast.widget.util.NotificationHelper;
import com.valmelin.live.weather.forecast.widget.util.ScreenUtils;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.weather.WeatherEvents.ConnectivityRegistry;
import com.valmelin.live.weather.forecast.widget.weather.WeatherEvents.CurrentWeatherCache;
import com.valmelin.live.weather.forecast.widget.weather.WeatherEvents.HourlyForecastCache;
import common.ui.theme.ThemeHelper;

import java.util.Calendar;
import java.util.Random;

public class SettingActivity extends BaseActivity
    implements ToolTipView.OnToolTipViewClickedListener {
    private LinearLayout timeLayout;
    private LinearLayout precipitationLayout;
    private LinearLayout windSpeedLayout;
    private LinearLayout pressureLayout;
    private TextView temperatureText;
    private TextView timeText;
    private TextView precipitationText;
    private TextView windSpeedText;
    private TextView pressureText;
    private LinearLayout statusBarOverlay;
    private LinearLayout mainView;
    private ScrollView settingScroll;
    private Toolbar toolbar;

    /**
     * Set from the key_resetting_unit intent extra. When true, onCreate skips the
     * remembered-settings redirect and loadSettings hides the lock screen, notification and status
     * bar sections and shows the toolbar.
     */
    private boolean resettingUnit = false;

    /**
     * Instance used for the boolean getters and setters; the string and int helpers are called
     * statically on the class.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    // Dropdown tooltips
    private ToolTipView temperatureDropdown;
    /**
     * Each of these dropdown fields is non-null only while its tooltip is on screen. Every path
     * that removes a tooltip also sets the field to null, and the row click handlers test for null
     * to choose between opening and closing.
     */
    private ToolTipView timeDropdown;
    private ToolTipView precipitationDropdown;
    private ToolTipView windSpeedDropdown;
    private ToolTipView pressureDropdown;
    private NotificationHelper notificationHelper;
    private ToggleButton lockScreenToggle;
    ToggleButton dailyNotificationToggle;
    ToggleButton ongoingNotificationToggle;
    private com.nhaarman.supertooltips.ToolTipRelativeLayout popupParent;
    private LinearLayout temperatureLayout;
    /**
     * Working copy of the choices on this screen. It is filled by loadSettings, changed by the
     * dropdowns and toggles, and persisted only in the Done handler, so leaving by back discards
     * any edits.
     */
    private Settings settings = new Settings();

    /**
     * Called from the Done handler only when notifications are enabled and the daily option is on.
     */
    private void scheduleDailyNotifications() {

        // The alarms go off at the times saved by the notification screen (6:00, 12:00 and 18:00
        // by default), with one random second from 0 to 58 shared by all three.
        int minute = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        int randomSecond = new Random().nextInt(59);

        // Request codes 111, 112 and 113 keep the three PendingIntents distinct, so the three
        // alarms do not replace one another. cancelDailyNotifications relies on these same codes.
        scheduleAlarm(111, PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6), minute, randomSecond);
        scheduleAlarm(112, PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12), minute, randomSecond);
        scheduleAlarm(113, PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18), minute, randomSecond);
    }


    /**
     * Starts a repeating alarm that fires NotificationService now and then every half hour.
     * Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same
     * intent, so pressing Done again does not add a second alarm.
     */
    private void startOngoingNotification() {
        Intent intent = new Intent(getContext(),
            NotificationService.class);
        AlarmManager alarmManager =
            (AlarmManager) getContext().getSystemService(
                Context.ALARM_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getService(getContext(),
            0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first trigger is the current time, so the service fires immediately rather than
        // after the first half hour.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);

    }

    /**
     * Builds a vertical list of two tappable labels and shows it as a tooltip anchored to the
     * temperature arrow inside popupParent. A tap on a label copies its text to the row, sets
     * isTemperatureF (Celsius is false, Fahrenheit is true), removes the tooltip and clears the
     * field.
     */
    private void showTemperatureDropdown() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final TextView celsiusTextView = new TextView(this);
        celsiusTextView.setText(getString(R.string.C));
        celsiusTextView.setTextColor(Color.parseColor("#dd781d"));
        celsiusTextView.setPadding(50, 10, 50, 10);
        linearLayout.addView(celsiusTextView);
        celsiusTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                temperatureText.setText(celsiusTextView.getText());
                settings.isTemperatureF = false;

                if (temperatureDropdown != null) {
                    temperatureDropdown.remove();
                    temperatureDropdown = null;
                }

            }
        });

        final TextView fahrenheitTextView = new TextView(this);
        fahrenheitTextView.setText(getString(R.string.F));
        fahrenheitTextView.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(fahrenheitTextView);

        fahrenheitTextView.setPadding(50, 10, 50, 10);

        fahrenheitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                temperatureText.setText(fahrenheitTextView.getText());
                settings.isTemperatureF = true;

                if (temperatureDropdown != null) {
                    temperatureDropdown.remove();
                    temperatureDropdown = null;

                }

            }
        });

        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(linearLayout);

        // showToolTipForView returns the new tooltip, and it is stored so that the row click,
        // dismissDropdowns and onToolTipViewClicked can find and close it.
        temperatureDropdown =
            popupParent.showToolTipForView(toolTip,
                findViewById(R.id.img_temp_dropdown));

        // Routes taps on the tooltip body to onToolTipViewClicked, which clears this field.
        temperatureDropdown.setOnToolTipViewClickedListener(this);

    }


    /**
     * Works like the temperature dropdown, but for the clock format. The 12-hour label sets
     * isTimeFormat12 to true and the 24-hour label sets it to false; the tooltip is anchored to
     * the time arrow.
     */
    private void showTimeFormatDropdown() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final TextView twelveHourTextView = new TextView(this);
        twelveHourTextView.setText(getString(R.string.TwelveHour));
        twelveHourTextView.setTextColor(Color.parseColor("#dd781d"));
        twelveHourTextView.setPadding(50, 10, 50, 10);

        linearLayout.addView(twelveHourTextView);
        twelveHourTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeText.setText(twelveHourTextView.getText());
                settings.isTimeFormat12 = true;

                if (timeDropdown != null) {
                    timeDropdown.remove();
                    timeDropdown = null;
                }

            }
        });

        final TextView twentyFourTextView = new TextView(this);
        twentyFourTextView.setText(getString(R.string.TwentyFourHour));
        twentyFourTextView.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(twentyFourTextView);

        twentyFourTextView.setPadding(50, 10, 50, 10);

        twentyFourTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeText.setText(twentyFourTextView.getText());
                settings.isTimeFormat12 = false;

                if (timeDropdown != null) {
                    timeDropdown.remove();
                    timeDropdown = null;
                }

            }
        });

        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(linearLayout);

        timeDropdown =
            popupParent.showToolTipForView(toolTip,
                findViewById(R.id.img_time_dropdown));

        timeDropdown.setOnToolTipViewClickedListener(this);
    }


    /**
     * Offers three wind speed units, stored as 0 for km, 1 for mi and 2 for m/s. These codes must
     * match the mapping in loadSettings, which turns 1 into mi, 2 into m/s and anything else into
     * km.
     */
    private void showWindSpeedDropdown() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final TextView kmPerHourView = new TextView(this);
        kmPerHourView.setText(getString(R.string.distance_km));
        kmPerHourView.setTextColor(Color.parseColor("#dd781d"));
        kmPerHourView.setPadding(50, 10, 50, 10);

        linearLayout.addView(kmPerHourView);
        kmPerHourView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(kmPerHourView.getText());
                settings.windSpeedUnit = 0;

                if (windSpeedDropdown != null) {
                    windSpeedDropdown.remove();
                    windSpeedDropdown = null;
                }

            }
        });

        final TextView mileTextview = new TextView(this);
        mileTextview.setText(getString(R.string.distance_mi));
        mileTextview.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(mileTextview);

        mileTextview.setPadding(50, 10, 50, 10);

        mileTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(mileTextview.getText());
                settings.windSpeedUnit = 1;
                if (windSpeedDropdown != null) {
                    windSpeedDropdown.remove();
                    windSpeedDropdown = null;
                }

            }
        });

        final TextView mpersTextview = new TextView(this);
        mpersTextview.setText(getString(R.string.distance_mpers));
        mpersTextview.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(mpersTextview);

        mpersTextview.setPadding(50, 10, 50, 10);

        mpersTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(mpersTextview.getText());
                settings.windSpeedUnit = 2;
                if (windSpeedDropdown != null) {
                    windSpeedDropdown.remove();
                    windSpeedDropdown = null;
                }

            }
        });

        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(linearLayout);

        windSpeedDropdown =
            popupParent.showToolTipForView(toolTip,
                findViewById(R.id.img_wind_speed_dropdown));

        windSpeedDropdown.setOnToolTipViewClickedListener(this);
    }

    /**
     * For request code 1102, the lock screen toggle is unchecked if overlay permission is still
     * missing. Unchecking fires that toggle's listener, which sets settings.isLockScreen back to
     * false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(SettingActivity.this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Leaves without saving, because only the Done handler writes the settings to preferences.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme errors are caught and printed so the layout still loads with the default theme.
        try {
            ThemeHelper.apply(SettingActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_setting);
        // getExtras() returns null when the intent has no extras. The resulting exception is
        // swallowed, so resettingUnit stays false.
        try {
            resettingUnit = getIntent().getExtras().getBoolean("key_resetting_unit");
        } catch (Exception e) {

        }

        // Returning here skips all view setup. The activity has already finished and forwarded to
        // MainActivity, so no listener or field below is initialised.
        if (!resettingUnit) {
            if (redirectIfRemembered()) return;
        }

        notificationHelper = new NotificationHelper(getContext());
        TextView doneTextView = findViewById(R.id.tvDone);

        lockScreenToggle = findViewById(R.id.tgLock_settings);


        temperatureLayout = findViewById(R.id.layout_temp_setting);
        timeLayout = findViewById(R.id.layout_time_setting);
        precipitationLayout = findViewById(R.id.layout_precipitation_setting_setting);
        windSpeedLayout = findViewById(R.id.layout_wind_speed_setting_setting);
        pressureLayout = findViewById(R.id.layout_pressure_setting);
        dailyNotificationToggle = findViewById(R.id.tgNotifi_settings);
        ongoingNotificationToggle = findViewById(R.id.tg_notifi_second_settings);
        temperatureText = findViewById(R.id.txt_temp_setting);
        timeText = findViewById(R.id.txt_time_setting);
        precipitationText = findViewById(R.id.txt_precipitation_setting);
        windSpeedText = findViewById(R.id.txt_wind_speed_setting);
        pressureText = findViewById(R.id.txt_pressure_setting);
        settingScroll = findViewById(R.id.setting_scroll);
        toolbar = findViewById(R.id.toolbar);
        mainView = findViewById(R.id.main_view);
        statusBarOverlay = findViewById(R.id.status_bar_overlay);

        // Checking the toggle without overlay permission starts the permission request, and the
        // setting is still recorded as true at once. onActivityResult unchecks it later if the
        // permission was not granted.
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!WeatherUtils.canDrawOverlays(SettingActivity.this)) {
                        WeatherUtils.requestOverlayPermission(SettingActivity.this);
                    }
                }
                settings.isLockScreen = isChecked;
            }
        });

        // Both notification toggles close any open dropdown and record the new state in settings
        // only. Alarms are set or cancelled in the Done handler.
        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissDropdowns();
                settings.isDailyNotification = isChecked;
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissDropdowns();
                settings.isOngoingNotification = isChecked;
            }
        });

        // When the app's notifications are disabled, the two notification toggles are made
        // unclickable. loadSettings can still show them as checked from saved values.
        if (notificationHelper.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }

        // Saves every choice and applies it. The Settings object is stored whole under
        // KEY_SETTINGS, and several fields are also stored under their own keys. KEY_REMEMBER is
        // set to "true", so later launches of this screen outside reset mode redirect straight to
        // MainActivity.
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainActivity = new Intent(getContext(), MainActivity.class);
                startActivity(mainActivity);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", BaseActivity.getCurrent());
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());
                // These keys are written as strings ("true" or "false") and read back with
                // Boolean.parseBoolean in loadSettings. The keys written with saveBooleanSPR are
                // read with getBooleanSPR. A key must keep the same storage form on both sides.
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", BaseActivity.getCurrent());
                PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", settings.isDistanceKm + "", BaseActivity.getCurrent());
                PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", BaseActivity.getCurrent());
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", settings.isDailyNotification + "", getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getContext());
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                // The three unit codes are saved as ints under the same keys loadSettings reads:
                // precipitation 0 to 1, wind speed 0 to 2, pressure 0 to 3.
                PreferenceHelper.saveIntSPR("key_precipitation_unit", settings.precipitationUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_wind_speed_unit", settings.windSpeedUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_pressure_unit", settings.pressureUnit, SettingActivity.this);


                // Alarms are scheduled or cancelled only when notifications are enabled; otherwise
                // a toast asks the user to enable them. The daily and ongoing options are checked
                // in separate blocks, so each is applied on its own.
                if (notificationHelper.areNotificationsEnabled()) {
                    if (settings.isDailyNotification) {
                        scheduleDailyNotifications();
                    } else {
                        cancelDailyNotifications();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                if (notificationHelper.areNotificationsEnabled()) {
                    if (settings.isOngoingNotification) {
                        startOngoingNotification();
                    } else {
                        cancelOngoingNotification();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();

                }
                // Clears the cached current weather, hourly forecast and connectivity state after
                // the new units are saved, so values cached before the change are dropped.
                CurrentWeatherCache.clear();
                ConnectivityRegistry.clear();
                HourlyForecastCache.clear();

                finish();

                overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);

            }
        });
        // Hosts every dropdown tooltip. It must be found before any row click calls a show method,
        // since those methods dereference it.
        popupParent = findViewById(R.id.popup_parrent);
        popupParent.setVisibility(View.VISIBLE);

        // Each row click either closes its own open dropdown, or closes all others and opens its
        // own, so a second tap on the same row acts as a close.
        temperatureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (temperatureDropdown == null) {
                    dismissDropdowns();
                    showTemperatureDropdown();
                } else {
                    temperatureDropdown.remove();
                    temperatureDropdown = null;
                }
            }
        });

        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeDropdown == null) {

                    dismissDropdowns();
                    showTimeFormatDropdown();
                } else {
                    timeDropdown.remove();
                    timeDropdown = null;

                }
            }
        });


        precipitationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (precipitationDropdown == null) {
                    dismissDropdowns();
                    showPrecipitationDropdown();
                } else {

                    precipitationDropdown.remove();
                    precipitationDropdown = null;

                }
            }
        });

        windSpeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (windSpeedDropdown == null) {
                    dismissDropdowns();
                    showWindSpeedDropdown();
                } else {

                    windSpeedDropdown.remove();
                    windSpeedDropdown = null;

                }
            }
        });

        pressureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressureDropdown == null) {

                    dismissDropdowns();

                    showPressureDropdown();
                } else {
                    pressureDropdown.remove();
                    pressureDropdown = null;

                }
            }
        });

        // A tap on the page background closes any open dropdown.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDropdowns();
            }
        });

        // Any scroll of the settings list closes open dropdowns, so none is left floating away
        // from the row it belongs to.
        settingScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                dismissDropdowns();
            }
        });

        // Runs after all listeners are attached, so its setChecked calls fire them. For example, a
        // saved lock screen value of true with no overlay permission starts the permission request
        // while the screen opens.
        loadSettings();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A location lookup runs every time the screen resumes. Results come back through
        // onSuccess.
        LocationFinder locationFinder = new LocationFinder(SettingActivity.this);
        locationFinder.findLocation(this);
    }

    /**
     * Rebuilds the AlarmService PendingIntents with codes 111 to 113 and cancels their alarms.
     * PendingIntent matching ignores extras, so the missing HOUR_OF_DAY extra does not prevent a
     * match with the intents built in scheduleAlarm.
     */
    private void cancelDailyNotifications() {
        Intent intent = new Intent(this, AlarmService.class);
        AlarmManager alarmManager =
            (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(this, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));

    }

    /**
     * This rebuilds the exact PendingIntent from startOngoingNotification, so AlarmManager can
     * find and cancel it, and stops the service, which removes the notification.
     */
    private void cancelOngoingNotification() {
        Intent intent = new Intent(getContext(),
            NotificationService.class);
        AlarmManager alarmManager =
            (AlarmManager) getContext().getSystemService(
                Context.ALARM_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getService(getContext(),
            0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        stopService(intent);
    }

    /**
     * Removes every open dropdown and sets its field to null. Closed ones are skipped, so it can
     * be called at any time, including when nothing is open.
     */
    private void dismissDropdowns() {
        if (temperatureDropdown != null) {
            temperatureDropdown.remove();
            temperatureDropdown = null;
        }

        if (timeDropdown != null) {
            timeDropdown.remove();
            timeDropdown = null;

        }

        if (precipitationDropdown != null) {
            precipitationDropdown.remove();
            precipitationDropdown = null;

        }

        if (windSpeedDropdown != null) {
            windSpeedDropdown.remove();
            windSpeedDropdown = null;

        }

        if (pressureDropdown != null) {
            pressureDropdown.remove();
            pressureDropdown = null;

        }
    }

    /**
     * Returns true when KEY_REMEMBER parses as true. In that case it opens MainActivity and
     * finishes this activity. A missing or non-"true" value parses to false, and then the periodic
     * widget update is started and onCreate continues normally.
     */
    private boolean redirectIfRemembered() {
        boolean isRemembered = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", SettingActivity.this));
        if (isRemembered) {
            Intent homeIntent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TOP starts MainActivity as a new task and clears any activities
            // above an existing instance.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (getIntent().getExtras() != null) {
                // When launched from a widget, the location extra is passed on together with
                // KEY_HAS_WIDGET set to true, so MainActivity receives the widget's location.
                if (getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                    homeIntent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                    homeIntent.putExtra("KEY_HAS_WIDGET", true);
                }
            }
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(homeIntent);
            finish();
            overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);


        } else {
            WeatherUtils.updateWidgetsPeriodically(getContext());
        }
        return isRemembered;
    }

    /**
     * Reads each saved value, shows its label and copies it into settings. Missing string keys
     * parse to false, which gives Celsius, the 24-hour clock and both notification options off.
     */
    private void loadSettings() {

        Boolean isTemperatureF = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", SettingActivity.this));
        temperatureText.setText(getString(isTemperatureF ? R.string.F : R.string.C));
        settings.isTemperatureF = isTemperatureF;

        Boolean isTime12Format = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", SettingActivity.this));
        timeText.setText(getString(isTime12Format ? R.string.TwelveHour : R.string.TwentyFourHour));
        settings.isTimeFormat12 = isTime12Format;

        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", SettingActivity.this, 0);
        // Any precipitation code other than 0 is shown as inches.
        precipitationText.setText(getString(precipitationUnit == 0 ? R.string.mm_str : R.string.inch_str));
        settings.precipitationUnit = precipitationUnit;

        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", SettingActivity.this, 0);
        // Wind speed code 1 shows mi and 2 shows m/s; 0 and any other value show km.
        String windSpeedUnitStr = (windSpeedUnit == 1 ? getString(R.string.distance_mi) : (windSpeedUnit == 2) ? getString(R.string.distance_mpers) : getString(R.string.distance_km));
        windSpeedText.setText(windSpeedUnitStr);
        settings.windSpeedUnit = windSpeedUnit;


        // Pressure defaults to 1 (hPa). A stored code outside 0 to 3 is shown as hPa, but the raw
        // number is kept in settings; for example, 5 shows hPa while settings.pressureUnit stays
        // 5.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", SettingActivity.this, 1);
        String pressureText = (pressureUnit == 0 ? getString(R.string.mmhg_str) : (pressureUnit == 1) ? getString(R.string.hpa_str) : (pressureUnit == 2) ? getString(R.string.atm_str) : (pressureUnit == 3) ? getString(R.string.mbar_str) : getString(R.string.hpa_str));
        this.pressureText.setText(pressureText);
        settings.pressureUnit = pressureUnit;

        Boolean isDailyNotification = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", SettingActivity.this));
        dailyNotificationToggle.setChecked(isDailyNotification);
        settings.isDailyNotification = isDailyNotification;

        Boolean isOngoingNotification = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", SettingActivity.this);
        ongoingNotificationToggle.setChecked(isOngoingNotification);
        settings.isOngoingNotification = isOngoingNotification;

        Boolean islockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", SettingActivity.this);
        lockScreenToggle.setChecked(islockScreen);
        settings.isLockScreen = islockScreen;

        // In reset mode, only the unit rows stay visible. The status bar overlay is sized to the
        // status bar height, which is also added as bottom padding, and the toolbar's navigation
        // button behaves like back, leaving without saving.
        if (resettingUnit) {
            findViewById(R.id.ll_lockscreen).setVisibility(View.GONE);
            findViewById(R.id.ll_nottif_setting).setVisibility(View.GONE);
            findViewById(R.id.ll_status_bar_setting).setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
            params.height = ScreenUtils.getStatusBarHeight(SettingActivity.this);

            statusBarOverlay.setLayoutParams(params);

            mainView.setPadding(0, 0, 0, ScreenUtils.getStatusBarHeight(SettingActivity.this));

            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });


        } else {
            // In normal mode, the status bar height is used as both top and bottom padding.
            mainView.setPadding(0, ScreenUtils.getStatusBarHeight(SettingActivity.this), 0, ScreenUtils.getStatusBarHeight(SettingActivity.this));

        }
    }

    private void showPrecipitationDropdown() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final TextView mmPerHourView = new TextView(this);
        mmPerHourView.setText(getString(R.string.mm_str));
        mmPerHourView.setTextColor(Color.parseColor("#dd781d"));
        mmPerHourView.setPadding(50, 10, 50, 10);

        linearLayout.addView(mmPerHourView);
        mmPerHourView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                precipitationText.setText(mmPerHourView.getText());
                settings.precipitationUnit = 0;
                if (precipitationDropdown != null) {
                    precipitationDropdown.remove();
                    precipitationDropdown = null;
                }

            }
        });

        final TextView inchTextview = new TextView(this);
        inchTextview.setText(getString(R.string.inch_str));
        inchTextview.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(inchTextview);

        inchTextview.setPadding(50, 10, 50, 10);

        inchTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                precipitationText.setText(inchTextview.getText());
                settings.precipitationUnit = 1;

                if (precipitationDropdown != null) {
                    precipitationDropdown.remove();
                    precipitationDropdown = null;
                }

            }
        });

        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(linearLayout);

        precipitationDropdown =
            popupParent.showToolTipForView(toolTip,
                findViewById(R.id.img_precipitation_dropdown));

        precipitationDropdown.setOnToolTipViewClickedListener(this);
    }

    private void showPressureDropdown() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final TextView mmhgTextView = new TextView(this);
        mmhgTextView.setText(getString(R.string.mmhg_str));
        mmhgTextView.setTextColor(Color.parseColor("#dd781d"));
        mmhgTextView.setPadding(50, 10, 50, 10);

        linearLayout.addView(mmhgTextView);
        mmhgTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(mmhgTextView.getText());
                settings.pressureUnit = 0;
                if (pressureDropdown != null) {
                    pressureDropdown.remove();
                    pressureDropdown = null;
                }

            }
        });

        final TextView hpaTextView = new TextView(this);
        hpaTextView.setText(getString(R.string.hpa_str));
        hpaTextView.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(hpaTextView);

        hpaTextView.setPadding(50, 10, 50, 10);

        hpaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(hpaTextView.getText());
                settings.pressureUnit = 1;
                if (pressureDropdown != null) {
                    pressureDropdown.remove();
                    pressureDropdown = null;

                }

            }
        });
        final TextView atmTextView = new TextView(this);
        atmTextView.setText(getString(R.string.atm_str));
        atmTextView.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(atmTextView);

        atmTextView.setPadding(50, 10, 50, 10);

        atmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(atmTextView.getText());
                settings.pressureUnit = 2;
                if (pressureDropdown != null) {
                    pressureDropdown.remove();
                    pressureDropdown = null;
                }

            }
        });

        final TextView mbarTextView = new TextView(this);
        mbarTextView.setText(getString(R.string.mbar_str));
        mbarTextView.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(mbarTextView);

        mbarTextView.setPadding(50, 10, 50, 10);

        mbarTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(mbarTextView.getText());
                settings.pressureUnit = 3;
                if (pressureDropdown != null) {
                    pressureDropdown.remove();
                    pressureDropdown = null;

                }

            }
        });


        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(linearLayout);

        pressureDropdown =
            popupParent.showToolTipForView(toolTip,
                findViewById(R.id.img_pressure_dropdown));

        pressureDropdown.setOnToolTipViewClickedListener(this);
    }

    /**
     * Closes this screen with the same slide-out transition used by back and Done.
     */
    @Override
    protected synchronized void finishOnce() {
        super.finishOnce();
        finish();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String args) {
        super.onSuccess(requestType, response, args);
        // Only CURRENT_LOCATION_IP responses whose text contains country_code are parsed. A
        // malformed body throws inside the try and is ignored.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (response.contains("country_code")) {
                try {
                    Gson gson = new Gson();
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    LocationNetwork locationNetwork = gson.fromJson(json, new TypeToken<LocationNetwork>() {
                    }.getType());
                    String isO31661alpha = locationNetwork.country_code;
                } catch (Exception e) {
                }

            }
        }
    }

    /**
     * Sets an alarm that repeats every day at the given hour, minute and second, from tomorrow
     * when that time is already past. AlarmService acts on the HOUR_OF_DAY extra. The request code
     * tells the daily alarms apart, and cancelDailyNotifications rebuilds the same codes to remove
     * them.
     */
    private void scheduleAlarm(int requestCode, int hourOfDay, int minute, int second) {
        // Only HOUR_OF_DAY is passed to the service, so it can tell which of the daily alarms
        // fired.
        Intent intent = new Intent(getContext(), AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hourOfDay);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // FLAG_CANCEL_CURRENT with the same request code replaces the previous PendingIntent.
        // Calling this again for an hour therefore replaces that alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Starts from the current date and time and overwrites only the hour, minute and second.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // If the time today has already passed, the first alarm moves to tomorrow. For example, at
        // 14:30 an hour of 12 becomes 12:00 tomorrow, while 18 stays 18:00 today; the alarm then
        // repeats every day.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
            AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Finds the tapped tooltip by identity among the five dropdown fields and clears the matching
     * one. The next tap on that row then opens a new dropdown instead of taking the close branch.
     */
    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        if (temperatureDropdown == toolTipView) {
            temperatureDropdown = null;
        } else if (timeDropdown == toolTipView) {
            timeDropdown = null;
        } else if (precipitationDropdown == toolTipView) {
            precipitationDropdown = null;
        } else if (windSpeedDropdown == toolTipView) {
            windSpeedDropdown = null;
        } else if (pressureDropdown == toolTipView) {
            pressureDropdown = null;
        }
    }
}
