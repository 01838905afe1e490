package standin;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's job scheduler, for the start command and the tests: it keeps the work
 * that JobIntentService.enqueueWork hands it (Robolectric's own scheduler drops it), and
 * {@link #runPendingWork()} runs it as the system would: one instance of each job's service takes
 * the work queued for it in turn, through its onHandleWork.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Object[]> pending = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (pending) {
            pending.add(new Object[]{job, work.getIntent()});
        }
        return super.enqueue(job, work);
    }

    /** Runs the work enqueued so far; returns how many pieces ran. */
    public static int runPendingWork() throws Exception {
        List<Object[]> work;
        synchronized (pending) {
            work = new ArrayList<>(pending);
            pending.clear();
        }
        Map<Class<? extends Service>, List<Intent>> queues = new LinkedHashMap<>();
        for (Object[] item : work) {
            Class<? extends Service> type = Class.forName(((JobInfo) item[0]).getService().getClassName())
                    .asSubclass(Service.class);
            queues.computeIfAbsent(type, t -> new ArrayList<>()).add((Intent) item[1]);
        }
        for (Map.Entry<Class<? extends Service>, List<Intent>> queue : queues.entrySet()) {
            Class<? extends Service> type = queue.getKey();
            System.out.println("run job " + type.getSimpleName());
            Service service = Robolectric.buildService(type).create().get();
            Method handle = findOnHandleWork(type);
            handle.setAccessible(true);
            Throwable[] failure = new Throwable[1];
            Thread worker = new Thread(() -> {
                try {
                    for (Intent intent : queue.getValue()) {
                        handle.invoke(service, intent);
                    }
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            worker.start();
            // the work runs off the main thread, as the system runs it, while the main looper and
            // the components the app starts go on
            for (int i = 0; i < 1500 && worker.isAlive(); i++) {
                ShadowLooper.idleMainLooper();
                Device.runStarted();
                worker.join(20);
            }
            service.onDestroy();
            if (failure[0] != null) {
                throw new IllegalStateException(type.getSimpleName() + ".onHandleWork failed", failure[0]);
            }
        }
        return work.size();
    }

    private static Method findOnHandleWork(Class<?> type) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("onHandleWork", Intent.class);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(type + ".onHandleWork");
    }
}
