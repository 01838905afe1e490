package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmelin.live.weather.forecast.widget.network.UrlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device that the start command runs the app on (README: "Start"). It starts the
 * stand-in server, launches the activity that the manifest's launcher intent names, and then does
 * what the device would do and no more: runs the main looper and launches the activities, services
 * and jobs that the app starts, until the app settles. It taps the views whose id names the
 * property "taps" lists (comma-separated) in turn, then prints the visible texts of the screen and
 * writes a picture of its window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingJobScheduler.class)
public class AppLauncher {
    private Activity current;

    @Test
    public void start() throws Exception {
        UrlBuilder.baseUrl = "http://127.0.0.1:" + StandInServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            settle(app);
            for (String id : System.getProperty("taps", "").split(",")) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                View view = current.findViewById(app.getResources().getIdentifier(id.trim(), "id", app.getPackageName()));
                System.out.println("tap " + id + (view == null ? ": not on the screen" : ""));
                if (view != null) {
                    view.performClick();
                    settle(app);
                }
            }
            show(current);
        } finally {
            StandInServer.stop();
        }
    }

    private void launch(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        System.out.println("start activity " + type.getSimpleName());
        current = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper and the components the app starts until nothing new happens for a while. */
    private void settle(Application app) throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        int quiet = 0;
        for (int round = 0; round < 300 && quiet < 20; round++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            boolean busy = false;
            Intent started;
            while ((started = shadowApp.getNextStartedActivity()) != null) {
                ComponentName component = started.getComponent();
                if (component != null && component.getPackageName().equals(app.getPackageName())) {
                    launch(started);
                    busy = true;
                } else {
                    System.out.println("outside activity: " + started);
                }
            }
            while ((started = shadowApp.getNextStartedService()) != null) {
                if (started.getComponent() != null) {
                    Class<?> type = Class.forName(started.getComponent().getClassName());
                    System.out.println("start service " + type.getSimpleName());
                    Service service = Robolectric.buildService(type.asSubclass(Service.class), started).create().get();
                    service.onStartCommand(started, 0, 1);
                    busy = true;
                }
            }
            busy |= RecordingJobScheduler.runPendingWork() > 0;
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + file.getAbsolutePath());
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
