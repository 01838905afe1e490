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
import java.util.List;

/**
 * Stand-in for the device's job scheduler, for the start command and the tests: it keeps the work
 * that JobIntentService.enqueueWork hands it (Robolectric's own scheduler drops it), and
 * {@link #runPendingWork()} runs each piece as the system would, through the service's
 * onHandleWork on a new instance of the job's service.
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
        for (Object[] item : work) {
            Class<? extends Service> type = Class.forName(((JobInfo) item[0]).getService().getClassName())
                    .asSubclass(Service.class);
            System.out.println("run job " + type.getSimpleName());
            Service service = Robolectric.buildService(type).create().get();
            Method handle = findOnHandleWork(type);
            handle.setAccessible(true);
            Throwable[] failure = new Throwable[1];
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(service, (Intent) item[1]);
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
