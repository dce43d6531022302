package app.batch;

import java.util.List;

/**
 * Progress and end of a BatchRunner, both on the main thread. onBatchComplete gets the number of
 * failed tasks (0 when all succeeded) and the failed tasks themselves.
 */
public interface BatchCallback<T> {

    void onProgress(int percentage);

    void onBatchComplete(int result, List<T> failed);
}
