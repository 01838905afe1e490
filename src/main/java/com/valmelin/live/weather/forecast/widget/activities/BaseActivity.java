/*
 * Base activity for the app's screens. It hides the soft keyboard when a touch ends outside a
 * focused EditText, and it passes activity results to every attached fragment. The back key goes
 * through finishOnce, which finishes at most once until the next onStop. A static field records
 * the most recently created or resumed instance for getCurrent. Its network callbacks do nothing,
 * and subclasses such as the search screen override them.
 */
package com.valmelin.live.weather.forecast.widget.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valmelin.live.weather.forecast.widget.network.RequestCallback;
import com.valmelin.live.weather.forecast.widget.network.RequestType;

import java.util.List;

public class BaseActivity extends AppCompatActivity
        implements RequestCallback, Response.ErrorListener {

    private boolean finishRequested = false;

    /**
     * Set in onCreate and onResume and not cleared here, so it holds the last instance to reach
     * either call.
     */
    private static BaseActivity currentInstance;

    public static BaseActivity getCurrent() {
        return currentInstance;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatching because handling the touch may move focus to another
        // view.
        View currentFocusedView = getCurrentFocus();
        boolean handled = super.dispatchTouchEvent(ev);
        if (currentFocusedView instanceof EditText) {
            int[] scrCoords = new int[2];
            currentFocusedView.getLocationOnScreen(scrCoords);
            // Converts the raw screen point into the view's parent coordinates so it can be
            // compared with getLeft and getTop. Example: a view with left 20 drawn at screen x 50
            // and touched at raw x 40 gives x = 40 + 20 - 50 = 10, which is left of 20 and so
            // outside.
            float x = ev.getRawX() + currentFocusedView.getLeft() - scrCoords[0];
            float y = ev.getRawY() + currentFocusedView.getTop() - scrCoords[1];
            if (ev.getAction() == MotionEvent.ACTION_UP &&
                    (x < currentFocusedView.getLeft() || x >= currentFocusedView.getRight() || y < currentFocusedView.getTop() || y > currentFocusedView.getBottom())) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(BaseActivity.this.getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }
        return handled;
    }

    /**
     * The flag turns repeated calls into no-ops, and synchronized stops two callers from both
     * passing the check.
     */
    protected synchronized void finishOnce() {
        if (this.finishRequested) {
            return;
        }
        this.finishRequested = true;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f != null) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of the saved bundle, so the framework restores no saved fragment or
        // view state for any subclass.
        super.onCreate(null);
        currentInstance = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        }
        finishOnce();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentInstance = this;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Resetting the flag lets finishOnce finish again once the activity is shown after being
        // stopped.
        this.finishRequested = false;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onSuccess(RequestType requestId, String json, String message) {

    }

    @Override
    public void onError(RequestType requestId, int code, String message) {

    }

    public Context getContext(){
        return BaseActivity.this;
    }
}
