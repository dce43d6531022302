package app.json;

import android.os.Handler;
import android.os.Looper;

/**
 * A task run on the main thread after a delay. restart() puts the delay back to its start, so
 * the task runs only once the delay passes without a new restart; cancel() drops it.
 */
public class Scheduler {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable task;
    private long delay;

    public Scheduler(Runnable task, long delay) {
        this.task = task;
        this.delay = delay;
    }

    public void restart(long delay) {
        this.delay = delay;
        cancel();
        handler.postDelayed(task, this.delay);
    }

    public void cancel() {
        handler.removeCallbacks(task);
    }

    public static void runDelayed(Runnable task, long delay) {
        handler.postDelayed(task, delay);
    }
}
