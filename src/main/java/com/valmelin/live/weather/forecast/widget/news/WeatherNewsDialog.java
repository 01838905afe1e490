/*
 * Builds and shows a non-cancelable overlay dialog with current weather for the first saved
 * address, read from ApplicationModules storage. show() binds the views through ButterKnife,
 * builds the settings link text, displays the dialog and then calls updateContent to fill it. Only
 * if the dialog survives loading does show() set the turn-off hint and record the show count and
 * date. Click handlers wired by WeatherNewsDialog_ViewBinding dismiss the dialog and may open
 * MainActivity. The owner may later call setAdView or adjustBackgroundHeight, and calls release
 * once after dismissal.
 */
package com.valmelin.live.weather.forecast.widget.news;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.jrummyapps.android.util.HtmlBuilder;

import com.google.android.gms.ads.AdView;
import com.valmelin.live.weather.forecast.widget.MainActivity;
import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.weather.Currently;
import com.valmelin.live.weather.forecast.widget.models.weather.DataDay;
import com.valmelin.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.valmelin.live.weather.forecast.widget.network.BaseApplication;
import com.valmelin.live.weather.forecast.widget.service.ServiceLockScreen;
import com.valmelin.live.weather.forecast.widget.util.AdHelper;
import com.valmelin.live.weather.forecast.widget.util.DateHelper;
import com.valmelin.live.weather.forecast.widget.util.WeatherBackgrounds;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.weather.customview.TextViewIos;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {
    private Unbinder unbinder;
    private Context context;
    ImageView ivBackgroundWeatherNews;
    TextView tvAddressName;
    TextView tvDate;
    TextView tvHour;
    TextView tvHourType;
    TextViewIos tvTemperature;
    TextView tvTypeTemperature;
    ImageView ivSummary;
    TextView tvSummary;
    TextView tvWind;
    TextView tvRainProbability;
    TextView tvMaxTemperature;
    TextView tvMinTemperature;
    TextView tvLinkToAppSettings;
    LinearLayout llAdsWeatherNews;
    LinearLayout llTurnOffFeature;
    LinearLayout llContentNews;
    CardView containerWeatherNews;


    private Address address;
    private Currently currently;
    private WeatherEntity weatherEntity;
    private Dialog dialog;
    /**
     * Milliseconds from UTC used to format the date and time shown; updateContent derives it each
     * time.
     */
    private int offset = 0;
    /**
     * Counts background taps for onClickContainer and is never reset.
     */
    int clickCount = 0;

    private void stopLockScreen() {

        // The service is stopped only when WeatherUtils reports it running; a failure to stop is
        // only logged.
        if (WeatherUtils.isServiceRunning(context, ServiceLockScreen.class)) {
            try {
                Intent intent = new Intent(context, ServiceLockScreen.class);
                context.stopService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            // Dismissing fires the listener given to show(); nulling the dialog makes isShowing
            // false and turns a second call into a no-op.
            dialog.dismiss();
            dialog = null;
        }
    }

    private void openMainActivity() {
        stopLockScreen();
        // MainActivity is started only when the app is not already resumed; NEW_TASK is needed
        // because the context may be a service, and CLEAR_TOP brings an existing MainActivity to
        // the top.
        if (!BaseApplication.isResumed()) {
            Intent startApp = new Intent(context, MainActivity.class);
            startApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(startApp);
        }
    }

    void onClickContainer() {
        // the app opens on the second click
        clickCount++;
        // For example, the first tap only raises the count to 1; the second tap reaches 2 and
        // opens the app. Because the count is not reset, any later tap also opens the app.
        if (clickCount >= 2) {
            openMainActivity();
            dismissDialog();
        }
    }


    void onGotIt() {
        dismissDialog();
    }

    void onMoreDetails() {
        openMainActivity();
        dismissDialog();
    }

    void onOpenAppSettings() {

        stopLockScreen();

        // The dialog is closed before MainActivity is started, with an extra under the key
        // OPEN_APP_SETTINGS.
        dismissDialog();

        if (!BaseApplication.isResumed()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    public void setAdView(AdView adView) {
        if (adView != null) {
            AdHelper.showBanner(llAdsWeatherNews, adView);
            // Adds 103 dp for the banner. For example, the background becomes 255 + 103 = 358 dp,
            // or 285 + 103 = 388 dp while the count is below the limit.
            adjustBackgroundHeight(103);
        }
    }

    public void adjustBackgroundHeight(int adHeight) {
        int baseHeightDp = 255;

        // Assumes the image sits in a FrameLayout and that the views are still bound, so this must
        // be called before release.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        if (WeatherNewsSettings.isTurnOffCountBelowLimit(context)) {
            // The extra 30 dp is used while fewer than 10 shows are recorded, the same condition
            // that makes show() display the turn-off row.
            baseHeightDp = 285;
        }

        params.height = UtilsLib.convertDPtoPixel(context, baseHeightDp + adHeight);

        ivBackgroundWeatherNews.setLayoutParams(params);
    }

    @SuppressLint("SetTextI18n")
    public void updateContent() {

        // The card stays hidden until the entity and the first daily entry have been read without
        // an exception.
        containerWeatherNews.setVisibility(View.GONE);


        resizeLayouts();

        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            // With no saved address there is nothing to show, so the dialog closes, which also
            // fires the dismiss listener.
            dismissDialog();
            return;
        }
        try {
            address = addressList.get(0);
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            // A missing entity or an empty daily list throws here and ends in the catch below,
            // which dismisses the dialog.
            currently = weatherEntity.getCurrently();
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);


            containerWeatherNews.setVisibility(View.VISIBLE);

            try{
                // Converts an hour offset to milliseconds; for example, "5.5" gives 5.5 ×
                // 3,600,000 = 19,800,000 ms.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            }catch (NumberFormatException ex) {
               // keep the previous offset
            }


            if (address.isCurrentAddress) {
                // For the current location the device's zone is used. For example, a raw offset of
                // 3,600,000 ms during daylight time plus 3,600,000 ms of savings gives 7,200,000
                // ms.
                int deviceOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    deviceOffset += TimeZone.getDefault().getDSTSavings();
                }

                if (this.offset != deviceOffset) {
                    this.offset = deviceOffset;
                }
            } else {
                // For other addresses the entity's zone ID is used; TimeZone.getTimeZone falls
                // back to GMT for an unknown ID, giving an offset of 0.
                TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int zoneOffset = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    zoneOffset += timeZone.getDSTSavings();
                }

                if (this.offset != zoneOffset) {
                    this.offset = zoneOffset;
                }
            }


            int iconSummary = WeatherUtils.getMaxIconRes(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                // Any summary containing "Humid" replaces the condition icon with the humidity
                // icon.
                iconSummary = R.drawable.humidity;
            }

            ivBackgroundWeatherNews.setImageResource(WeatherBackgrounds.getWidgetBackground(currently.getIcon()));

            ivSummary.setImageResource(iconSummary);

            tvDate.setText(DateHelper.formatDateWithWeekday(context,offset));

            tvHour.setText(DateHelper.formatCurrentDateInZone(offset,"HH:mm"));
            tvHourType.setText("");
            if (WeatherUtils.is12HourFormat(context)) {
                // In 12-hour mode the 24-hour text set above is replaced, and tvHourType gets the
                // AM/PM marker.
                tvHour.setText(DateHelper.formatCurrentDateInZone(offset,"hh:mm"));
                tvHourType.setText(DateHelper.formatCurrentDateInZone(offset,"a"));
            }
            tvSummary.setText(WeatherUtils.localizeSummary(currently.getSummary(), context));

            String name = address.getFormatted_address();
            tvAddressName.setText(name);


            if (WeatherUtils.isFahrenheit(context)) {
                tvTemperature.setText("" + Math.round(currently.getTemperature()));


                tvMinTemperature.setText("" + Math.round(dataDay.getTemperatureMin()));


                tvMaxTemperature.setText("" + Math.round(dataDay.getTemperatureMax()));


                tvTypeTemperature.setText("F");

            } else {
                // Stored temperatures are treated as Fahrenheit and converted for Celsius display;
                // for example, 68 °F shows as 20.
                tvTemperature.setText(WeatherUtils.twoDigits(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));

                tvMinTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())));


                tvMaxTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())));


                tvTypeTemperature.setText("C");

            }

            String windSpeedUnit = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String strWindDirection = WeatherUtils.getLocalizedCompassDirection(currently.getWindBearing(), context);
            tvWind.setText(windSpeedUnit + ", " + strWindDirection);
            StringBuilder builder = new StringBuilder();
            // The precipitation label is added only for snow or sleet, giving for example
            // "(Snow) 30%"; otherwise the text is just the chance, e.g. "30%".
            if (WeatherUtils.isNotSnowOrSleet(context, currently.getPrecipType())) {
            } else {
                builder.append("(");
                builder.append(WeatherUtils.getPrecipitationLabel(context, currently.getPrecipType()));
                builder.append(")");
            }
            builder.append(" ").append(Math.round(currently.getPrecipProbability() * 100));
            builder.append("%");
            // trim removes the leading space that appears when no label was added, so " 30%"
            // becomes "30%".
            tvRainProbability.setText(builder.toString().trim());
        } catch (Exception e) {
            dismissDialog();
            e.printStackTrace();
        }
    }

    private void resizeLayouts() {
        // The content area is 255 dp tall, or 285 dp while the turn-off row is shown, which
        // matches the base used by adjustBackgroundHeight.
        int dp_value = 255;

        if (WeatherNewsSettings.isTurnOffCountBelowLimit(context)) {
            dp_value = 285;
        }

        // Both casts assume RelativeLayout parents; another parent type throws, and updateContent
        // then dismisses the dialog.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        params.height = UtilsLib.convertDPtoPixel(context, dp_value);
        llContentNews.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        params.width = UtilsLib.convertDPtoPixel(context, 326);
        containerWeatherNews.setLayoutParams(params);
    }

    /**
     * Binding must come before any view access. updateContent runs after dialog.show(), so a
     * failed load dismisses the dialog and nothing more is done. Any exception is only logged.
     */
    public void show(Context context, DialogInterface.OnDismissListener dismissListener) {
        try {

            this.context = context;

            View view = LayoutInflater.from(context).inflate(R.layout.view_weather_news, null);

            unbinder = ButterKnife.bind(this, view);

            HtmlBuilder htmlBuilder = new HtmlBuilder();
            // The link text is a white description followed by a space and a coloured "app
            // settings" label, rendered from HTML.
            HtmlBuilder.Font descriptionFont = htmlBuilder.font();
            descriptionFont.color(Color.WHITE);
            descriptionFont.text(context.getString(R.string.lbl_turn_off_feature_description));
            descriptionFont.close().append(" ");
            htmlBuilder.close();

            HtmlBuilder.Font settingsLabelFont = htmlBuilder.font();
            settingsLabelFont.color(Color.parseColor("#42A8D0"));
            settingsLabelFont.text(context.getString(R.string.lbl_app_settings));
            settingsLabelFont.close();


            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // From Android N, fromHtml takes a flags argument, and 0 selects legacy mode;
                // older versions have only the one-argument form.
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString(), 0));


            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString()));
            }


            dialog = new Dialog(this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The transparent window background lets the card's own shape show;
            // setCancelable(false) means only the buttons or the second tap close the dialog.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.setContentView(view);

            // The system-alert window type lets a dialog built on a service context appear over
            // other apps, which needs the overlay permission.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            dialog.setOnDismissListener(dismissListener);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            // The window fills the screen width, wraps its height and is centred.
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);

            dialog.show();

            updateContent();
            // updateContent dismisses the dialog on failure, so the count and date below are
            // recorded only for a dialog that actually showed content.
            if (!isShowing()) {
                return;
            }


            if (WeatherNewsSettings.isTurnOffCountBelowLimit(this.context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            // The row visibility above is decided before this increment, so the 10th show (count
            // 9) still displays it.
            WeatherNewsSettings.incrementTurnOffCount(this.context);

            WeatherNewsSettings.saveLastShownDate(this.context);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }


    public void release() {
        // The binder throws IllegalStateException if unbind runs twice, so this must be called
        // only once per show.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

}
