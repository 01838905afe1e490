package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device under the start command and the tests: it launches activities as the
 * system would, runs the main looper, and launches the activities, services and jobs that the app
 * starts (Robolectric only records those), until the app settles. Activities form a back stack:
 * the one covered is paused and stopped, and when the front one finishes it is destroyed and the
 * one beneath gets its result (where it asked for one) and is resumed. A service runs as one
 * instance, started again with onStartCommand, until stopService or stopSelf destroys it. The
 * tests' robolectric.properties adds the shadows of {@link RecordingJobScheduler}, so that jobs are
 * kept, and of {@link PlayServicesLocation}.
 */
public class Device {
    /** An activity of the back stack, with the intent and the request code that started it. */
    private static class Launched {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Launched(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    // the application the state below belongs to: each test has its own
    private static Application app;
    private static final Deque<Launched> stack = new ArrayDeque<>();
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private static final Map<Class<?>, Integer> lastStartIds = new LinkedHashMap<>();
    private static final Map<Intent, Integer> requestCodes = new IdentityHashMap<>();

    private static Application app() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            stack.clear();
            services.clear();
            lastStartIds.clear();
            requestCodes.clear();
        }
        return app;
    }

    /** The activity in front. */
    public static Activity current() {
        app();
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Launches the activity the intent names, through its whole start (create, start, resume). */
    public static Activity launch(Intent intent) throws Exception {
        Activity covered = current();
        Integer requestCode = requestCodes.remove(intent);
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        System.out.println("start activity " + type.getSimpleName());
        if (covered != null) {
            stack.peek().controller.pause().stop();
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
        stack.push(new Launched(controller, intent, requestCode == null ? -1 : requestCode));
        return controller.get();
    }

    /**
     * Launches the activity that the manifest's launcher intent names. A fix set (system property
     * "fix", see {@link PlayServicesLocation}) means the device's location is on in high-accuracy
     * mode and the app is allowed to use it.
     */
    public static Activity launchApp() throws Exception {
        Application app = app();
        if (System.getProperty("fix") != null) {
            ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
            location.setLocationEnabled(true);
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Runs the main looper and the components the app starts until nothing new happens for a
     * second (or thirty seconds pass); returns the activity in front.
     */
    public static Activity settle() throws Exception {
        int quiet = 0;
        for (int round = 0; round < 600 && quiet < 20; round++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            boolean busy = runStarted();
            busy |= RecordingJobScheduler.runPendingWork() > 0;
            quiet = busy ? 0 : quiet + 1;
        }
        return current();
    }

    /**
     * Launches the activities and services started so far, stops the services stopped, and closes
     * the activities that finished; returns whether anything happened.
     */
    static boolean runStarted() throws Exception {
        ShadowApplication shadowApp = shadowOf(app());
        boolean busy = false;
        ShadowActivity.IntentForResult request;
        while ((request = shadowApp.getNextStartedActivityForResult()) != null) {
            requestCodes.put(request.intent, request.requestCode);
        }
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
        busy |= closeFinishedActivities();
        // stops first: the app stops a service before it starts it again, not the other way round
        Intent stopped;
        while ((stopped = shadowApp.getNextStoppedService()) != null) {
            busy |= destroyService(Class.forName(stopped.getComponent().getClassName()));
        }
        while ((started = shadowApp.getNextStartedService()) != null) {
            if (started.getComponent() != null) {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                Service service = services.get(type);
                if (service == null) {
                    System.out.println("start service " + type.getSimpleName());
                    service = Robolectric.buildService(type.asSubclass(Service.class), started).create().get();
                    services.put(type, service);
                }
                int startId = lastStartIds.merge(type, 1, Integer::sum);
                service.onStartCommand(started, 0, startId);
                busy = true;
            }
        }
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(type));
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(type))) {
                busy |= destroyService(type);
            }
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> type : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, type);
            info.started = true;
            running.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
        return busy;
    }

    private static boolean destroyService(Class<?> type) {
        Service service = services.remove(type);
        lastStartIds.remove(type);
        if (service != null) {
            System.out.println("stop service " + type.getSimpleName());
            service.onDestroy();
        }
        return service != null;
    }

    /**
     * Destroys the activities that finished; when the front one did, the one beneath gets its
     * result, where it asked for one, and is resumed.
     */
    private static boolean closeFinishedActivities() {
        Launched front = stack.peek();
        boolean closed = false;
        for (Iterator<Launched> it = stack.iterator(); it.hasNext(); ) {
            Launched launched = it.next();
            if (launched.controller.get().isFinishing()) {
                it.remove();
                if (launched == front) {
                    launched.controller.pause().stop();
                }
                launched.controller.destroy();
                closed = true;
            }
        }
        Launched beneath = stack.peek();
        if (front != beneath && beneath != null) {
            if (front.requestCode >= 0) {
                ShadowActivity finished = shadowOf(front.controller.get());
                shadowOf(beneath.controller.get()).receiveResult(front.intent, finished.getResultCode(), finished.getResultIntent());
            }
            beneath.controller.restart().resume();
        }
        return closed;
    }
}
