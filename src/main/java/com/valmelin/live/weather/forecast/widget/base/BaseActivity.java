/*
 * Base activity for the app's screens. onCreate builds an OK dialog and registers the activity
 * with the connectivity and current-weather registries. onDestroy dismisses the dialogs, clears
 * their references and unregisters from both registries, so each registration is paired with a
 * removal. Subclasses that override either method must call super to keep that pairing. Touches
 * that end outside a focused text field close the soft keyboard.
 */
package com.valmelin.live.weather.forecast.widget.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.weather.WeatherEvents;
import com.valmelin.live.weather.forecast.widget.weather.listeners.connectivity.ConnectivityListener;
import com.valmelin.live.weather.forecast.widget.weather.listeners.current.CurrentWeatherListener;

public abstract class BaseActivity extends AppCompatActivity implements BaseView, Callbacks, ConnectivityListener, CurrentWeatherListener {

    private ProgressDialog progressDialog;
    private MaterialDialog dialog;


    private void initDialog() {
        dialog = WeatherUtils.buildOkDialog(this);

    }

    // Forwards activity results to every attached fragment.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Entries in the fragment list can be null, so each is checked before the result is passed
        // on; super runs after all fragments have been called.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment!=null){
                fragment.onActivityResult(requestCode, resultCode, intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The dialog is built before registering, so it already exists when the first registry
        // callback arrives.
        initDialog();
        WeatherEvents.ConnectivityRegistry.register(this);
        WeatherEvents.CurrentWeatherCache.register(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissing before nulling the fields avoids leaving a dialog showing on a destroyed
        // window; unregistering keeps the registries from holding this activity after destruction.
        dismissProgressDialog();
        dismissDialog();
        this.dialog = null;
        this.progressDialog = null;
        WeatherEvents.ConnectivityRegistry.unregister(this);
        WeatherEvents.CurrentWeatherCache.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public void onLoadStarted() {
    }

    public void onViewAttached() {

    }

    // Hides the soft keyboard when a touch ends outside the focused EditText.
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Focus is read before super dispatches the event, because dispatch can move focus to
        // another view.
        View currentFocus = getCurrentFocus();
        boolean dispatchTouchEvent = super.dispatchTouchEvent(motionEvent);
        if (currentFocus instanceof EditText) {
            int[] location = new int[2];
            currentFocus.getLocationOnScreen(location);
            // Adding getLeft and subtracting the view's screen x turns the raw touch into the
            // parent's coordinates. With the view at screen x 100 and left 20, a touch at raw x 90
            // gives 10, which is left of 20 and so outside.
            float rawX = motionEvent.getRawX() + currentFocus.getLeft() - location[0];
            float rawY = motionEvent.getRawY() + currentFocus.getTop() - location[1];
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && (rawX < currentFocus.getLeft() || rawX >= currentFocus.getRight() || rawY < currentFocus.getTop() || rawY > currentFocus.getBottom())) {
                // Any exception from hiding the keyboard is ignored, such as when no view holds
                // focus after dispatch.
                try {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception unused) {
                }
            }
        }
        return dispatchTouchEvent;
    }

    public Context getContext() {
        return this;
    }

    public void dismissDialog() {
        // The field is copied to a local before the null and isShowing checks, and dismiss is
        // wrapped so a failure leaves the activity running.
        Dialog dialog = this.dialog;
        if (dialog != null && dialog.isShowing()) {
            try {
                this.dialog.dismiss();
            } catch (Exception unused) {

            }
        }
    }

    public void dismissProgressDialog() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }
}
