package app.batch;

import app.maps.BaseTask;

/**
 * Result of one BaseTask: onSuccess gets the response that the task accepted, onFailure the
 * rejected response and the task.
 */
public interface ResultListener {

    void onSuccess(String result);

    void onFailure(String result, BaseTask task);
}
