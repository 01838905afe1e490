package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/**
 * Stand-in for the device under the start command and the tests: it launches activities as the
 * system would, runs the main looper, and launches the activities, services and jobs that the app
 * starts (Robolectric only records those), until the app settles. Tests run with
 * {@code @Config(shadows = RecordingJobScheduler.class)} so that jobs are kept.
 */
public class Device {
    private static Activity current;

    /** The activity in front. */
    public static Activity current() {
        return current;
    }

    /** Launches the activity the intent names, through its whole start (create, start, resume). */
    public static Activity launch(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        System.out.println("start activity " + type.getSimpleName());
        current = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        return current;
    }

    /** Launches the activity that the manifest's launcher intent names. */
    public static Activity launchApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Runs the main looper and the components the app starts until nothing new happens for a
     * second (or thirty seconds pass); returns the activity in front.
     */
    public static Activity settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        int quiet = 0;
        for (int round = 0; round < 600 && quiet < 20; round++) {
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
        return current;
    }
}
