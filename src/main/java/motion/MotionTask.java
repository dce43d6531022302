package motion;

import android.os.Handler;
import android.os.Looper;

/**
 * Ends a motion period: calls motionEndEvent once the given number of seconds has passed since
 * the last start or restart.
 */
public class MotionTask {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int seconds;
    private MotionEventListener listener;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.motionEndEvent();
            }
        }
    };

    public MotionTask(int seconds) {
        this.seconds = seconds;
    }

    public void start(MotionEventListener listener) {
        this.listener = listener;
        restart(seconds);
    }

    public void restart(int seconds) {
        this.seconds = seconds;
        handler.removeCallbacks(end);
        handler.postDelayed(end, seconds * 1000L);
    }
}
