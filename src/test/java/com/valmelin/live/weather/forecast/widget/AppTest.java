package com.valmelin.live.weather.forecast.widget;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.valmelin.live.weather.forecast.widget.network.UrlBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import standin.RecordingJobScheduler;
import standin.StandInServer;

/**
 * Base of the app's tests: the stand-in server runs on this machine for each test, and the app's
 * server setting points at it; jobs are kept so that {@link standin.Device} can run them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void startServer() throws Exception {
        UrlBuilder.baseUrl = "http://127.0.0.1:" + StandInServer.start(0);
        app = ApplicationProvider.getApplicationContext();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** Runs the main looper, while network answers arrive, until the condition holds (a minute at most). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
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
