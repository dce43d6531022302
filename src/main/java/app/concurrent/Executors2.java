/*
 * Holds one shared set of executors for the process, created when the class loads and reached
 * through getInstance. getExecutor, background and getWorkerExecutor return the same cached thread
 * pool, and mainThread and getMainExecutor return the same main-thread executor.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Process-wide executors: a worker pool for background work, the main thread for UI work and a
 * scheduler for periodic jobs.
 */
public class Executors2 {

    private static final Executors2 instance = new Executors2();

    private final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * A single thread, so scheduled jobs run one at a time.
     */
    private final ScheduledExecutorService scheduled = Executors.newSingleThreadScheduledExecutor();
    /**
     * Posts to a Handler on the main looper, so each command runs later on the main thread in post
     * order, even when execute is called from that thread.
     */
    private final Executor main = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static Executors2 getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return worker;
    }

    public ExecutorService background() {
        return worker;
    }

    public Executor getWorkerExecutor() {
        return worker;
    }

    public Executor mainThread() {
        return main;
    }

    public Executor getMainExecutor() {
        return main;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return scheduled;
    }
}
