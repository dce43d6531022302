package app.batch;

import android.os.Handler;
import android.os.Looper;

import app.maps.BaseTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a list of BaseTasks on a worker thread and reports on the main thread. Tasks that are not
 * enabled or not ready are skipped and count as done; the others run one after another, or all at
 * once when parallel is set. The progress goes from 0 to 100; at the end the callback gets the
 * number of failed tasks and the failed tasks.
 */
public class BatchRunner {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final BatchCallback callback;
    private final List tasks;
    private final boolean parallel;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List failed = new ArrayList();
    private int done = 0;

    public BatchRunner(BatchCallback callback, List tasks) {
        this(callback, tasks, false);
    }

    public BatchRunner(BatchCallback callback, List tasks, boolean parallel) {
        this.callback = callback;
        this.tasks = new ArrayList(tasks);
        this.parallel = parallel;
    }

    public void start() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runAll();
            }
        });
    }

    public void run() {
        start();
    }

    public void execute() {
        start();
    }

    private void runAll() {
        if (tasks.isEmpty()) {
            finish();
            return;
        }
        for (Object o : tasks) {
            final BaseTask task = (BaseTask) o;
            if (!task.isEnabled() || !task.isReady()) {
                taskDone(task, true);
            } else if (parallel) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runTask(task);
                    }
                });
            } else {
                runTask(task);
            }
        }
    }

    private void runTask(BaseTask task) {
        String response;
        try {
            response = task.compute();
        } catch (Exception e) {
            response = null;
        }
        boolean success = response != null && task.isSuccess(response);
        task.notifyResult(response);
        taskDone(task, success);
    }

    private synchronized void taskDone(BaseTask task, boolean success) {
        if (!success) {
            failed.add(task);
        }
        done++;
        final int percentage = done * 100 / tasks.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(percentage);
            }
        });
        if (done == tasks.size()) {
            finish();
        }
    }

    private void finish() {
        final List result = new ArrayList(failed);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onBatchComplete(result.size(), result);
            }
        });
    }
}
