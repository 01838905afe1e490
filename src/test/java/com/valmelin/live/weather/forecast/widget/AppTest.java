package com.valmelin.live.weather.forecast.widget;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.valmelin.live.weather.forecast.widget.network.UrlBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Base of the app's tests: the stand-in server runs on this machine for each test, and the app's
 * server setting points at it; jobs are kept so that {@link standin.Device} can run them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the app's base URL takes whatever port start
        // returned.
        UrlBuilder.baseUrl = "http://127.0.0.1:" + StandInServer.start(0);
        app = ApplicationProvider.getApplicationContext();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** A finger drag through the activity's window, across the middle of the view by (dx, dy). */
    protected static void drag(Activity activity, View view, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The start is offset by half the drag so the gesture is centred on the view. A view 100
        // wide dragged by dx 40 starts at x 30 and ends at 70.
        float x = at[0] + (view.getWidth() - dx) / 2, y = at[1] + (view.getHeight() - dy) / 2;
        long down = SystemClock.uptimeMillis();
        // Twelve events 20 ms apart: a down at step 0, moves reaching the full distance by step
        // 10, and an up at step 11 on the end point.
        for (int step = 0; step <= 11; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float done = Math.min(step, 10) / 10f;
            MotionEvent event = MotionEvent.obtain(down, down + step * 20, action, x + dx * done, y + dy * done, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Runs the main looper, while network answers arrive, until the condition holds (a minute at most). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline of 60 s. The sleep lets answers from server threads arrive between
        // looper runs.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
