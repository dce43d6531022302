package app.maps;

import android.os.AsyncTask;

import app.batch.ResultListener;
import app.concurrent.Executors2;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseTask {

	private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.MINUTES;
	private static final Executor executor;

	static {
		LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
		// The queue is unbounded, so the pool stays at its 4 core threads and never reaches the
		// maximum of 7.
		executor = new ThreadPoolExecutor(4, 7, 10L, KEEP_ALIVE_UNIT, queue);
	}

    protected ResultListener listener;

    /**
     * compute() runs on the thread executing this runnable; only the notification is handed to the
     * Executors2 executor.
     */
    private class ResultRunnable implements Runnable {
		@Override
		public void run() {
			final String result = compute();
			Executors2.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    notifyResult(result);
                }
            });
		}
	}

	public Runnable newRunnable() {
		return new ResultRunnable();
	}

	public abstract boolean isSuccess(String response);

	public boolean isEnabled() {
		return true;
	}

	public boolean isReady() {
		return true;
	}

    /**
     * Without a listener the response is dropped; isSuccess decides which callback receives it.
     */
    public void notifyResult(String response) {
        if (listener != null) {
            if (isSuccess(response)) {
                listener.onSuccess(response);
            } else {
                listener.onFailure(response, this);
            }
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

	/**
	 * compute() runs on AsyncTask's shared pool and notifyResult on the main thread via
	 * onPostExecute.
	 */
	public void execute2() {
		new AsyncTask<BaseTask, Void, String>() {
			BaseTask task;
			@Override
			protected String doInBackground(BaseTask... params) {
				task = params[0];
				return task.compute();
			}
			@Override
			protected void onPostExecute(String o) {
				task.notifyResult(o);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseTask[]{this});
	}

	public abstract String getText2();

    public abstract String compute();
}
